/*
 * Robolectric tests that drive the newsstand screens through the Screens and AppHost helpers and
 * check what they show: cover codes, spinner labels, grid items, search results and issue buttons.
 * Waits pump the app with AppHost.runUntil, either until a condition holds within a time limit or,
 * with an always-false condition, for a fixed number of milliseconds. The kiosk tests rewrite the
 * manifest metadata before launching so the same activity hosts FragmentKiosk. The button test
 * routes AsyncTask work through an executor it controls, so the DOWNLOADING state can be seen
 * before the worker runs. Released tasks run on mWorkers, which is shut down after each test.
 */
package com.selsaria.viewerplus.newsstand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selsaria.viewerplus.AppHost;
import com.selsaria.viewerplus.AppTest;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.FragmentKiosk;
import com.selsaria.viewerplus.application.newsstand.KioskMonoheadActivity;
import com.selsaria.viewerplus.application.newsstand.issue.IssueState;
import com.selsaria.viewerplus.application.newsstand.issue.MainIssueView;
import com.selsaria.viewerplus.application.newsstand.issue.view.IssueCardView;
import com.selsaria.viewerplus.application.newsstand.smartphone.SmartphoneCoverViewPager;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogKey;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.graphic.VPHeaderAbsView;
import com.selsaria.viewerplus.ui.carousel.VPCarousel;
import com.selsaria.viewerplus.ui.search.KioskSearchActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The newsstand screens: the panel newsstand, the kiosk home, the kiosk search, and the rule that the selected issue's
 * buttons follow its state. One class: each test class runs in a JVM of its own.
 */
public class NewsstandTest extends AppTest {

    /**
     * The order here sets the order of names in the buttons() string, so the expected strings in
     * buttonsFollowTheIssueState depend on it.
     */
    private static final int[] BUTTONS = {R.id.preview_button, R.id.purchase_button, R.id.subscribe_button,
            R.id.download_button, R.id.read_button, R.id.interrupt_button, R.id.delete_button, R.id.summary_button};

    /**
     * A cached pool starts every released task at once, so held downloads need not wait for one
     * another.
     */
    private final ExecutorService mWorkers = Executors.newCachedThreadPool();
    /**
     * mHeld and mHolding are only read and written inside synchronized (mHeld). A task submitted
     * while release runs therefore either joins the list before it is flushed or goes straight to
     * the workers, and none is left behind.
     */
    private final List<Runnable> mHeld = new ArrayList<>();
    private boolean mHolding;

    /**
     * shutdown stops new submissions but lets tasks already running finish.
     */
    @After
    public void stopWorkers() {
        mWorkers.shutdown();
    }

