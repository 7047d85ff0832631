package com.selsaria.viewerplus.core.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;

/**
 * Helper class for actions that leave the app
 */
public final class VPActionsUtils {

    private VPActionsUtils() {
    }

    /**
     * Open the page of an app in the store the app was built for (manifest "store").
     * @param context : any context; outside an Activity the store opens in a new task
     * @param packageName : the package name of the app to show
     */
    public static void actionStoreLink(Context context, String packageName) {
        XRLog.v("actionStoreLink " + packageName);
        VPConfiguration.Store store = VPApplication.getInstance().getVPConfiguration().getStore();
        String uri;
        switch (store) {
            case AMAZON:
                uri = "amzn://apps/android?p=" + packageName;
                break;
            case SAMSUNG:
                uri = "samsungapps://ProductDetail/" + packageName;
                break;
            default:
                uri = "market://details?id=" + packageName;
                break;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Android refuses to start an activity from a non-Activity context without
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            XRLog.e("No store app for " + uri);
        }
    }
}
