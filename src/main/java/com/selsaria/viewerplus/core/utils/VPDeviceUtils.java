package com.selsaria.viewerplus.core.utils;

import android.content.Context;

import java.util.Locale;

/**
 * Helper class for device properties
 */
public final class VPDeviceUtils {

    private VPDeviceUtils() {
    }

    /**
     * Pick the value given for the screen density bucket of the device (mdpi up to 160 dpi, hdpi
     * up to 240, xhdpi up to 320, xxhdpi up to 480, xxxhdpi above). A null value falls back to the
     * nearest non-null one, looking at higher densities first: (null, null, null, null, "xxhdpi")
     * gives "xxhdpi" on every device.
     * @return the chosen value, null only if all are null
     */
    public static String getDeviceDensity(Context context, String mdpi, String hdpi, String xhdpi, String xxhdpi,
                                          String xxxhdpi) {
        String[] values = {mdpi, hdpi, xhdpi, xxhdpi, xxxhdpi};
        int dpi = context.getResources().getDisplayMetrics().densityDpi;
        // A 400 dpi screen lands in bucket 3 (xxhdpi); 213 dpi lands in hdpi.
        int bucket = dpi <= 160 ? 0 : dpi <= 240 ? 1 : dpi <= 320 ? 2 : dpi <= 480 ? 3 : 4;
        for (int i = bucket; i < values.length; i++) {
            if (values[i] != null) {
                return values[i];
            }
        }
        // Reached only when the bucket and every higher entry are null: try lower densities,
        // nearest first.
        for (int i = bucket - 1; i >= 0; i--) {
            if (values[i] != null) {
                return values[i];
            }
        }
        return null;
    }

    /**
     * @return the language code of the default locale, e.g. "it"
     */
    public static String getDeviceLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
