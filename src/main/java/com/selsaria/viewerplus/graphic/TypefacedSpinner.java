/*
 * Spinner that reads the library's Typeface styleable attributes during construction. It reads
 * them first from a default style resource when one is stored, then from the XML attributes. Each
 * pass walks the attribute indices present and recycles its TypedArray, and no value is kept or
 * used.
 */
package com.selsaria.viewerplus.graphic;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Spinner;

import com.xrgraphics_lib.R;

public class TypefacedSpinner extends Spinner {
    /**
     * -1 stands for no default style resource.
     */
    int defStyle = -1;

    public TypefacedSpinner(Context context) {
        super(context);
        init(context, null);
    }

    public TypefacedSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TypefacedSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
        this.defStyle = defStyle;
    }

    // The font attribute is walked but never applied to the spinner.
    private void init(Context context, AttributeSet attrs) {

        if (defStyle != -1) {
            TypedArray a = context.getTheme().obtainStyledAttributes(
                    attrs,
                    R.styleable.Typeface,
                    defStyle, 0
            );
            if (a != null) {
                int count = a.getIndexCount();
                for (int i = 0; i < count; i++) {
                    a.getIndex(i);
                }
                // Recycling hands the array back for reuse, so it must not be read after this
                // call.
                a.recycle();
            }
        }

        // Plain read from the XML attributes and the theme, without any default style resource.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Typeface);
        if (a != null) {
            int count = a.getIndexCount();
            for (int i = 0; i < count; i++) {
                a.getIndex(i);
            }
            a.recycle();
        }
    }
}
