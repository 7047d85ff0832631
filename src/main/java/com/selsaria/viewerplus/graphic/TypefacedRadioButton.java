package com.selsaria.viewerplus.graphic;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.xrgraphics_lib.R;

/**
 * A radio button with a customizable typeface.
 * The typeface for the text in the radio button is set according to the font attribute
 * defined in the resources.
 */
public class TypefacedRadioButton extends RadioButton {
    int defStyle = -1;

    private String fontFamily;

    /**
     * Constructor
     * @param context Application context
     *
     */
    public TypefacedRadioButton(Context context) {
        super(context);
        init(context, null);
    }

    /**
     * Constructor
     * @param context Application context
     * @param attrs AttributeSet
     */
    public TypefacedRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Constructor
     * @param context Application context
     * @param attrs AttributeSet
     * @param defStyle Default style
     */
    public TypefacedRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.defStyle =  defStyle;
        init(context,attrs);
    }

    private void init(Context context,AttributeSet attrs) {
        if(this.defStyle != -1) {
            // Style values are read first, and attributes set directly on the view override them
            // below.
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

        // The view's own font attribute is applied last, so it takes priority.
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

        // Nothing changes when the name is blank, in the layout editor, or when no typeface is
        // found for it.
        if (fontFamily != null && !fontFamily.equals("") && !isInEditMode()){
            Typeface typeface = VPFontManager.getInstance(context).getTypeFace(fontFamily);
            if (typeface != null) {
                setTypeface(typeface);
            }
        }
    }
}
