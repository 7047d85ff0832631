/*
 * Drives the app the way a reader does, through the shared Screens helpers: launch the newsstand,
 * tap tray or settings rows, and check which screen or fragment results. A tap that starts another
 * activity is only recorded by Robolectric; Screens.lastStarted drains that queue, so each check
 * sees only what the preceding tap started, and Screens.open turns the intent into a running
 * activity when its contents matter. When a screen is opened over the newsstand, the tests pause
 * the newsstand before it and resume it after, as the system would, so the newsstand's resume
 * handling refreshes the tray. Login state, the catalog and the content language live in
 * VPApplication and the user preferences, which is why each test starts from a fresh launch.
 */
package com.selsaria.viewerplus.newsstand;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.selsaria.viewerplus.AppHost;
import com.selsaria.viewerplus.AppTest;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.FragmentNewsstandPanels;
import com.selsaria.viewerplus.application.newsstand.archive.FragmentArchive;
import com.selsaria.viewerplus.application.newsstand.saveditem.fragments.FragmentSavedBookmarks;
import com.selsaria.viewerplus.application.newsstand.saveditem.fragments.FragmentSavedHighLights;
import com.selsaria.viewerplus.application.newsstand.saveditem.fragments.FragmentSavedNotes;
import com.selsaria.viewerplus.application.settings.TestCatalogDialog;
import com.selsaria.viewerplus.application.settings.VPCreditsActivity;
import com.selsaria.viewerplus.application.settings.VPPreferenceActivity;
import com.selsaria.viewerplus.application.settings.VPUserPreference;
import com.selsaria.viewerplus.application.settings.language.VPLanguageSelectionActivity;
import com.selsaria.viewerplus.application.settings.user.VPLoginActivityNew;
import com.selsaria.viewerplus.application.settings.user.VPSignInActivity;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.VPWebViewActivity;
import com.selsaria.viewerplus.core.configuration.VPConfigurationElement;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogNew;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.hearstcommons.VPHearstFragmentSavedBinders;
import com.selsaria.viewerplus.hearstcommons.settings.VPHearstSubscriptionsActivity;
import com.selsaria.viewerplus.ui.rss.VPRssFragment;
import com.selsaria.viewerplus.ui.summary.SummaryActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

/**
 * The tray and what it opens: the tray's sections and its login header, the in-app web pages, the settings, the
 * content language, and the rule that a configured action reaches its method with typed arguments. One class: each
 * test class runs in a JVM of its own.
 */
public class TraySectionsTest extends AppTest {

    /**
     * A desktop browser's user-agent string; every web page checked in eachPageOpensInTheWebScreen
     * must report a different one.
     */
    private static final String DESKTOP_AGENT = "Mozilla/5.0 (X11; U; Linux i686; it-IT; rv:1.9.0.4) Gecko/20100101 Firefox/4.0";
    /**
     * An issue id absent from the regular catalog; it is found only while logged into the test
     * catalog, so its lookup shows the login state.
     */
    private static final Long TEST_ISSUE = 2003L;

