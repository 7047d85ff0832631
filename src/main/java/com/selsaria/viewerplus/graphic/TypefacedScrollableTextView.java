package com.selsaria.viewerplus.graphic;

import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;

/**
 * A textView with a customizable typeface and scrollable content
 */
public class TypefacedScrollableTextView extends TypefacedTextView {

    /**
     * Constructor for the class
     *
     * @param context  Application context
     * @param attrs    Attributes for the textView
     * @param defStyle Default style
     */
    public TypefacedScrollableTextView(Context context, AttributeSet attrs, int defStyle) {
        // The parent applies the typeface first; scrolling is then added on top.
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Constructor for the class
     *
     * @param context Application context
     * @param attrs   Attributes for the textView
     */
    public TypefacedScrollableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Constructor for the class
     *
     * @param context Application context
     */
    public TypefacedScrollableTextView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        // This lets the text scroll inside a fixed-size view. A shared instance of the movement
        // method is used.
        setMovementMethod(ScrollingMovementMethod.getInstance());
    }
}
