package com.selsaria.viewerplus.ui.carousel;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.selsaria.androidlogger.XRLog;

/**
 * ViewPager whose pages are narrower than the pager and drawn centred, with neighbours visible on
 * both sides.
 */
public class VPCarousel extends ViewPager {
    public static final int OFFSCREEN_PAGE_LIMIT = 8;

    public VPCarousel(Context context) {
        super(context);
        // force offscreen because of sliding animation and scalling both sides
        setOffscreenPageLimit(OFFSCREEN_PAGE_LIMIT);
    }

    public VPCarousel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // force offscreen because of sliding animation and scalling both sides
        setOffscreenPageLimit(OFFSCREEN_PAGE_LIMIT);
    }

    int mWidth = 0;

    boolean measured = false;
    boolean alreadyCalled = false;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An AT_MOST width is only a wrap_content parent's first try before it measures the pager at
        // its final width; counting it rebuilt the pages twice on every layout pass.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.AT_MOST) {
        int oldWidth = mWidth;
        mWidth = MeasureSpec.getSize(widthMeasureSpec);
        measured = true;
        // A width change alters getPageWidth in the adapter, so the adapter is told to rebuild its
        // pages.
        if (mWidth != oldWidth && getAdapter() != null) {
            XRLog.d("notifyDatasetChanged");
            getAdapter().notifyDataSetChanged();
        }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View v, long drawingTime) {
        canvas.save();
        // Shifts each page by half the free width so the current page sits centred, not
        // left-aligned.
        canvas.translate(getXOffset(v), 0);
        boolean b = super.drawChild(canvas, v, drawingTime);
        canvas.restore();
        return b;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // offset the event to our child view
        if (getChildCount() > 0) {
            // Mirrors the drawing shift so touches land on the page drawn under the finger. Uses
            // the first child's width for every page.
            ev.setLocation(ev.getX() - getXOffset(getChildAt(0)), ev.getY());
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Gets the drawing offset for the given child view.
     *
     * @param v The child for which the offset will be determined.
     * @return The x offset coordinate.
     */
    private int getXOffset(View v) {
        int screenWidth = this.getWidth();
        int pageWidth = v.getWidth();

        // Example: a 1080 px pager with a 400 px page gives an offset of 340.
        return ((screenWidth / 2) - (pageWidth / 2));
    }

    public boolean isMeasured() {
        return measured;
    }

    public int getmWidth() {
        return mWidth;
    }

    public interface OnConfigurationChangedListener {
        void onConfigurationChanged(Configuration newConfig);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forces getPageWidth back to its 0.2 fallback until the next onMeasure.
        measured = false;
    }
}