    /**
     * Checks the tray's rows in order, the fragment each section row puts in main_fragment, the
     * screen each other row starts, and that a web page survives a download with no viewer.
     */
    @Test
    public void opensEverySectionTheTrayConfigurationNames() throws Exception {
        Activity newsstand = Screens.launchNewsstand();
        // The null entries are rows without a drawer_item_label view, which trayLabels records as
        // null; position 0 is the login header that trayHeader binds.
        assertEquals(java.util.Arrays.asList(null, "Home", "Archive", "Binder", "Bookmarks", "Notes", "Highlights",
                null, "News", "Our website", null, "Login", "Subscriptions", "Language", "Settings",
                null, "FAQ", "Terms of use", "Privacy"), Screens.trayLabels(newsstand));

        // Pairs of a tray label and the fragment class expected in main_fragment after tapping it.
        Object[][] sections = {
                {"Archive", FragmentArchive.class}, {"Binder", VPHearstFragmentSavedBinders.class},
                {"Bookmarks", FragmentSavedBookmarks.class}, {"Notes", FragmentSavedNotes.class},
                {"Highlights", FragmentSavedHighLights.class}, {"News", VPRssFragment.class},
        };
        DrawerLayout drawer = newsstand.findViewById(R.id.drawer_layout);
        for (Object[] section : sections) {
            // The drawer is opened before each tap so the wait below shows that the tap itself
            // closes it; runUntil gives it up to 2000 ms.
            drawer.openDrawer(GravityCompat.START);
            Screens.tapTray(newsstand, (String) section[0]);
            assertEquals(section[1], shown(newsstand).getClass());
            assertTrue(section[0] + " is marked in the tray", trayRowSelected(newsstand, (String) section[0]));
            AppHost.runUntil(() -> !drawer.isDrawerOpen(GravityCompat.START), 2000);
            assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        }
        // Back returns to the section before, and the tray marks it again.
        newsstand.onBackPressed();
        // The loop ends on News, so back must bring the section before it, Highlights; the wait
        // covers the fragment pop not being immediate.
        AppHost.runUntil(() -> shown(newsstand) instanceof FragmentSavedHighLights, 2000);
        assertTrue(trayRowSelected(newsstand, "Highlights"));
        // Home swaps main_fragment back to the panels fragment and the tray marks Home.
        Screens.tapTray(newsstand, "Home");
        assertEquals(FragmentNewsstandPanels.class, shown(newsstand).getClass());
        assertTrue(trayRowSelected(newsstand, "Home"));

        // Rows that start an activity instead of swapping the fragment: label, activity class, and
        // the expected "url" extra, which getStringExtra returns as null when the intent carries
        // none.
        Object[][] screens = {
                {"Our website", VPWebViewActivity.class, "http://localhost:8089/about.html"},
                {"Login", VPLoginActivityNew.class, null},
                {"Subscriptions", VPHearstSubscriptionsActivity.class, null},
                {"Language", VPLanguageSelectionActivity.class, null},
                {"Settings", VPPreferenceActivity.class, null},
                {"FAQ", VPWebViewActivity.class, "http://localhost:8089/faq.html"},
                {"Terms of use", VPWebViewActivity.class, "http://localhost:8089/terms.html"},
                {"Privacy", VPWebViewActivity.class, "http://localhost:8089/privacy.html"},
        };
        for (Object[] screen : screens) {
            Screens.tapTray(newsstand, (String) screen[0]);
            // Draining the queue keeps one row's intent from being read by the next iteration; a
            // row that started nothing gives null and fails on getComponent.
            Intent started = Screens.lastStarted();
            assertEquals(screen[0] + " opens", ((Class<?>) screen[1]).getName(), started.getComponent().getClassName());
            assertEquals(screen[2], started.getStringExtra("url"));
        }

        // A download link on a web page with no app to view the file leaves the page open.
        Screens.tapTray(newsstand, "Privacy");
        // Privacy is started for real here so its WebView and download listener exist.
        Activity privacy = Screens.open(Screens.lastStarted());
        // With checkActivities on, Robolectric's startActivity throws ActivityNotFoundException
        // for any intent no activity resolves, which models having no app to view a PDF.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The WebView's download listener is called directly, as the WebView would on a download
        // link.
        shadowOf(AppHost.find(privacy.getWindow().getDecorView(), WebView.class)).getDownloadListener()
                .onDownloadStart("http://localhost:8089/privacy.pdf", "", "", "application/pdf", 1);
        // The failed hand-off must not finish the page.
        assertFalse(privacy.isFinishing());
    }

