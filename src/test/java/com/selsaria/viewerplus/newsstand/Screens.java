package com.selsaria.viewerplus.newsstand;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selsaria.viewerplus.AppHost;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.MainIssueView;
import com.selsaria.viewerplus.application.newsstand.panels.SmartphoneIssuePagerAdapter;
import com.selsaria.viewerplus.application.newsstand.smartphone.SmartphoneCoverViewPager;
import com.selsaria.widget.drawer.XRDrawer;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** What the newsstand tests share: the app started to its newsstand, views found by their text, tray rows tapped. */
public final class Screens {

    /**
     * The helpers are all static, so the class is never instantiated.
     */
    private Screens() {
    }

    /** Starts the app to its newsstand, lets it settle and forgets the screens started by then. */
    static Activity launchNewsstand() throws Exception {
        Activity newsstand = AppHost.launchApp();
        // The condition is never true, so this always runs the full 300 and lets startup work
        // finish before the test looks.
        AppHost.runUntil(() -> false, 300);
        // Screens started during startup are dropped, so lastStarted in a test sees only the
        // screens its own taps start.
        AppHost.forgetStarted();
        return newsstand;
    }

    /** The one view shown under root with that text. */
    static TextView text(View root, String text) {
        List<TextView> found = AppHost.texts(root, text);
        // Zero matches and several matches both fail. The message lists every shown text, so a
        // renamed or duplicated label is visible at once.
        if (found.size() != 1) {
            throw new AssertionError(found.size() + " views show \"" + text + "\"; shown:" + AppHost.shownTexts(root));
        }
        return found.get(0);
    }

    /** The screen started last, or null; those started before it are forgotten. */
    static Intent lastStarted() {
        Intent last = null;
        Intent next;
        // This drains the queue of started screens. A second call right after returns null unless
        // something started in between.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            last = next;
        }
        return last;
    }

    /** Issue codes of the covers the phone newsstand pages through, in order. */
    static List<String> covers(Activity newsstand) {
        SmartphoneIssuePagerAdapter pages = (SmartphoneIssuePagerAdapter)
                ((SmartphoneCoverViewPager) newsstand.findViewById(R.id.smartphone_cover_view)).getAdapter();
        List<String> codes = new ArrayList<>();
        // This reads the adapter, not the laid-out pages, so covers the pager has not created yet
        // are listed too.
        for (int i = 0; i < pages.getCount(); i++) {
            codes.add(pages.getCatalogItem(i).getIssueCode());
        }
        return codes;
    }

    /** The issue view the phone newsstand shows (or keeps ready beside it) for an issue. */
    static MainIssueView cover(Activity newsstand, String code) {
        SmartphoneCoverViewPager pager = newsstand.findViewById(R.id.smartphone_cover_view);
        // Only pages the pager has already created are searched. A cover further away fails here
        // even though covers lists it.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page instanceof MainIssueView && ((MainIssueView) page).getItem().getIssueCode().equals(code)) {
                return (MainIssueView) page;
            }
        }
        throw new AssertionError("no cover of " + code + " on screen");
    }

    /** Starts the screen an intent of the app names, as the system does when the app starts it, and lets it settle. */
    static Activity open(Intent intent) throws Exception {
        Activity activity = AppHost.startActivity(intent);
        // The condition is never true, so this always waits the full 100.
        AppHost.runUntil(() -> false, 100);
        return activity;
    }

    /** The settings row with that key, as the settings list shows it. */
    static Preference row(Activity settings, String key) {
        ListAdapter rows = ((ListView) settings.findViewById(android.R.id.list)).getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // Items that are not a Preference are skipped. An absent key returns null rather than
            // failing, so a test can assert that a row is hidden.
            if (rows.getItem(i) instanceof Preference && key.equals(((Preference) rows.getItem(i)).getKey())) {
                return (Preference) rows.getItem(i);
            }
        }
        return null;
    }

    /** Taps the settings row with that key. */
    static void tapRow(Activity settings, String key) throws Exception {
        ListView list = settings.findViewById(android.R.id.list);
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) instanceof Preference && key.equals(((Preference) rows.getItem(i)).getKey())) {
                // No row view is passed; the list's click handling gets the position and id only.
                list.performItemClick(null, i, rows.getItemId(i));
                AppHost.runUntil(() -> false, 50);
                return;
            }
        }
        throw new AssertionError("no settings row " + key);
    }

    /** Labels of the tray rows, in order, as the drawer binds them. */
    static List<String> trayLabels(Activity newsstand) {
        List<String> labels = new ArrayList<>();
        RecyclerView list = tray(newsstand).getRecyclerView();
        // Rows with no label view, such as the header, add null, so positions still match the
        // adapter's.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = trayRow(list, i);
            TextView label = row.findViewById(R.id.drawer_item_label);
            labels.add(label != null ? label.getText().toString() : null);
        }
        return labels;
    }

    /** Taps the tray row with that label, as a user does once the drawer is open. */
    public static void tapTray(Activity newsstand, String label) throws Exception {
        AppHost.inFront(newsstand);
        // The click goes to the same container view whose selected state trayRowSelected reads.
        trayRow(newsstand, label).findViewById(R.id.container_drawer_item).performClick();
        AppHost.runUntil(() -> false, 100);
    }

    /** The tray row with that label. */
    static View trayRow(Activity newsstand, String label) {
        RecyclerView list = tray(newsstand).getRecyclerView();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = trayRow(list, i);
            TextView text = row.findViewById(R.id.drawer_item_label);
            // contentEquals compares with the bound CharSequence as it is, whether or not it is a
            // plain String.
            if (text != null && label.contentEquals(text.getText())) {
                return row;
            }
        }
        throw new AssertionError("no tray row " + label);
    }

    static View trayHeader(Activity newsstand) {
        // Position 0 is the header; trayLabels gives null there.
        return trayRow(tray(newsstand).getRecyclerView(), 0);
    }

    static XRDrawer tray(Activity newsstand) {
        return newsstand.findViewById(R.id.drawer);
    }

    /**
     * A RecyclerView binds only the rows inside its laid-out area. Scrolling and an exact 800 by
     * 1600 layout get the row bound without a real window.
     */
    private static View trayRow(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 1600);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // A null holder means the position still falls outside the laid-out rows, or the adapter
        // has no such position.
        if (holder == null) {
            throw new AssertionError("tray row " + position + " not bound");
        }
        return holder.itemView;
    }
}
