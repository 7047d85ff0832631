package com.selsaria.viewerplus.graphic;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.xrgraphics_lib.R;

/**
 * A button with a customizable typeface.
 * The typeface for the text in the button is set according to the font attribute
 * defined in the resources.
 */
public class TypefacedButton extends Button {

    int defStyle = -1;
    private String fontFamily;

    /**
     * Constructor
     * @param context Application context
     */
    public TypefacedButton(Context context) {
        super(context);
        init(context, null);
    }

    /**
     * Constructor
     * @param context Application context
     * @param attrs AttributeSet
     */
    public TypefacedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context,attrs);
    }

    /**
     * Constructor
     * @param context Application context
     * @param attrs AttributeSet
     * @param defStyle Default style
     */
    public TypefacedButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.defStyle = defStyle;
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if(this.defStyle != -1) {
            // The style given in defStyle is looked up first, so a font set directly in XML, read
            // below, overrides it.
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
        // The font attribute from the XML attributes is read second, so it takes priority over the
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

        // An empty name counts as no font. Lookup is skipped in the layout editor, and a null
        // typeface leaves the default in place.
        if (fontFamily != null && !fontFamily.equals("") && !isInEditMode()){
            Typeface typeface = VPFontManager.getInstance(context).getTypeFace(fontFamily);
            if (typeface != null) {
                setTypeface(typeface);
            }
        }
    }
}
