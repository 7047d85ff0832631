package com.selsaria.viewerplus.core.utils;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.view.View;

/**
 * Helper class for view colors
 */
public final class VPGraphicUtils {

    /**
     * Each color channel becomes 255 minus itself and alpha is kept: white 255 gives 0, grey 100
     * gives 155.
     */
    private static final float[] NEGATIVE = {
            -1, 0, 0, 0, 255,
            0, -1, 0, 0, 255,
            0, 0, -1, 0, 255,
            0, 0, 0, 1, 0
    };

    private VPGraphicUtils() {
    }

    /**
     * Draw view and all its children with their own colors (positive) or with inverted colors
     * (negative, e.g. white text on black for night mode). Calling it again with the other value
     * switches back.
     */
    public static void invertViewColor(View view, boolean positive) {
        if (positive) {
            // Dropping the layer also drops the paint and its filter.
            view.setLayerType(View.LAYER_TYPE_NONE, null);
        } else {
            Paint paint = new Paint();
            paint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(NEGATIVE)));
            // A hardware layer draws the view and its children through this paint, so the filter
            // covers all of them.
            view.setLayerType(View.LAYER_TYPE_HARDWARE, paint);
        }
    }
}
