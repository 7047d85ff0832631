package com.selsaria.viewerplus.graphic;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.xrgraphics_lib.R;

/**
 * A checkbox with a customizable typeface.
 * The typeface for the text in the checkbox is set according to the font attribute
 * defined in the resources.
 */
public class TypefacedCheckBox extends CheckBox {
    int defStyle = -1;

    private String fontFamily;

    /**
     * Constructor
     * @param context Application context
     */
    public TypefacedCheckBox(Context context) {
        super(context);
        init(context, null);
    }

    /**
     * Constructor
     * @param context Application context
     * @param attrs AttributeSet
     */
    public TypefacedCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Constructor
     * @param context Application context
     * @param attrs AttributeSet
     * @param defStyle Default style
     */
    public TypefacedCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.defStyle =  defStyle;
        init(context,attrs);
    }

    private void init(Context context,AttributeSet attrs) {
        if(this.defStyle != -1) {
            // Reading from the style first lets the XML value below override it.
            TypedArray tyArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.Typeface, this.defStyle, 0);
            if (tyArray != null) {
                int c = tyArray.getIndexCount();
                for(int i = 0; i < c; i++){
                    if (tyArray.getIndex(i) == R.styleable.Typeface_font) {
                        fontFamily = tyArray.getString(R.styleable.Typeface_font);
                    }
                }
                tyArray.recycle();
            }
        }
        // Directly set attributes are applied last, so they win.
        TypedArray tyArray = context.obtainStyledAttributes(attrs, R.styleable.Typeface);
        if (tyArray != null) {
            int c = tyArray.getIndexCount();
            for(int i = 0; i < c; i++){
                if (tyArray.getIndex(i) == R.styleable.Typeface_font) {
                    fontFamily = tyArray.getString(R.styleable.Typeface_font);
                }
            }
            tyArray.recycle();
        }

        // Blank font names and editor previews keep the default typeface; an unknown font does
        // too, because null is ignored.
        if (fontFamily != null && !fontFamily.equals("") && !isInEditMode()){
            Typeface typeface = VPFontManager.getInstance(context).getTypeFace(fontFamily);
            if (typeface != null) {
                setTypeface(typeface);
            }
        }
    }
}
