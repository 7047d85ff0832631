package com.selsaria.viewerplus.newsstand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import com.selsaria.viewerplus.AppHost;
import com.selsaria.viewerplus.AppTest;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.FragmentNewsstandPanels;
import com.selsaria.viewerplus.application.newsstand.archive.FragmentArchive;
import com.selsaria.viewerplus.application.newsstand.saveditem.fragments.FragmentSavedBookmarks;
import com.selsaria.viewerplus.application.newsstand.saveditem.fragments.FragmentSavedHighLights;
import com.selsaria.viewerplus.application.newsstand.saveditem.fragments.FragmentSavedNotes;
import com.selsaria.viewerplus.application.settings.VPPreferenceActivity;
import com.selsaria.viewerplus.application.settings.language.VPLanguageSelectionActivity;
import com.selsaria.viewerplus.application.settings.user.VPLoginActivityNew;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.VPWebViewActivity;
import com.selsaria.viewerplus.core.configuration.VPConfigurationElement;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.selsaria.viewerplus.hearstcommons.VPHearstFragmentSavedBinders;
import com.selsaria.viewerplus.hearstcommons.settings.VPHearstSubscriptionsActivity;
import com.selsaria.viewerplus.ui.rss.VPRssFragment;
import com.selsaria.viewerplus.ui.summary.SummaryActivity;

import org.junit.Test;

/** Job 5: the tray opens every section its configuration names, and its login header follows the login state. */
public class TrayTest extends AppTest {

