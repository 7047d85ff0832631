/*
 * Drives a failed login through the real login screen so that the tracker records an event only
 * this test produces. It then stops the screens and trims memory as the system does for a hidden
 * app, and reads the tracker's .events files under the external files directory. Next it runs the
 * tracker's send pass on its own thread and polls the server's recorded packs for the one holding
 * that login. The pack must carry the tracker's device and app ids, and the events files must then
 * disappear.
 */
package com.selsaria.viewerplus.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.widget.EditText;

import com.selsaria.viewerplus.AppHost;
import com.selsaria.viewerplus.AppTest;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.VPBaseNewsstandActivity;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.tracker.VPTracker2;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Tracked events are kept on disk when the app goes to the background and reach the tracker server. */
public class TrackingTest extends AppTest {

    @Test
    public void eventsArePersistedInTheBackgroundAndSentToTheTracker() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The controllers are kept so the test can drive lifecycle steps itself: the one at index
        // 0 is finished at once, and index 1 holds the newsstand that is stopped later.
        ActivityController<?>[] launched = AccountHost.launchKeepingControllers();
        launched[0].pause().stop().destroy();
        VPBaseNewsstandActivity newsstand = (VPBaseNewsstandActivity) launched[1].get();

        // a tracked action that only this test does: a login as someone unknown
        String who = AccountHost.uniqueUser("tracked");
        newsstand.actionLogin(null);
        ActivityController<?> loginScreen = AppHost.controller(AppHost.startNextActivity());
        Activity login = loginScreen.get();
        ((EditText) login.findViewById(R.id.username_field)).setText(who);
        ((EditText) login.findViewById(R.id.password_field)).setText("not-a-password");
        login.findViewById(R.id.login_button).performClick();
        // The dialog is matched by its bad-credentials text and waited for up to 10000 ms;
        // dismissing it leaves the login screen ready to be stopped.
        AccountHost.awaitDialog(AccountHost.string(R.string.bad_credentials), 10000).dismiss();

        // home button, then the system trims the app in the background
        loginScreen.pause().stop();
        launched[1].pause().stop();
        // The files are read right after this call with no polling, so the tracker must have
        // written its queue by the time onTrimMemory returns.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        File trackerDir = new File(app.getExternalFilesDir(null), ".tracker");
        String persisted = "";
        // Every .events file is concatenated into one string, so the checks pass whichever file an
        // event landed in.
        for (File f : trackerDir.listFiles((d, name) -> name.endsWith(".events"))) {
            persisted += new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        }
        // The user name is searched in URL-encoded form because that is how it is matched in the
        // persisted text; URLEncoder turns an '@' into %40, for example.
        String marker = java.net.URLEncoder.encode(who, "UTF-8");
        // Going by the messages, 3001 is the login event's code and 1021 the background event's;
        // each is matched together with the comma that follows it.
        assertTrue("login event persisted: " + persisted, persisted.contains("3001,") && persisted.contains(marker));
        assertTrue("background event persisted", persisted.contains("1021,"));

        // Host: the 20-s clock of the tracker's scheduler moves on; its pass runs now, on a thread as the scheduler's
        VPTracker2 tracker = (VPTracker2) VPApplication.getInstance().getVPTracker2();
        // The runnable is read from the tracker's private field, so renaming that field breaks
        // this line. Joining waits only for the pass itself; the server side is still polled
        // below.
        Thread pass = new Thread(ReflectionHelpers.<Runnable>getField(tracker, "mSendPacketsRunnable"));
        pass.start();
        pass.join();
        // The one-element array lets the polling lambda hand the found pack to the assertions that
        // follow.
        final JSONObject[] sent = new JSONObject[1];
        assertTrue("sent by the tracker's pass", AppHost.runUntil(() -> (sent[0] = sentWith(who)) != null, 10000));
        assertEquals(tracker.getDeviceId(), sent[0].getString("device"));
        assertEquals(tracker.getAppId(), sent[0].getString("app"));
        assertTrue("sent files are removed", AppHost.runUntil(() -> trackerDir.listFiles((d, name) -> name.endsWith(".events")).length == 0, 5000));
    }

    /** The pack of events the tracker server got that holds this test's login event. */
    private static JSONObject sentWith(String who) {
        try {
            // Scans each recorded pack's events for code 3001 whose values contain the user, and
            // returns the whole pack. It returns null when none matches, so runUntil keeps
            // polling, and it wraps the checked JSON exceptions so the lambda can call it.
            JSONArray packs = AccountHost.recorded().getJSONArray("tracking");
            for (int i = 0; i < packs.length(); i++) {
                JSONArray events = packs.getJSONObject(i).getJSONArray("events");
                for (int e = 0; e < events.length(); e++) {
                    JSONObject event = events.getJSONObject(e);
                    if ("3001".equals(event.getString("code")) && event.getJSONArray("values").toString().contains(who)) {
                        return packs.getJSONObject(i);
                    }
                }
            }
            return null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
