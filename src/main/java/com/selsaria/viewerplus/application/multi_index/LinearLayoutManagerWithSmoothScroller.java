/*
 * A vertical-by-default LinearLayoutManager whose smooth scroll places the target item at the
 * start of the list and moves at a fixed, fast speed. Each smoothScrollToPosition call builds a
 * fresh TopSnappedSmoothScroller and starts it.
 */
package com.selsaria.viewerplus.application.multi_index;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;

public class LinearLayoutManagerWithSmoothScroller extends LinearLayoutManager {

    /**
     * Sets the scroll time per inch. The speed per pixel is 10 divided by densityDpi, so at 320
     * dpi it is 0.03125 ms per pixel and 1000 px take about 31 ms.
     */
    private static final float MILLISECONDS_PER_INCH = 10f;


    public LinearLayoutManagerWithSmoothScroller(Context context) {
        super(context, VERTICAL, false);
    }

    public LinearLayoutManagerWithSmoothScroller(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        RecyclerView.SmoothScroller smoothScroller = new TopSnappedSmoothScroller(recyclerView.getContext());
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    private class TopSnappedSmoothScroller extends LinearSmoothScroller {
        public TopSnappedSmoothScroller(Context context) {
            super(context);
        }

        @Override
        public PointF computeScrollVectorForPosition(int targetPosition) {
            // Delegates to the outer manager so the scroll direction follows its orientation and
            // reverse-layout setting.
            return LinearLayoutManagerWithSmoothScroller.this
                    .computeScrollVectorForPosition(targetPosition);
        }

        @Override
        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
            return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
        }

        @Override
        protected int getVerticalSnapPreference() {
            // Aligns the target's top with the list's top, instead of scrolling only until the
            // item becomes visible.
            return SNAP_TO_START;
        }
    }


}
