package com.selsaria.viewerplus.newsstand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;

import com.selsaria.viewerplus.AppHost;
import com.selsaria.viewerplus.AppTest;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.FragmentKiosk;
import com.selsaria.viewerplus.application.newsstand.KioskMonoheadActivity;
import com.selsaria.viewerplus.application.newsstand.issue.IssueState;
import com.selsaria.viewerplus.application.newsstand.issue.view.IssueCardView;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogKey;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.graphic.VPHeaderAbsView;
import com.selsaria.viewerplus.ui.carousel.VPCarousel;
import com.selsaria.viewerplus.ui.search.KioskSearchActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 3 and 4: the kiosk home (carousel, category grid, carousel tap to one magazine's newsstand) and its search. */
public class KioskTest extends AppTest {

    @Test
    public void carouselAndCategoryGridAndACarouselTapOpensTheMagazinesNewsstand() throws Exception {
        Activity kiosk = launchKiosk();
        VPCarousel carousel = kiosk.findViewById(R.id.carousel);
        View centre = carousel.findViewWithTag(carousel.getCurrentItem());
        Screens.text(kiosk.findViewById(R.id.kiosk_grid), "Harbor Weekly 2/2024");

        AppCompatSpinner categories = kiosk.findViewById(R.id.category_spinner);
        assertEquals(Arrays.asList("All", "Magazines", "Specials"), labels(categories));
        assertEquals(Arrays.asList("TP2402", "HW2402"), grid(kiosk));
        categories.setSelection(2);
        AppHost.runUntil(() -> false, 150);
        assertEquals(Arrays.asList("HW24P1", "TP2401"), grid(kiosk));

        centre.performClick();
        Intent monohead = Screens.lastStarted();
        assertEquals(KioskMonoheadActivity.class.getName(), monohead.getComponent().getClassName());
        assertEquals("harbor", monohead.getStringExtra("magazineId"));
        assertEquals(Arrays.asList("harbor"), Arrays.asList(((ICatalogKey) monohead.getSerializableExtra("key")).getMagazineIds()));

        Activity magazine = Screens.open(monohead);
        assertEquals("Harbor Weekly", ((AppCompatActivity) magazine).getSupportActionBar().getTitle());
        assertNull("no tray", magazine.findViewById(R.id.drawer));
        assertEquals(Arrays.asList("HW24P1", "HW2402", "HW2401"), Screens.covers(magazine));
    }

    @Test
    public void searchFiltersIssuesByMagazineNameAndActsOnAResult() throws Exception {
        Activity kiosk = launchKiosk();
        Menu menu = shadowOf(kiosk).getOptionsMenu();
        assertTrue(menu.performIdentifierAction(menuItem(menu, "Search"), 0));
        Intent started = Screens.lastStarted();
        assertEquals(KioskSearchActivity.class.getName(), started.getComponent().getClassName());
        Activity search = Screens.open(started);
        SearchView box = findSearchView(search.findViewById(R.id.material_toolbar));
        RecyclerView results = search.findViewById(R.id.kiosk_recycler_view_search_result);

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
        IssueCardView card = card(results, "TP2401");
        assertEquals(IssueState.FREE, card.getCurrentState());
        card.findViewById(R.id.download_button).performClick();
        assertTrue(AppHost.runUntil(() -> card.getCurrentState() == IssueState.DOWNLOADED, 30000));
        assertEquals(View.VISIBLE, card.findViewById(R.id.read_button).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.download_button).getVisibility());
    }

    /** The app as built with the kiosk as its home: the manifest's newsstand-fragment entry names FragmentKiosk. */
    private static Activity launchKiosk() throws Exception {
        PackageInfo app = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        app.applicationInfo.metaData.putString("it.viewerplus.metadata.NEWSSTAND_FRAGMENT_CLASS", FragmentKiosk.class.getName());
        Activity kiosk = Screens.launchNewsstand();
        assertTrue(((AppCompatActivity) kiosk).getSupportFragmentManager().findFragmentById(R.id.main_fragment) instanceof FragmentKiosk);
        return kiosk;
    }

    private static List<String> labels(AppCompatSpinner spinner) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            labels.add(spinner.getAdapter().getItem(i).toString());
        }
        return labels;
    }

    private static List<String> grid(Activity kiosk) {
        ListAdapter issues = ((VPHeaderAbsView) kiosk.findViewById(R.id.kiosk_grid)).getAdapter();
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < issues.getCount(); i++) {
            codes.add(((ICatalogItem) issues.getItem(i)).getIssueCode());
        }
        return codes;
    }

    private static int menuItem(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i).getItemId();
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private static SearchView findSearchView(View view) {
        if (view instanceof SearchView) {
            return (SearchView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                SearchView found = findSearchView(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static List<String> found(RecyclerView results) {
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < results.getChildCount(); i++) {
            codes.add(((IssueCardView) results.getChildAt(i).findViewById(R.id.issue_card_view)).getItem().getIssueCode());
        }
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
}
