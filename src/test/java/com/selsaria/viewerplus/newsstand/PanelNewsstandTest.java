package com.selsaria.viewerplus.newsstand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSpinner;
import android.view.View;
import android.widget.ListView;

import com.selsaria.viewerplus.AppHost;
import com.selsaria.viewerplus.AppTest;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.MainIssueView;
import com.selsaria.viewerplus.application.newsstand.smartphone.SmartphoneCoverViewPager;
import com.selsaria.viewerplus.core.VPApplication;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 2: the panel newsstand (phone): covers per panel, the selected issue with its buttons, refresh, change of edition. */
public class PanelNewsstandTest extends AppTest {

    @Test
    public void showsTheCatalogByPanelRefreshesAndChangesEdition() throws Exception {
        Activity newsstand = Screens.launchNewsstand();
        AppCompatSpinner panels = newsstand.findViewById(R.id.category_spinner);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < panels.getAdapter().getCount(); i++) {
            labels.add(panels.getAdapter().getItem(i).toString());
        }
        assertEquals(Arrays.asList("All issues", "Harbor Weekly", "Trails & Peaks", "Our apps"), labels);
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
        list.performItemClick(null, 1, list.getItemIdAtPosition(1));
        editions.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.runUntil(() -> false, 100);
        assertEquals("Pocket", ((AppCompatActivity) newsstand).getSupportActionBar().getSubtitle());
        assertEquals("harbor-pocket", VPApplication.getInstance().getCatalogManager().getCatalog().getSavedEditionForMagazine("harbor"));
        choosePanel(newsstand, 1);
        assertEquals(Arrays.asList("HW24P1"), Screens.covers(newsstand));
        choosePanel(newsstand, 0);
        assertEquals(Arrays.asList("TP2402", "HW24P1", "HW2402", "TP2401", "HW2401"), Screens.covers(newsstand));
    }

    static void choosePanel(Activity newsstand, int position) throws Exception {
        ((AppCompatSpinner) newsstand.findViewById(R.id.category_spinner)).setSelection(position);
        AppHost.runUntil(() -> false, 150);
    }
}