    /**
     * Walks the header through logged out, logged in and logged out again, checking which
     * container it shows and what a tap on it opens.
     */
    @Test
    public void loginHeaderFollowsTheLoginState() throws Exception {
        Activity newsstand = Screens.launchNewsstand();
        // trayHeader lays the tray out and returns the view bound at position 0.
        View header = Screens.trayHeader(newsstand);
        assertEquals(View.VISIBLE, header.findViewById(R.id.container_not_logged_user).getVisibility());
        assertEquals(View.GONE, header.findViewById(R.id.container_hello_user).getVisibility());

        // Logged out, the header opens the login screen; the newsstand waits behind it.
        header.performClick();
        // While logged out, the header click starts the login screen rather than switching a
        // fragment.
        Intent login = Screens.lastStarted();
        assertEquals(VPLoginActivityNew.class.getName(), login.getComponent().getClassName());
        // Paired with the resume below, this stands in for the system pausing the newsstand under
        // the login screen and resuming it when login finishes.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(newsstand);
        Activity loginScreen = Screens.open(login);
        ((EditText) loginScreen.findViewById(R.id.username_field)).setText("reader@example.org");
        ((EditText) loginScreen.findViewById(R.id.password_field)).setText("reader123");
        loginScreen.findViewById(R.id.login_button).performClick();
        // Waits up to 15 s for the login request to complete and the login screen to finish
        // itself.
        assertTrue(AppHost.runUntil(loginScreen::isFinishing, 15000));
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(newsstand);

        // The header is looked up again rather than reused, so the checks read the row as bound
        // after the resume.
        header = Screens.trayHeader(newsstand);
        assertEquals(View.GONE, header.findViewById(R.id.container_not_logged_user).getVisibility());
        // Screens.text throws unless exactly one view under the header shows the logged-in user's
        // name.
        Screens.text(header, "Ada");

        // Logged in, it opens the settings, where the user logs out; back on the newsstand it asks to log in again.
        header.performClick();
        // While logged in, the same header click starts the settings screen.
        Intent settings = Screens.lastStarted();
        assertEquals(VPPreferenceActivity.class.getName(), settings.getComponent().getClassName());
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(newsstand);
        Activity settingsScreen = Screens.open(settings);
        // The account row's summary carries the username that was typed at login.
        assertTrue(Screens.row(settingsScreen, "prefAccount").getSummary().toString().contains("reader@example.org"));
        // tapRow clicks the logout row through the list and lets the app run for 50 ms.
        Screens.tapRow(settingsScreen, "prefLogout");
        assertTrue(AppHost.runUntil(settingsScreen::isFinishing, 15000));
        // Logging out finishes settings with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(settingsScreen).getResultCode());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(newsstand);

        header = Screens.trayHeader(newsstand);
        assertEquals(View.VISIBLE, header.findViewById(R.id.container_not_logged_user).getVisibility());
        assertEquals(View.GONE, header.findViewById(R.id.container_hello_user).getVisibility());
        // The user manager itself is logged out, not only the header.
        assertFalse(VPApplication.getInstance().getUserManager().isUserLoggedIn());
    }

    /** Rule: the action a tray row names is the newsstand method of that name, called with the row's typed arguments. */
    @Test
    public void aConfiguredActionReachesItsMethodWithTypedArguments() throws Exception {
        // Each part calls a configured action and checks what it started or showed.
        Activity newsstand = Screens.launchNewsstand();

        // Three @string arguments: the feed address, its request headers and the title.
        Screens.tapTray(newsstand, "News");
        // The cast holds only if the News row put the feed fragment in main_fragment.
        VPRssFragment news = (VPRssFragment) shown(newsstand);
        RecyclerView feed = news.getView().findViewById(R.id.rss_recycler_view);
        // The feed is fetched from the configured address, so the test waits up to 10 s for the
        // adapter to hold at least one item.
        assertTrue("the feed of the configured address is listed",
                AppHost.runUntil(() -> feed.getAdapter() != null && feed.getAdapter().getItemCount() > 0, 10000));
        // The title argument reaches the action bar.
        assertEquals("News", ((AppCompatActivity) newsstand).getSupportActionBar().getTitle());

        // An @int argument arrives as an Integer, and the summary gets the issue id as the long it reads.
        Pair<Class<?>, Object> issue = new VPConfigurationElement("@int/1001").getTypeValuePair();
        // VPConfigurationElement parses a typed configuration value into a (class, value) pair;
        // these pairs supply both the arguments and the parameter types.
        Pair<Class<?>, Object> app = new VPConfigurationElement("@string/pressdemo").getTypeValuePair();
        // Brings the newsstand to the front, as tapTray does before each tap.
        AppHost.inFront(newsstand);
        // reflectAction finds the newsstand method by name and parameter classes and calls it with
        // the values; showSummary receives the Integer and the string.
        VPUtilities.reflectAction(newsstand, "showSummary", new Object[]{issue.second, app.second}, new Class<?>[]{issue.first, app.first});
        Intent summary = Screens.lastStarted();
        assertEquals(SummaryActivity.class.getName(), summary.getComponent().getClassName());
        // The id is read back as a long; the default -1 would show a missing extra.
        assertEquals(1001L, summary.getLongExtra(SummaryActivity.EXTRA_ISSUE_ID, -1));
        assertEquals("pressdemo", summary.getStringExtra(SummaryActivity.EXTRA_APP_ID));

        // A name no method has, or arguments of other types, leave the screen as it is.
        VPUtilities.reflectAction(newsstand, "actionNowhere", new Object[0], new Class<?>[0]);
        // actionWebView is called with one Integer, types that do not fit its configured
        // arguments.
        VPUtilities.reflectAction(newsstand, "actionWebView", new Object[]{1001}, new Class<?>[]{Integer.class});
        // The queue was drained after showSummary, so null means neither call started an activity.
        assertNull(Screens.lastStarted());
        assertTrue(shown(newsstand) instanceof VPRssFragment);
    }

