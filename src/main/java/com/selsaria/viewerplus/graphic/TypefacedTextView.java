/*
 * TextView whose font is a named Typeface looked up in VPFontManager. At construction, init reads
 * the styleable font attribute, first from the default style when one was given and then from the
 * XML attributes, so an XML value replaces the style's. The resolved name is applied unless it is
 * empty or the view is drawn in an editor preview. setTypeface(String) swaps the font by name
 * later.
 */
package com.selsaria.viewerplus.graphic;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.xrgraphics_lib.R;

public class TypefacedTextView extends TextView {

    private String fontFamily;
    /**
     * Holds -1 except after the three-argument constructor, which sets it before init so the style
     * pass can run.
     */
    int defStyle = -1;

    public TypefacedTextView(Context context) {
        super(context);
        init(context, null);
    }

    public TypefacedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TypefacedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.defStyle = defStyle;
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {

        // defStyle is -1 unless the three-argument constructor stored it before calling init.
        if (defStyle != -1) {
            TypedArray a = context.getTheme().obtainStyledAttributes(
                    attrs,
                    R.styleable.Typeface,
                    defStyle, 0
            );
            if (a != null) {
                int count = a.getIndexCount();
                for (int i = 0; i < count; i++) {
                    int attr = a.getIndex(i);
                    if (attr == R.styleable.Typeface_font) {
                        fontFamily = a.getString(R.styleable.Typeface_font);
                    }
                }
                a.recycle();
            }
        }

        // Second pass; a font found here overwrites any name taken from the default style.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Typeface);
        if (a != null) {
            int count = a.getIndexCount();
            for (int i = 0; i < count; i++) {
                if (a.getIndex(i) == R.styleable.Typeface_font) {
                    fontFamily = a.getString(R.styleable.Typeface_font);
                }
            }
            a.recycle();
        }

        if (fontFamily != null && !fontFamily.equals("") && !isInEditMode()) {
            Typeface typeface = VPFontManager.getInstance(context).getTypeFace(fontFamily);
            // A name with no loaded asset yields null, and the current typeface is kept.
            if(typeface != null){
                setTypeface(typeface);
            }
        }
    }

    /**
     * Unlike init, this makes no empty-name or edit-mode check; a null or unknown name finds no
     * entry and leaves the typeface unchanged.
     */
    public void setTypeface(String fontFamily) {
        this.fontFamily = fontFamily;
        Typeface typeface = VPFontManager.getInstance(getContext()).getTypeFace(this.fontFamily);
        if(typeface != null){
            setTypeface(typeface);
        }
    }
}
