package com.selsaria.viewerplus.graphic;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import com.xrgraphics_lib.R;

/**
 * An editText (android.support.v7.widget.AppCompatEditText)
 * with a customizable typeface.
 * The typeface for the text in the editText is set according to the font attribute
 * defined in the resources.
 */
public class TypefacedEditText extends AppCompatEditText{
    int defStyle = -1;

    private String fontFamily;

    /**
     * Constructor
     * @param context Application context
     */
    public TypefacedEditText(Context context) {
        super(context);
        init(context, null);
    }

    /**
     * Constructor
     * @param context Application context
     * @param attrs AttributeSet
     */
    public TypefacedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Constructor
     * @param context Application context
     * @param attrs AttributeSet
     * @param defStyle Default style
     */
    public TypefacedEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.defStyle =  defStyle;
        init(context, attrs);
    }

    /**
     * Initialisation of the typefaced editText
     * @param context
     * @param attrs
     */
    protected void init(Context context,AttributeSet attrs) {
        if(this.defStyle != -1) {
            // The style is read first so that attributes set directly on the view can override it.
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
        // The font attribute in the view's own attributes is read last, so its value wins over the
        // style.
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

        // If the font name is empty or unknown, or the view is shown in the layout editor, the
        // typeface is left unchanged.
        if (fontFamily != null && !fontFamily.equals("") && !isInEditMode()){
            Typeface typeface = VPFontManager.getInstance(context).getTypeFace(fontFamily);
            if (typeface != null) {
                setTypeface(typeface);
            }
        }
    }
}