    @Test
    public void showsTheCatalogByPanelRefreshesAndChangesEdition() throws Exception {
        Activity newsstand = Screens.launchNewsstand();
        // The spinner positions used by choosePanel follow this list: 0 all issues, 1 Harbor, 2
        // Trails, 3 apps.
        assertEquals(Arrays.asList("All issues", "Harbor Weekly", "Trails & Peaks", "Our apps"),
                labels(newsstand.findViewById(R.id.category_spinner)));
        assertEquals(Arrays.asList("TP2402", "HW24P1", "HW2402", "TP2401", "HW2401"), Screens.covers(newsstand));
        MainIssueView selected = Screens.cover(newsstand, "TP2402");
        Screens.text(selected, "Trails & Peaks February");
        assertEquals(View.VISIBLE, selected.findViewById(R.id.purchase_button).getVisibility());

        choosePanel(newsstand, 1);
        assertEquals("the Harbor panel keeps to the saved edition", Arrays.asList("HW2402", "HW2401"), Screens.covers(newsstand));
        choosePanel(newsstand, 2);
        assertEquals(Arrays.asList("TP2402", "TP2401"), Screens.covers(newsstand));

        // The apps panel lists the publisher's apps; a tap opens the store page.
        choosePanel(newsstand, 3);
        SmartphoneCoverViewPager pager = newsstand.findViewById(R.id.smartphone_cover_view);
        Screens.text(pager, "Tide Watch");
        Screens.text(pager, "Trail Map");
        pager.findViewById(R.id.cover_1).performClick();
        assertEquals("market://details?id=org.example.tidewatch", Screens.lastStarted().getDataString());

        // Refresh fetches the catalog behind a wait dialog and lays the panels out anew.
        PagerAdapter before = pager.getAdapter();
        assertTrue(shadowOf(newsstand).clickMenuItem(R.id.action_refresh_newsstand));
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        // runUntil returns false if the dialog is still up after 15000 ms, which fails the test.
        assertTrue(AppHost.runUntil(() -> !wait.isShowing(), 15000));
        assertNotSame(before, pager.getAdapter());
        assertEquals(Arrays.asList("TP2402", "HW24P1", "HW2402", "TP2401", "HW2401"), Screens.covers(newsstand));

        // Change edition lists the main magazine's editions; the choice filters the edition panel and is kept.
        assertTrue(shadowOf(newsstand).clickMenuItem(R.id.action_change_edition));
        AlertDialog editions = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = editions.getListView();
        assertEquals("Standard", list.getItemAtPosition(0).toString());
        assertEquals("Pocket", list.getItemAtPosition(1).toString());
        assertTrue(list.isItemChecked(0));
        // Position 1 is "Pocket". The choice only applies once the positive button is clicked.
        list.performItemClick(null, 1, list.getItemIdAtPosition(1));
        editions.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // An always-false condition just runs the app for 100 ms so the new edition reaches the
        // action bar and the catalog. The result is ignored.
        AppHost.runUntil(() -> false, 100);
        assertEquals("Pocket", ((AppCompatActivity) newsstand).getSupportActionBar().getSubtitle());
        assertEquals("harbor-pocket", VPApplication.getInstance().getCatalogManager().getCatalog().getSavedEditionForMagazine("harbor"));
        // With "harbor-pocket" saved, the Harbor panel drops HW2402 and HW2401 and keeps only
        // HW24P1, while the all-issues panel still lists all five.
        choosePanel(newsstand, 1);
        assertEquals(Arrays.asList("HW24P1"), Screens.covers(newsstand));
        choosePanel(newsstand, 0);
        assertEquals(Arrays.asList("TP2402", "HW24P1", "HW2402", "TP2401", "HW2401"), Screens.covers(newsstand));
    }

    /**
     * Selects the panel, then lets the app run for a fixed 150 ms to lay it out. No condition is
     * checked, so callers assert on the covers afterwards.
     */
    private static void choosePanel(Activity newsstand, int position) throws Exception {
        ((AppCompatSpinner) newsstand.findViewById(R.id.category_spinner)).setSelection(position);
        AppHost.runUntil(() -> false, 150);
    }

    @Test
    public void carouselAndCategoryGridAndACarouselTapOpensTheMagazinesNewsstand() throws Exception {
        Activity kiosk = launchKiosk();
        VPCarousel carousel = kiosk.findViewById(R.id.carousel);
        // The centre view is looked up by its tag, the current item's index. It is captured before
        // the category change and clicked later.
        View centre = carousel.findViewWithTag(carousel.getCurrentItem());
        Screens.text(kiosk.findViewById(R.id.kiosk_grid), "Harbor Weekly 2/2024");

        AppCompatSpinner categories = kiosk.findViewById(R.id.category_spinner);
        assertEquals(Arrays.asList("All", "Magazines", "Specials"), labels(categories));
        assertEquals(Arrays.asList("TP2402", "HW2402"), grid(kiosk));
        // Index 2 is "Specials" in the labels asserted above.
        categories.setSelection(2);
        AppHost.runUntil(() -> false, 150);
        assertEquals(Arrays.asList("HW24P1", "TP2401"), grid(kiosk));

        centre.performClick();
        Intent monohead = Screens.lastStarted();
        assertEquals(KioskMonoheadActivity.class.getName(), monohead.getComponent().getClassName());
        assertEquals("harbor", monohead.getStringExtra("magazineId"));
        // The key extra is serialized and carries exactly one magazine id, the same as the
        // magazineId string.
        assertEquals(Arrays.asList("harbor"), Arrays.asList(((ICatalogKey) monohead.getSerializableExtra("key")).getMagazineIds()));

        Activity magazine = Screens.open(monohead);
        assertEquals("Harbor Weekly", ((AppCompatActivity) magazine).getSupportActionBar().getTitle());
        assertNull("no tray", magazine.findViewById(R.id.drawer));
        assertEquals(Arrays.asList("HW24P1", "HW2402", "HW2401"), Screens.covers(magazine));
        // The magazine's newsstand has the apps panel too, with its apps.
        choosePanel(magazine, 3);
        Screens.text(magazine.findViewById(R.id.smartphone_cover_view), "Tide Watch");
    }

