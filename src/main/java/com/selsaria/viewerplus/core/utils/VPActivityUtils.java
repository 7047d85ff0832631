package com.selsaria.viewerplus.core.utils;

import android.content.Context;
import android.content.Intent;

/**
 * Helper class for activities
 */
public final class VPActivityUtils {

    private VPActivityUtils() {
    }

    /**
     * @return true if the activity class is declared in the manifest, so it can be started
     */
    public static boolean isActivityAvailable(Context context, Class<?> activityClass) {
        // resolveActivityInfo gives null when no component matches, e.g. the activity was left out
        // of the merged manifest.
        return new Intent(context, activityClass).resolveActivityInfo(context.getPackageManager(), 0) != null;
    }
}
