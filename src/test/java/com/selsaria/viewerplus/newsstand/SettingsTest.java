package com.selsaria.viewerplus.newsstand;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.selsaria.viewerplus.AppHost;
import com.selsaria.viewerplus.AppTest;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.settings.TestCatalogDialog;
import com.selsaria.viewerplus.application.settings.VPCreditsActivity;
import com.selsaria.viewerplus.application.settings.user.VPLoginActivityNew;
import com.selsaria.viewerplus.application.settings.user.VPSignInActivity;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.VPWebViewActivity;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogNew;
import com.selsaria.viewerplus.hearstcommons.settings.VPHearstSubscriptionsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 13: the settings screen opened from the tray, each of its rows, and the version row's test-catalog easter egg. */
public class SettingsTest extends AppTest {

    private static final Long TEST_ISSUE = 2003L;

    @Test
    public void eachRowDoesItsJob() throws Exception {
        Activity settings = openSettings();
        assertEquals("Version 4.0.3", Screens.row(settings, "prefAppVersion").getTitle().toString());
        assertEquals("Log in", Screens.row(settings, "prefAccount").getTitle().toString());
        assertNull("no logout row while logged out", Screens.row(settings, "prefLogout"));

        Object[][] screens = {
                {"prefAccount", VPLoginActivityNew.class.getName(), null},
                {"prefSignIn", VPSignInActivity.class.getName(), null},
                {"prefSubscriptions", VPHearstSubscriptionsActivity.class.getName(), null},
                {"prefFaq", VPWebViewActivity.class.getName(), "http://localhost:8089/faq.html"},
                {"prefTerms", VPWebViewActivity.class.getName(), "http://localhost:8089/terms.html"},
                {"prefPrivacy", VPWebViewActivity.class.getName(), "http://localhost:8089/privacy.html"},
                {"prefCredits", VPCreditsActivity.class.getName(), null},
        };
        for (Object[] screen : screens) {
            Screens.tapRow(settings, (String) screen[0]);
            Intent started = Screens.lastStarted();
            assertEquals(screen[0] + " opens", screen[1], started.getComponent().getClassName());
            assertEquals(screen[2], started.getStringExtra("url"));
        }

        Screens.tapRow(settings, "prefContactUs");
        Intent mail = Screens.lastStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertArrayEquals(new String[]{"support@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        Screens.tapRow(settings, "prefRate");
        assertEquals("market://details?id=" + settings.getPackageName(), Screens.lastStarted().getDataString());

        // Restoring purchases waits for the store and a catalog fetch behind a dialog.
        Screens.tapRow(settings, "prefRestorePurchases");
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        assertTrue(AppHost.runUntil(() -> !wait.isShowing(), 15000));

        Activity credits = Screens.open(new Intent(settings, VPCreditsActivity.class));
        Screens.text(credits.getWindow().getDecorView(), "Version 4.0.3");
    }

    @Test
    public void versionTappedFiveTimesLogsIntoTheTestCatalogAndOut() throws Exception {
        Activity settings = openSettings();
        ICatalogNew catalog = VPApplication.getInstance().getCatalogManager().getCatalog();
        assertNull(catalog.getIssueForId("pressdemo", TEST_ISSUE));

        TestCatalogDialog dialog = tapVersionFiveTimes(settings);
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_test_catalog_logout).getVisibility());
        // A wrong password is refused and the dialog stays for another try.
        login(dialog, "pressdemo", "wrong");
        assertTrue("the refusal is shown", AppHost.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog), 10000));
        assertTrue(dialog.isShowing());
        assertNull(VPApplication.getInstance().getCatalogManager().getCatalog().getIssueForId("pressdemo", TEST_ISSUE));

        login(dialog, "pressdemo", "preview");
        assertTrue(AppHost.runUntil(() -> !dialog.isShowing(), 15000));
        assertEquals("TP24TS", VPApplication.getInstance().getCatalogManager().getCatalog().getIssueForId("pressdemo", TEST_ISSUE).getIssueCode());

        // Opened again, it shows the stored login and offers only to log out.
        TestCatalogDialog again = tapVersionFiveTimes(settings);
        assertEquals("pressdemo", ((EditText) again.findViewById(R.id.dialog_test_catalog_app_id)).getText().toString());
        assertFalse(again.findViewById(R.id.dialog_test_catalog_app_id).isEnabled());
        assertEquals(View.GONE, again.findViewById(R.id.dialog_test_catalog_ok).getVisibility());
        again.findViewById(R.id.dialog_test_catalog_logout).performClick();
        assertTrue(AppHost.runUntil(() -> !again.isShowing(), 15000));
        assertNull(VPApplication.getInstance().getCatalogManager().getCatalog().getIssueForId("pressdemo", TEST_ISSUE));
    }

    private static Activity openSettings() throws Exception {
        Activity newsstand = Screens.launchNewsstand();
        Screens.tapTray(newsstand, "Settings");
        return Screens.open(Screens.lastStarted());
    }

    private static TestCatalogDialog tapVersionFiveTimes(Activity settings) throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        for (int tap = 1; tap < 5; tap++) {
            Screens.tapRow(settings, "prefAppVersion");
            assertSame("no dialog after " + tap + " taps", before, ShadowDialog.getLatestDialog());
        }
        Screens.tapRow(settings, "prefAppVersion");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof TestCatalogDialog);
        assertNotNull(dialog);
        return (TestCatalogDialog) dialog;
    }

    private static void login(Dialog dialog, String appId, String password) {
        ((EditText) dialog.findViewById(R.id.dialog_test_catalog_app_id)).setText(appId);
        ((EditText) dialog.findViewById(R.id.dialog_test_catalog_password)).setText(password);
        dialog.findViewById(R.id.dialog_test_catalog_ok).performClick();
    }
}