    /**
     * The fragment currently in main_fragment, or null when there is none.
     */
    private static Fragment shown(Activity newsstand) {
        return ((AppCompatActivity) newsstand).getSupportFragmentManager().findFragmentById(R.id.main_fragment);
    }

    /**
     * The tray marks a section by the selected state of its row's container view.
     */
    private static boolean trayRowSelected(Activity newsstand, String label) {
        return Screens.trayRow(newsstand, label).findViewById(R.id.container_drawer_item).isSelected();
    }

    /**
     * Opens every web page from the tray, and the site from the menu, and checks the URL loaded,
     * the title, the viewport setting, the user agent and that the URL answers.
     */
    @Test
    public void eachPageOpensInTheWebScreen() throws Exception {
        Activity newsstand = Screens.launchNewsstand();
        // Columns: tray label (null means the page opened from the newsstand menu), URL loaded,
        // action bar title, and whether a wide viewport is used.
        Object[][] pages = {
                {"FAQ", "http://localhost:8089/faq.html", "FAQ", false},
                {"Terms of use", "http://localhost:8089/terms.html", "Terms of use", true},
                {"Privacy", "http://localhost:8089/privacy.html", "Privacy policy", false},
                {"Our website", "http://localhost:8089/about.html", "Lakeside Press", true},
                {null, "http://localhost:8089/about.html", null, true},
        };
        for (Object[] page : pages) {
            if (page[0] != null) {
                Screens.tapTray(newsstand, (String) page[0]);
            } else {
                // The customer site is in the newsstand's menu.
                assertTrue(shadowOf(newsstand).clickMenuItem(R.id.action_website));
            }
            // The web activity is started for real from the intent the tap or menu item started.
            Activity screen = Screens.open(Screens.lastStarted());
            WebView web = screen.findViewById(R.id.webview);
            // The shadow records the last URL the WebView was asked to load.
            assertEquals(page[1], shadowOf(web).getLastLoadedUrl());
            assertEquals(page[2], ((AppCompatActivity) screen).getSupportActionBar().getTitle());
            // Pages sized for a desktop fit the screen; none of them asks for the desktop browser's identity.
            assertEquals(page[3], web.getSettings().getUseWideViewPort());
            // Compared with the desktop string, not checked against any fixed value.
            assertNotEquals(DESKTOP_AGENT, web.getSettings().getUserAgentString());
            // status makes a real HTTP request, so this check needs the local server to answer
            // with 200.
            assertEquals(page[1] + " is served", 200, status((String) page[1]));
        }
    }

