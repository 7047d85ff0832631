/*
 * Base page view for the carousel; it draws itself scaled about its centre by a factor the adapter
 * sets while pages scroll, and subclasses build its content and bind items.
 */
package com.selsaria.viewerplus.ui.carousel;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public abstract class VPCarouselItemView<T> extends LinearLayout {

    /* the scale on both sides */
    private float scale = 0.8f;
    int position;

    public VPCarouselItemView(Context context) {
        super(context);
        init(context);
    }

    public VPCarouselItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public abstract void setItem(T t, float scaleBoth);

    protected abstract void init(Context context);

    /**
     * Stores the factor that onDraw uses, so 0.8 draws at 80% around the centre, and requests a
     * new layout pass.
     */
    public void setScaleBoth(float scale) {
        this.scale = scale;
        requestLayout();
        setBackgroundColor(0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = this.getWidth();
        int h = this.getHeight();
        canvas.scale(scale, scale, w / 2, h / 2);
        super.onDraw(canvas);
    }


    public int getPosition() {
        return position;
    }

}
