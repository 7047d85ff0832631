// Stand-in for the Google Cloud Messaging client library (com.google.android.gcm, not served on Maven Central).
// Hands every GCM broadcast to the app's GCMBaseIntentService, as the real receiver does.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Takes no wake lock, unlike the real receiver.
        intent.setClassName(context, getGCMIntentServiceClassName(context));
        context.startService(intent);
    }

    protected String getGCMIntentServiceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }
}