    /**
     * Exercises the web screen's menu items and its link handling on the FAQ page.
     */
    @Test
    public void theWebScreenReloadsGoesBackAndHandsMailLinksOn() throws Exception {
        Activity newsstand = Screens.launchNewsstand();
        Screens.tapTray(newsstand, "FAQ");
        Activity screen = Screens.open(Screens.lastStarted());
        WebView web = screen.findViewById(R.id.webview);
        // The shadow counts reloads and back calls and lets the test set whether back is possible.
        ShadowWebView page = shadowOf(web);

        // The reload item must be handled and reload exactly once.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.action_website_reload));
        assertEquals(1, page.getReloadInvocations());

        // A link is followed in the same screen, and back returns once there is somewhere to go.
        assertFalse(page.getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost:8089/terms.html"));
        // The client returned false yet the URL was still loaded, so the screen loads followed
        // links itself.
        assertEquals("http://localhost:8089/terms.html", page.getLastLoadedUrl());
        // canGoBack is set and the page-load callbacks run, so the screen learns of a finished
        // load that can go back before the back item is clicked.
        page.setCanGoBack(true);
        page.performSuccessfulPageLoadClientCallbacks();
        assertTrue(shadowOf(screen).clickMenuItem(R.id.action_website_prev));
        // The back item calls goBack exactly once.
        assertEquals(1, page.getGoBackInvocations());

        // A mail link goes to the mail app.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(web, "mailto:support@example.org"));
        // The mail link was overridden and handed to another app as a SENDTO intent with the link
        // as its data.
        Intent mail = Screens.lastStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@example.org", mail.getDataString());

        // The up button finishes the web screen.
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        assertTrue(screen.isFinishing());
    }

    /**
     * Returns the HTTP status code of a GET on the URL; the finally disconnects even when
     * getResponseCode throws.
     */
    private static int status(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Checks the settings rows shown while logged out and the screen, mail or market link each row
     * starts.
     */
    @Test
    public void eachRowDoesItsJob() throws Exception {
        // Each call launches the newsstand afresh and opens settings from its tray.
        Activity settings = openSettings();
        assertEquals("Version 4.0.3", Screens.row(settings, "prefAppVersion").getTitle().toString());
        assertEquals("Log in", Screens.row(settings, "prefAccount").getTitle().toString());
        // row returns null when no row in the list has that key.
        assertNull("no logout row while logged out", Screens.row(settings, "prefLogout"));

        // Rows that start an app screen: key, activity class name, and the expected "url" extra or
        // null.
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
        // The started intent carries the mail in EXTRA_INTENT, as a chooser intent does; the mail
        // itself is read from there.
        Intent mail = Screens.lastStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        // Exactly one recipient is expected.
        assertArrayEquals(new String[]{"support@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        Screens.tapRow(settings, "prefRate");
        // Rating opens the store page for this app's own package name.
        assertEquals("market://details?id=" + settings.getPackageName(), Screens.lastStarted().getDataString());

        // The credits screen is started directly, since the loop above only checked that its row
        // starts it.
        Activity credits = Screens.open(new Intent(settings, VPCreditsActivity.class));
        Screens.text(credits.getWindow().getDecorView(), "Version 4.0.3");
    }

    /**
     * Five taps on the version row open the test-catalog dialog; a wrong password is refused, the
     * right one adds the test issue, and logging out removes it.
     */
    @Test
    public void versionTappedFiveTimesLogsIntoTheTestCatalogAndOut() throws Exception {
        Activity settings = openSettings();
        ICatalogNew catalog = VPApplication.getInstance().getCatalogManager().getCatalog();
        // Logged out, the test issue is absent.
        assertNull(catalog.getIssueForId("pressdemo", TEST_ISSUE));

        TestCatalogDialog dialog = tapVersionFiveTimes(settings);
        // The logout button is hidden while logged out of the test catalog.
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_test_catalog_logout).getVisibility());
        // A wrong password is refused and the dialog stays for another try.
        login(dialog, "pressdemo", "wrong");
        // ProgressDialog extends AlertDialog, so the second check excludes the wait dialog and
        // waits for the refusal itself.
        assertTrue("the refusal is shown", AppHost.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog), 10000));
        // The refusal leaves the login dialog showing for another try.
        assertTrue(dialog.isShowing());
        // The catalog is fetched from the manager again rather than reusing the earlier reference.
        assertNull(VPApplication.getInstance().getCatalogManager().getCatalog().getIssueForId("pressdemo", TEST_ISSUE));

        login(dialog, "pressdemo", "preview");
        assertTrue(AppHost.runUntil(() -> !dialog.isShowing(), 15000));
        // After the right password the test issue is in the catalog with its issue code.
        assertEquals("TP24TS", VPApplication.getInstance().getCatalogManager().getCatalog().getIssueForId("pressdemo", TEST_ISSUE).getIssueCode());

        // Opened again, it shows the stored login and offers only to log out.
        TestCatalogDialog again = tapVersionFiveTimes(settings);
        // The stored app id is shown in a disabled field, so only logging out is possible.
        assertEquals("pressdemo", ((EditText) again.findViewById(R.id.dialog_test_catalog_app_id)).getText().toString());
        assertFalse(again.findViewById(R.id.dialog_test_catalog_app_id).isEnabled());
        assertEquals(View.GONE, again.findViewById(R.id.dialog_test_catalog_ok).getVisibility());
        again.findViewById(R.id.dialog_test_catalog_logout).performClick();
        assertTrue(AppHost.runUntil(() -> !again.isShowing(), 15000));
        // After logout the test issue is gone again.
        assertNull(VPApplication.getInstance().getCatalogManager().getCatalog().getIssueForId("pressdemo", TEST_ISSUE));
    }