    @Test
    public void searchFiltersIssuesByMagazineNameAndActsOnAResult() throws Exception {
        Activity kiosk = launchKiosk();
        Menu menu = shadowOf(kiosk).getOptionsMenu();
        // The item is found by its title because the test does not use its id.
        // performIdentifierAction returns true only if something handled it.
        assertTrue(menu.performIdentifierAction(menuItem(menu, "Search"), 0));
        Intent started = Screens.lastStarted();
        assertEquals(KioskSearchActivity.class.getName(), started.getComponent().getClassName());
        Activity search = Screens.open(started);
        // AppHost.find looks inside the toolbar for the SearchView.
        SearchView box = AppHost.find(search.findViewById(R.id.material_toolbar), SearchView.class);
        RecyclerView results = search.findViewById(R.id.kiosk_recycler_view_search_result);

        // With submit false the results must update as the text changes. The upper-case query
        // matching "Trails & Peaks" is what the expected list checks.
        box.setQuery("TRAIL", false);
        AppHost.runUntil(() -> false, 150);
        assertEquals(Arrays.asList("TP2402", "TP2401"), found(results));
        assertEquals(View.GONE, search.findViewById(R.id.search_alert_txt).getVisibility());

        box.setQuery("atlas", false);
        AppHost.runUntil(() -> false, 100);
        assertEquals(0, results.getAdapter().getItemCount());
        Screens.text(search.getWindow().getDecorView(), "No results found");

        // A result card carries every action: the free issue downloads from here.
        box.setQuery("trails", false);
        AppHost.runUntil(() -> false, 150);
        // The card is picked by issue code, so the test does not depend on the order of results.
        IssueCardView card = card(results, "TP2401");
        assertEquals(IssueState.FREE, card.getCurrentState());
        card.findViewById(R.id.download_button).performClick();
        // The longer limit covers a whole download served through the app's server.
        assertTrue(AppHost.runUntil(() -> card.getCurrentState() == IssueState.DOWNLOADED, 30000));
        assertEquals(View.VISIBLE, card.findViewById(R.id.read_button).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.download_button).getVisibility());
    }

    /** The app as built with the kiosk as its home: the manifest's newsstand-fragment entry names FragmentKiosk. */
    private static Activity launchKiosk() throws Exception {
        // Robolectric's package manager serves this same PackageInfo, so editing its metaData
        // changes what the app reads. It has to happen before launchNewsstand.
        PackageInfo app = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        app.applicationInfo.metaData.putString("it.viewerplus.metadata.NEWSSTAND_FRAGMENT_CLASS", FragmentKiosk.class.getName());
        Activity kiosk = Screens.launchNewsstand();
        // Confirms the metadata took effect and the kiosk fragment fills main_fragment.
        assertTrue(((AppCompatActivity) kiosk).getSupportFragmentManager().findFragmentById(R.id.main_fragment) instanceof FragmentKiosk);
        return kiosk;
    }

    private static List<String> labels(AppCompatSpinner spinner) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            // Labels are the toString of each adapter item, so they match what the spinner shows.
            labels.add(spinner.getAdapter().getItem(i).toString());
        }
        return labels;
    }

    private static List<String> grid(Activity kiosk) {
        // Reads the adapter rather than the views, so items scrolled off screen are counted too.
        ListAdapter issues = ((VPHeaderAbsView) kiosk.findViewById(R.id.kiosk_grid)).getAdapter();
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < issues.getCount(); i++) {
            codes.add(((ICatalogItem) issues.getItem(i)).getIssueCode());
        }
        return codes;
    }

    private static int menuItem(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            // getTitle returns a CharSequence, so contentEquals compares text without needing a
            // String. A missing title fails the test with its name.
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i).getItemId();
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private static List<String> found(RecyclerView results) {
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < results.getChildCount(); i++) {
            codes.add(((IssueCardView) results.getChildAt(i).findViewById(R.id.issue_card_view)).getItem().getIssueCode());
        }
        // Only attached child views are read. This check fails the test if the adapter holds more
        // results than are on screen, since the list would otherwise be incomplete.
        assertEquals("every result is on screen", results.getAdapter().getItemCount(), codes.size());
        return codes;
    }

    private static IssueCardView card(RecyclerView results, String code) {
        for (int i = 0; i < results.getChildCount(); i++) {
            IssueCardView card = results.getChildAt(i).findViewById(R.id.issue_card_view);
            if (card.getItem().getIssueCode().equals(code)) {
                return card;
            }
        }
        throw new AssertionError("no result " + code);
    }

    @Test
    public void buttonsFollowTheIssueState() throws Exception {
        Activity newsstand = Screens.launchNewsstand();
        // Panel 1 is Harbor, which holds both HW2401 and HW2402.
        choosePanel(newsstand, 1);

        MainIssueView free = Screens.cover(newsstand, "HW2401");
        assertEquals(IssueState.FREE, free.getCurrentState());
        assertEquals("download=Download summary", buttons(free));

        // The paid issue has preview pages; the billing stand-in sells nothing, so it stays for sale.
        MainIssueView paid = Screens.cover(newsstand, "HW2402");
        assertEquals(IssueState.NOT_PURCHASED, paid.getCurrentState());
        assertEquals("preview purchase=Buy subscribe=Subscribe summary", buttons(paid));

        // While the download waits for its worker the issue is downloading: reading and deleting wait, cancelling is offered.
        holdBackgroundWork();
        free.findViewById(R.id.download_button).performClick();
        assertTrue(AppHost.runUntil(() -> free.getCurrentState() == IssueState.DOWNLOADING, 5000));
        assertEquals("read=Downloading(off) interrupt=Cancel delete(off) summary", buttons(free));

        releaseBackgroundWork();
        assertTrue(AppHost.runUntil(() -> free.getCurrentState() == IssueState.DOWNLOADED, 20000));
        assertEquals("read=Read delete summary", buttons(free));
    }

    /** Background tasks wait until released, so the screen can be seen while a download is under way. */
    private void holdBackgroundWork() {
        mHolding = true;
        // The lambda becomes the executor that Robolectric's paused AsyncTask uses.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            synchronized (mHeld) {
                if (mHolding) {
                    mHeld.add(task);
                } else {
                    mWorkers.execute(task);
                }
            }
        });
    }

    private void releaseBackgroundWork() {
        synchronized (mHeld) {
            mHolding = false;
            for (Runnable task : mHeld) {
                mWorkers.execute(task);
            }
            mHeld.clear();
        }
    }

    /** The buttons shown, by name, with their text and "(off)" when they can't be tapped. */
    private static String buttons(MainIssueView view) {
        StringBuilder shown = new StringBuilder();
        for (int id : BUTTONS) {
            View button = view.findViewById(id);
            if (button.getVisibility() != View.VISIBLE) {
                continue;
            }
            // "download_button" becomes "download".
            String name = view.getResources().getResourceEntryName(id).replace("_button", "");
            // A button that is not a TextView has no text, so only its name and any "(off)" are
            // shown.
            CharSequence text = button instanceof TextView ? ((TextView) button).getText() : "";
            shown.append(shown.length() > 0 ? " " : "").append(name)
                    .append(text.length() > 0 && !(id == R.id.delete_button || id == R.id.summary_button || id == R.id.preview_button) ? "=" + text : "")
                    .append(button.isEnabled() ? "" : "(off)");
        }
        return shown.toString();
    }
}
