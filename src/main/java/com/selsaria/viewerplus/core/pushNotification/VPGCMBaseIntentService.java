/*
 * Handles Google Cloud Messaging callbacks for the app and turns incoming pushes into a system
 * notification. The constructor hands the configured sender id to the superclass. A new
 * registration id is forwarded with the configured app id to VPGCMClient.register, which marks the
 * device as registered on the server after a 200 reply. That mark decides whether an unregister
 * callback calls the server. Each message's "message" extra becomes a notification that opens the
 * newsstand activity, and the remaining callbacks only log.
 */
package com.selsaria.viewerplus.core.pushNotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;

/**
 * IntentService responsible for handling GCM messages.
 */
public class VPGCMBaseIntentService extends GCMBaseIntentService {

    /**
     * Extra key, set to true on the notification's launch intent so the opened activity receives a
     * flag marking a launch from a push.
     */
    public static String EXTRA_OPEN_PUSH = "openPush";

    public VPGCMBaseIntentService() {
        // The constructor reads the sender id from VPApplication, so the application instance and
        // its configuration must exist before the service is created.
        super(VPApplication.getInstance().getVPConfiguration().getGoogleCloudMessagingSenderId());
    }

    /**
     * Called after the device has been registered.
     */
    @Override
    protected void onRegistered(Context context, String registrationId) {
        XRLog.d("Device registered: regId = " + registrationId);
        // VPGCMClient.register tries up to five POSTs and sleeps with doubling backoff when no
        // response comes back, so this callback can block for several seconds.
        VPGCMClient.register(context, registrationId, VPApplication.getInstance().getVPConfiguration().getAppId());
    }

    /**
     * Method called on device unregistered.
     */
    @Override
    protected void onUnregistered(Context context, String registrationId) {
        XRLog.d("Device unregistered");
        // The flag is set only by a successful VPGCMClient.register, so a device the server never
        // accepted skips the network call.
        if (GCMRegistrar.isRegisteredOnServer(context)) {
            VPGCMClient.unregister(context, registrationId);
        } else {
            XRLog.d("Ignoring unregister callback");
        }
    }

    /**
     * Method called on receiving a message
     */
    @Override
    protected void onMessage(Context context, Intent intent) {
        XRLog.d("Received message intent:" + intent.toString());
        // Starts empty so a push without extras still produces a notification, just with no
        // content info.
        String msg = "";
        Bundle extras = intent.getExtras();
        if (extras != null && extras.size() > 0) {
            XRLog.d("Extras: " + extras.toString());
            msg = "" + extras.getString("message");
        } else {
            XRLog.d("Extras is null or empty");
        }
        generateNotification(context, msg);
    }

    /**
     * Method called on receiving a deleted message
     */
    @Override
    protected void onDeletedMessages(Context context, int total) {
        XRLog.d("Received deleted messages notification");
    }

    /**
     * Method called on Error
     */
    @Override
    public void onError(Context context, String errorId) {
        XRLog.d("Received error: " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        // log message
        XRLog.d("Received recoverable error: " + errorId);
        // The superclass's return value decides whether the library retries, so this override only
        // adds logging.
        return super.onRecoverableError(context, errorId);
    }

    private static void generateNotification(Context context, String message) {
        XRLog.d("generateNotification");
        int icon = R.mipmap.ic_launcher;
        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String title = context.getString(R.string.app_name);

        Intent notificationIntent = new Intent(context, VPApplication.getInstance().getVPClassLoader().getNewsstandActivityClass());
        notificationIntent.putExtra(EXTRA_OPEN_PUSH, true);
        // With CLEAR_TOP and SINGLE_TOP, an existing instance of the activity is brought forward
        // and activities above it are finished, instead of stacking a new copy.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setSmallIcon(icon);
        mBuilder.setWhen(when);
        // The pushed text goes into the content info slot, while the title is always the app name.
        mBuilder.setContentInfo(message);
        // Tapping the notification fires the content intent and also dismisses the notification.
        mBuilder.setAutoCancel(true);
        mBuilder.setContentTitle(title);
        mBuilder.setContentIntent(intent);

        Notification notification = mBuilder.build();
        notification.flags |= 0x10000000;

        // A fixed id of 0 means each new push replaces the previous notification instead of adding
        // another.
        notificationManager.notify(0, notification);
    }

}
