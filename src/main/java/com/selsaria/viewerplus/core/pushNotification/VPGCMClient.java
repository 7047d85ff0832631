package com.selsaria.viewerplus.core.pushNotification;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;
import com.selsaria.androidlogger.XRLog;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.networking.MyHttpClient;
import com.selsaria.viewerplus.core.networking.MyHttpRequest;
import com.selsaria.viewerplus.core.networking.MyHttpResponse;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.util.Random;

/**
 * Helper class with all http calls required for device registration.
 */
public final class VPGCMClient {

    /**
     * Maximum number of attempts to contact server.
     */
    private static final int MAX_ATTEMPTS = 5;

    /**
     * Intial backoff time between server attemps
     */
    private static final int BACKOFF_MILLI_SECONDS = 2000;

    private static final String POST_PARAM_REG_ID = "regId";

    private static final String POST_PARAM_APP_ID = "appId";

    private static final String POST_PARAM_DOMAIN_ID = "domainid";

    private static final String POST_PARAM_DEVICE_ID = "deviceId";

    private static final Random random = new Random();

    /**
     * Registers this device with the server.
     *
     * @param context the application's context.
     * @param regId   the registration ID for the device.
     * @param appId   the application ID sent to the server.
     * @return true if succeeded, false otherwise
     */
    public static boolean register(Context context, final String regId, final String appId) {
        XRLog.v("Register device (regId = %s, appId = %s)", regId, appId);
        // Random jitter of 0 to 999 ms spreads retries from many devices; the first wait is 2000
        // to 2999 ms.
        long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
        MyHttpClient myHttpClient = new MyHttpClient();
        String serverUrl = VPApplication.getInstance().getVPConfiguration().getGoogleCloudMessagingWS() + "/register";
        // Up to 5 attempts; with a start of 2000 ms the waits double to 4000, 8000, 16000 and
        // 32000 ms, about a minute in total.
        for (int i = 1; i <= MAX_ATTEMPTS; i++) {
            // A fresh request is built per attempt, so parameters are never added twice.
            MyHttpRequest myHttpRequest = MyHttpRequest.getNewInstance(serverUrl, MyHttpRequest.MyHttpRequestType.POST);
            myHttpRequest.addPostParam(POST_PARAM_REG_ID, regId);
            myHttpRequest.addPostParam(POST_PARAM_APP_ID, appId);
            myHttpRequest.addPostParam(POST_PARAM_DOMAIN_ID, "VIEWERPLUS");
            myHttpRequest.addPostParam(POST_PARAM_DEVICE_ID, VPUtilities.getAndroidDeviceId());
            XRLog.v("Request #%d attempt: %s", i, myHttpRequest);
            MyHttpResponse response = myHttpClient.executeRequest(myHttpRequest);
            // Only a missing response triggers a wait; a non-200 response retries at once without
            // sleeping or growing the backoff.
            if (response != null) {
                XRLog.v("Register device server response: " + response.getStatusLine().getStatusCode());
                if (response.getStatusLine().getStatusCode() == 200) {
                    // Marks the device as known to the server, which onUnregistered later checks
                    // before unregistering.
                    GCMRegistrar.setRegisteredOnServer(context, true);
                    return true;
                }
            } else {
                // no response: wait before retrying
                try {
                    XRLog.w("Register device retry in " + backoff + " ms");
                    // Blocks the calling thread, so this must not run on the main thread.
                    Thread.sleep(backoff);
                    // increase backoff exponentially
                    backoff *= 2;
                } catch (InterruptedException e) {
                    XRLog.w("Thread interrupted: abort remaining retries!");
                    // Restores the interrupt status so callers can still see it.
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }

        // Reached after 5 failed attempts; the registered-on-server flag stays unchanged.
        return false;
    }

    /**
     * Unregisters this device from the server.
     *
     * @param context the application's context.
     * @param regId   the registration ID for the device.
     * @return true if succeeded, false otherwise
     */
    static boolean unregister(final Context context, final String regId) {
        XRLog.d("unregistering device (regId = %s), regId");

        MyHttpClient myHttpClient = new MyHttpClient();
        String serverUrl = VPApplication.getInstance().getVPConfiguration().getGoogleCloudMessagingWS() + "/unregister";
        MyHttpRequest myHttpRequest = MyHttpRequest.getNewInstance(serverUrl, MyHttpRequest.MyHttpRequestType.POST);
        myHttpRequest.addPostParam(POST_PARAM_REG_ID, regId);
        // Unlike register, this makes a single attempt with no retry.
        MyHttpResponse myHttpResponse = myHttpClient.executeRequest(myHttpRequest);
        if (myHttpResponse != null) {
            XRLog.d("Register device server response: " + myHttpResponse.getStatusLine().getStatusCode());
            if (myHttpResponse.getStatusLine().getStatusCode() == 200) {
                // Cleared only on HTTP 200, so a failed call leaves the device marked as
                // registered.
                GCMRegistrar.setRegisteredOnServer(context, false);
                return true;
            }
        }

        return false;

    }

}
