/*
 * Checks that launching the app registers for push and reports the registration to the publisher's
 * server. It then checks that a push broadcast becomes a notification. The registration is found
 * among the server's recorded push posts by its regId, and its app, domain and device ids are
 * compared with fixed values.
 */
package com.selsaria.viewerplus.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;
import com.selsaria.viewerplus.AppHost;
import com.selsaria.viewerplus.AppTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Push registration with the GCM stand-in and the publisher's registration call. */
public class PushTest extends AppTest {

    @Test
    public void theNewsstandRegistersForPushAndTellsThePublisher() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHost.launchApp();
        // Registration runs asynchronously; the test waits on isRegisteredOnServer so the recorded
        // posts are read only after registration completes.
        assertTrue("registered on the publisher's server", AppHost.runUntil(() -> GCMRegistrar.isRegisteredOnServer(app), 10000));
        String regId = GCMRegistrar.getRegistrationId(app);
        JSONObject sent = null;
        JSONArray push = AccountHost.recorded().getJSONArray("push");
        // The server keeps posts across runs, so the loop keeps the last post with this regId
        // rather than the first.
        for (int i = 0; i < push.length(); i++) {
            if (regId.equals(push.getJSONObject(i).getString("regId"))) {
                sent = push.getJSONObject(i);
            }
        }
        assertTrue(regId + " in " + push, sent != null);
        assertEquals("pressdemo", sent.getString("appId"));
        assertEquals("VIEWERPLUS", sent.getString("domainid"));
        assertEquals("5ca1ab1e0ddba11", sent.getString("deviceId"));

        // A push message reaches the manifest's receiver the same way and is shown as a notification
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .addCategory(app.getPackageName()).putExtra("message", "A new issue is out"));
        // The RECEIVE broadcast is limited to the app's package and category so it reaches the
        // manifest receiver; notification id 0 must then show the message as its info text.
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(AppHost.runUntil(() -> shadowOf(notifications).getNotification(0) != null, 5000));
        assertEquals("A new issue is out", shadowOf(notifications).getNotification(0).extras.getCharSequence(Notification.EXTRA_INFO_TEXT).toString());
    }
}
