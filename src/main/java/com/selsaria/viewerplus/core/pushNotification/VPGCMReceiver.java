package com.selsaria.viewerplus.core.pushNotification;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

/**
 * Implementation of GCMBroadcastReceiver that hard-wires the intent service to
 * be VPGCMBaseIntentService.
 */
public class VPGCMReceiver extends GCMBroadcastReceiver {

    /**
     * gets the name of the IntentService that will handle GCM messages
     */
    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        // Pins the service class so the library does not derive its name from the package.
        return VPGCMBaseIntentService.class.getName();
    }

}
