/*
 * Drives the app's lifecycle through Robolectric and checks what the app broadcasts and sends. The
 * first test records application-status and connectivity broadcasts while it stops and restarts
 * the newsstand and toggles the network. It shows that connectivity is reported only in the
 * foreground, and that a change missed in the background is reported on return. The second test
 * waits for a known line to reach the log file, opens Contact us from the settings, and unzips the
 * second mail attachment to find that line.
 */
package com.selsaria.viewerplus.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceFragment;

import com.selsaria.viewerplus.AppHost;
import com.selsaria.viewerplus.AppTest;
import com.selsaria.viewerplus.application.newsstand.VPBaseNewsstandActivity;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.receivers.ApplicationStatusReceiver;
import com.selsaria.viewerplus.core.data.receivers.ConnectivityChangedReceiver;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** App lifecycle: foreground/background detection, connectivity changes and the support log. */
public class LifecycleTest extends AppTest {

    @Test
    public void backgroundAndForegroundAreDetectedAndConnectivityIsWatchedInTheForeground() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final List<String> seen = new ArrayList<>();
        new ApplicationStatusReceiver() {
            @Override
            public void onApplicationStatusChanged(ApplicationStatus status) {
                seen.add(status.name());
            }
        }.registerReceiver(app);
        new ConnectivityChangedReceiver() {
            @Override
            public void onConnectivityChanged(boolean isConnected) {
                seen.add(isConnected ? "online" : "offline");
            }
        }.registerReceiver(app);

        ActivityController<?>[] launched = AccountHost.launchKeepingControllers();
        // With the splash destroyed first, the newsstand is the only started activity left, so
        // stopping it below is what sends the app to the background.
        launched[0].pause().stop().destroy();   // the system stops the splash that finished
        assertTrue(VPApplication.isApplicationInForeground());

        // Connectivity is reported only when it changes: this first up repeats the start-up state
        // and records nothing, so the three calls add only offline and online.
        network(app, true);    // the state when the app came up
        network(app, false);
        network(app, true);
        assertEquals("[offline, online]", seen.toString());

        launched[1].pause().stop();   // home button
        AccountHost.idle();
        // Idle lets the background detection run; BACKGROUND is recorded, while the offline change
        // sent after it is not.
        assertTrue(!VPApplication.isApplicationInForeground());
        network(app, false);
        assertEquals("connectivity not watched in the background", "[offline, online, BACKGROUND]", seen.toString());

        // Between this resume and the final network up, the expected list gains FOREGROUND, then
        // offline, which is the change sent while in the background, then online.
        launched[1].restart().resume();
        AccountHost.idle();
        assertTrue(VPApplication.isApplicationInForeground());
        network(app, true);
        assertEquals("the change missed in the background is told on return",
                "[offline, online, BACKGROUND, FOREGROUND, offline, online]", seen.toString());
    }

    @Test
    public void theSupportLogIsZippedAndAttachedToTheContactMail() throws Exception {
        VPBaseNewsstandActivity newsstand = (VPBaseNewsstandActivity) AppHost.launchApp();
        // The file "logcat -f" writes (VPLogUtils.startFileLogging, stubs/bin/logcat) gets a line the app logged.
        File log = new File(VPApplication.getInstance().getFileManager().getCacheDir(),
                VPUtilities.md5(VPApplication.getInstance().getVPConfiguration().getAppId()));
        String logged = "I/VPReceiptManager: onGetExternalCatalogServerResponse CODE: 200";
        // The log file is named by the md5 of the app id and sits in the file manager's cache
        // directory. It is written outside the test thread, so the loop polls up to 50 times at
        // 100 ms until the line appears; a timeout does not fail here but leaves the failure to
        // the zip check.
        for (int i = 0; i < 50 && !(log.exists() && Files.readString(log.toPath()).contains(logged)); i++) {
            Thread.sleep(100);
        }

        // The settings activity is taken with AccountHost.next, and idle lets its preference
        // fragment attach before it is looked up under android.R.id.content.
        newsstand.actionSettings();
        Activity settings = AccountHost.next();
        AccountHost.idle();
        AccountHost.tapPreference((PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content), "prefContactUs");

        // The contact preference starts a chooser that wraps the mail intent, so the mail is read
        // from the chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals(VPApplication.getInstance().getVPConfiguration().getSupportMail(), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        ArrayList<Uri> attached = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Exactly two attachments are expected; the second is the zipped log, with a .vpl ending,
        // whose first entry carries the log file's name.
        assertEquals(attached.toString(), 2, attached.size());
        assertTrue(attached.get(1).toString(), attached.get(1).toString().endsWith(".vpl"));
        // The attachment URI is opened through the content resolver, as a mail app would open it.
        try (ZipInputStream zip = new ZipInputStream(app().getContentResolver().openInputStream(attached.get(1)))) {
            ZipEntry entry = zip.getNextEntry();
            assertEquals(log.getName(), entry.getName());
            String zipped = read(zip);
            assertTrue(zipped, zipped.contains(logged));
        }
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Host: the system's (sticky) connectivity broadcast for a network going up or down. */
    private void network(Application app, boolean up) {
        if (up) {
            connectDevice();
        } else {
            // Down clears the active network so the app finds no connection; up uses the base
            // class's connectDevice. The broadcast is sticky, so a receiver registered later still
            // gets the latest state.
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        }
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idle delivers the broadcast before the caller reads the recorded list.
        AccountHost.idle();
    }

    /**
     * Reads the rest of the stream into memory and decodes it as UTF-8; for a zip stream this is
     * the current entry only, and a read that returns 0 or -1 ends the loop.
     */
    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