    /**
     * Launches the newsstand, taps Settings in the tray and starts the settings screen from the
     * intent that tap started.
     */
    private static Activity openSettings() throws Exception {
        Activity newsstand = Screens.launchNewsstand();
        Screens.tapTray(newsstand, "Settings");
        return Screens.open(Screens.lastStarted());
    }

    /**
     * Taps the version row five times and returns the dialog opened by the fifth; the latest
     * dialog is compared by identity, so a dialog opened by any of the first four taps fails the
     * test.
     */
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

    /**
     * Fills in both fields and presses OK without waiting; callers wait for the outcome.
     */
    private static void login(Dialog dialog, String appId, String password) {
        ((EditText) dialog.findViewById(R.id.dialog_test_catalog_app_id)).setText(appId);
        ((EditText) dialog.findViewById(R.id.dialog_test_catalog_password)).setText(password);
        dialog.findViewById(R.id.dialog_test_catalog_ok).performClick();
    }

    /**
     * Picking Italian in the language screen is stored when that screen pauses and narrows the
     * newsstand's covers after its next refresh.
     */
    @Test
    public void theChosenLanguageFiltersTheCatalog() throws Exception {
        Activity newsstand = Screens.launchNewsstand();
        // The covers shown with the default content language, in pager order.
        assertEquals(Arrays.asList("TP2402", "HW24P1", "HW2402", "TP2401", "HW2401"), Screens.covers(newsstand));

        Screens.tapTray(newsstand, "Language");
        // Pauses the newsstand as the system would under the language screen; it is resumed after
        // the choice is stored.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(newsstand);
        Activity languages = Screens.open(Screens.lastStarted());
        ListView list = languages.findViewById(R.id.languages_list);
        // The list offers exactly English and Italian, in that order.
        assertEquals(2, list.getCount());
        assertEquals(VPUserPreference.VPLanguage.ENGLISH, list.getItemAtPosition(0));
        assertEquals(VPUserPreference.VPLanguage.ITALIAN, list.getItemAtPosition(1));

        // Position 1 is Italian; the click finishes the screen at once with RESULT_OK.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        assertTrue(languages.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(languages).getResultCode());
        // The system pauses the screen that finishes; that is when the choice is kept.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(languages);
        // The choice is read back from the content-language preference after the pause.
        assertEquals(VPUserPreference.VPLanguage.ITALIAN, VPUserPreference.getContentsLanguage(newsstand));
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(newsstand);

        // The newsstand shows the Italian issue after its next refresh.
        assertTrue(shadowOf(newsstand).clickMenuItem(R.id.action_refresh_newsstand));
        // The dialog shown by the refresh is kept so its closing, up to 15 s, marks the end of the
        // reload.
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(AppHost.runUntil(() -> !wait.isShowing(), 15000));
        // Only the Italian issue remains.
        assertEquals(Arrays.asList("HW24IT"), Screens.covers(newsstand));
    }
}
