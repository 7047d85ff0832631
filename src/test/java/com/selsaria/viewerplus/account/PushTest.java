package com.selsaria.viewerplus.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.IntentFilter;

import com.google.android.gcm.GCMRegistrar;
import com.selsaria.viewerplus.AppHost;
import com.selsaria.viewerplus.core.pushNotification.VPGCMReceiver;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job 30: push registration with the GCM stand-in and the publisher's registration call. */
public class PushTest extends AccountTest {

    @Test
    public void theNewsstandRegistersForPushAndTellsThePublisher() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Host: Robolectric registers manifest receivers without their android:permission; register
        // VPGCMReceiver with the manifest's filter and permission, as the system does.
        IntentFilter filter = new IntentFilter("com.google.android.c2dm.intent.REGISTRATION");
        filter.addAction("com.google.android.c2dm.intent.RECEIVE");
        filter.addCategory(app.getPackageName());
        app.registerReceiver(new VPGCMReceiver(), filter, "com.google.android.c2dm.permission.SEND", null);

        AppHost.launchApp();
        assertTrue("registered on the publisher's server", AppHost.runUntil(() -> GCMRegistrar.isRegisteredOnServer(app), 10000));
        String regId = GCMRegistrar.getRegistrationId(app);
        JSONObject sent = null;
        JSONArray push = AccountHost.recorded().getJSONArray("push");
        for (int i = 0; i < push.length(); i++) {
            if (regId.equals(push.getJSONObject(i).getString("regId"))) {
                sent = push.getJSONObject(i);
            }
        }
        assertTrue(regId + " in " + push, sent != null);
        assertEquals("pressdemo", sent.getString("appId"));
        assertEquals("VIEWERPLUS", sent.getString("domainid"));
        assertEquals("5ca1ab1e0ddba11", sent.getString("deviceId"));
    }
}