    @Test
    public void opensEverySectionTheTrayConfigurationNames() throws Exception {
        Activity newsstand = Screens.launchNewsstand();
        assertEquals(java.util.Arrays.asList(null, "Home", "Archive", "Binder", "Bookmarks", "Notes", "Highlights",
                null, "News", "Our website", null, "Login", "Subscriptions", "Language", "Settings",
                null, "FAQ", "Terms of use", "Privacy"), Screens.trayLabels(newsstand));

        Object[][] sections = {
                {"Archive", FragmentArchive.class}, {"Binder", VPHearstFragmentSavedBinders.class},
                {"Bookmarks", FragmentSavedBookmarks.class}, {"Notes", FragmentSavedNotes.class},
                {"Highlights", FragmentSavedHighLights.class}, {"News", VPRssFragment.class},
        };
        DrawerLayout drawer = newsstand.findViewById(R.id.drawer_layout);
        for (Object[] section : sections) {
            drawer.openDrawer(GravityCompat.START);
            Screens.tapTray(newsstand, (String) section[0]);
            assertEquals(section[1], shown(newsstand).getClass());
            assertTrue(section[0] + " is marked in the tray", trayRowSelected(newsstand, (String) section[0]));
            AppHost.runUntil(() -> !drawer.isDrawerOpen(GravityCompat.START), 2000);
            assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        }
        // Back returns to the section before, and the tray marks it again.
        newsstand.onBackPressed();
        AppHost.runUntil(() -> shown(newsstand) instanceof FragmentSavedHighLights, 2000);
        assertTrue(trayRowSelected(newsstand, "Highlights"));
        Screens.tapTray(newsstand, "Home");
        assertEquals(FragmentNewsstandPanels.class, shown(newsstand).getClass());
        assertTrue(trayRowSelected(newsstand, "Home"));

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
            Intent started = Screens.lastStarted();
            assertEquals(screen[0] + " opens", ((Class<?>) screen[1]).getName(), started.getComponent().getClassName());
            assertEquals(screen[2], started.getStringExtra("url"));
        }
    }

    @Test
    public void loginHeaderFollowsTheLoginState() throws Exception {
        Activity newsstand = Screens.launchNewsstand();
        View header = Screens.trayHeader(newsstand);
        assertEquals(View.VISIBLE, header.findViewById(R.id.container_not_logged_user).getVisibility());
        assertEquals(View.GONE, header.findViewById(R.id.container_hello_user).getVisibility());

        // Logged out, the header opens the login screen; the newsstand waits behind it.
        header.performClick();
        Intent login = Screens.lastStarted();
        assertEquals(VPLoginActivityNew.class.getName(), login.getComponent().getClassName());
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(newsstand);
        Activity loginScreen = Screens.open(login);
        ((EditText) loginScreen.findViewById(R.id.username_field)).setText("reader@example.org");
        ((EditText) loginScreen.findViewById(R.id.password_field)).setText("reader123");
        loginScreen.findViewById(R.id.login_button).performClick();
        assertTrue(AppHost.runUntil(loginScreen::isFinishing, 15000));
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(newsstand);

        header = Screens.trayHeader(newsstand);
        assertEquals(View.GONE, header.findViewById(R.id.container_not_logged_user).getVisibility());
        Screens.text(header, "Ada");

        // Logged in, it opens the settings, where the user logs out; back on the newsstand it asks to log in again.
        header.performClick();
        Intent settings = Screens.lastStarted();
        assertEquals(VPPreferenceActivity.class.getName(), settings.getComponent().getClassName());
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(newsstand);
        Activity settingsScreen = Screens.open(settings);
        assertTrue(Screens.row(settingsScreen, "prefAccount").getSummary().toString().contains("reader@example.org"));
        Screens.tapRow(settingsScreen, "prefLogout");
        assertTrue(AppHost.runUntil(settingsScreen::isFinishing, 15000));
        assertEquals(Activity.RESULT_OK, shadowOf(settingsScreen).getResultCode());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(newsstand);

        header = Screens.trayHeader(newsstand);
        assertEquals(View.VISIBLE, header.findViewById(R.id.container_not_logged_user).getVisibility());
        assertEquals(View.GONE, header.findViewById(R.id.container_hello_user).getVisibility());
        assertFalse(VPApplication.getInstance().getUserManager().isUserLoggedIn());
    }

    /** Issue 8 rule: the action a tray row names is the newsstand method of that name, called with the row's typed arguments. */
    @Test
    public void aConfiguredActionReachesItsMethodWithTypedArguments() throws Exception {
        Activity newsstand = Screens.launchNewsstand();

        // Three @string arguments: the feed address, its request headers and the title.
        Screens.tapTray(newsstand, "News");
        VPRssFragment news = (VPRssFragment) shown(newsstand);
        RecyclerView feed = news.getView().findViewById(R.id.rss_recycler_view);
        assertTrue("the feed of the configured address is listed",
                AppHost.runUntil(() -> feed.getAdapter() != null && feed.getAdapter().getItemCount() > 0, 10000));
        assertEquals("News", ((AppCompatActivity) newsstand).getSupportActionBar().getTitle());

        // An @int argument arrives as an Integer, and the summary gets the issue id as the long it reads.
        Pair<Class<?>, Object> issue = new VPConfigurationElement("@int/1001").getTypeValuePair();
        Pair<Class<?>, Object> app = new VPConfigurationElement("@string/pressdemo").getTypeValuePair();
        Screens.inFront(newsstand);
        VPUtilities.reflectAction(newsstand, "showSummary", new Object[]{issue.second, app.second}, new Class<?>[]{issue.first, app.first});
        Intent summary = Screens.lastStarted();
        assertEquals(SummaryActivity.class.getName(), summary.getComponent().getClassName());
        assertEquals(1001L, summary.getLongExtra(SummaryActivity.EXTRA_ISSUE_ID, -1));
        assertEquals("pressdemo", summary.getStringExtra(SummaryActivity.EXTRA_APP_ID));

        // A name no method has, or arguments of other types, leave the screen as it is.
        VPUtilities.reflectAction(newsstand, "actionNowhere", new Object[0], new Class<?>[0]);
        VPUtilities.reflectAction(newsstand, "actionWebView", new Object[]{1001}, new Class<?>[]{Integer.class});
        assertNull(Screens.lastStarted());
        assertTrue(shown(newsstand) instanceof VPRssFragment);
    }

    private static Fragment shown(Activity newsstand) {
        return ((AppCompatActivity) newsstand).getSupportFragmentManager().findFragmentById(R.id.main_fragment);
    }

    private static boolean trayRowSelected(Activity newsstand, String label) {
        return Screens.trayRow(newsstand, label).findViewById(R.id.container_drawer_item).isSelected();
    }
}
