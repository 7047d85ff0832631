package com.selsaria.viewerplus.core.utils;

import android.graphics.Bitmap;

/**
 * Helper class for bitmap processing
 */
public final class VPBitmapUtils {

    private static final int BLUR_PASSES = 3;

    private VPBitmapUtils() {
    }

    /**
     * Build a blurred copy of source, first scaled by scale (e.g. 0.3f) so the blur stays cheap.
     * Three box blur passes of the given radius (in pixels of the scaled image) approximate a
     * gaussian blur. Slow on large images: call it off the main thread.
     * @return a new bitmap, or null if source is null; source is left untouched
     */
    public static Bitmap createBlurredImage(int radius, Bitmap source, float scale) {
        if (source == null) {
            return null;
        }
        // At least one pixel per side: scale 0.001f on a 100-pixel side rounds to 0, which
        // createScaledBitmap rejects.
        int width = Math.max(1, Math.round(source.getWidth() * scale));
        int height = Math.max(1, Math.round(source.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, true);
        // A mutable ARGB_8888 copy so setPixels works and every pixel is packed as 0xAARRGGBB, as
        // blurRows expects.
        Bitmap blurred = scaled.copy(Bitmap.Config.ARGB_8888, true);
        // createScaledBitmap can return source itself when the size is unchanged (scale 1);
        // recycling it then would break the caller's bitmap.
        if (scaled != source) {
            scaled.recycle();
        }
        if (radius < 1) {
            return blurred;
        }
        // Two int buffers of the scaled size: a 1000x1000 scaled image needs 4 MB each.
        int[] pixels = new int[width * height];
        int[] transposed = new int[width * height];
        blurred.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int pass = 0; pass < BLUR_PASSES; pass++) {
            // each call blurs the rows and writes them as columns, so two calls blur both ways
            blurRows(pixels, transposed, width, height, radius);
            // After this second transpose the data is back in width x height order, ready for the
            // next pass or setPixels.
            blurRows(transposed, pixels, height, width, radius);
        }
        blurred.setPixels(pixels, 0, width, 0, 0, width, height);
        return blurred;
    }

    /**
     * Average every pixel of each row of in (w x h) with the radius pixels on each side (edge
     * pixels repeated) and store the result transposed into out (h x w).
     */
    private static void blurRows(int[] in, int[] out, int w, int h, int radius) {
        // Window size: radius 2 averages 5 pixels.
        int div = 2 * radius + 1;
        for (int y = 0; y < h; y++) {
            int row = y * w;
            int a = 0, r = 0, g = 0, b = 0;
            // Prime the sum with the window around x = 0; indices below 0 clamp to the first
            // pixel, which so counts radius + 1 times.
            for (int i = -radius; i <= radius; i++) {
                int p = in[row + Math.min(Math.max(i, 0), w - 1)];
                // >>> keeps alpha unsigned; with >> an alpha above 127 would come out negative.
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int x = 0; x < w; x++) {
                // Each sum is div values of at most 255, so every quotient stays in 0..255;
                // integer division drops the fraction.
                out[x * h + y] = ((a / div) << 24) | ((r / div) << 16) | ((g / div) << 8) | (b / div);
                // Slide the window one step: add the pixel entering on the right and drop the one
                // leaving on the left, both clamped to the row.
                int in1 = in[row + Math.min(x + radius + 1, w - 1)];
                int out1 = in[row + Math.max(x - radius, 0)];
                a += (in1 >>> 24) - (out1 >>> 24);
                r += ((in1 >> 16) & 0xff) - ((out1 >> 16) & 0xff);
                g += ((in1 >> 8) & 0xff) - ((out1 >> 8) & 0xff);
                b += (in1 & 0xff) - (out1 & 0xff);
            }
        }
    }
}
