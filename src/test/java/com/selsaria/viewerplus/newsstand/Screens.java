package com.selsaria.viewerplus.newsstand;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selsaria.viewerplus.AppHost;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.MainIssueView;
import com.selsaria.viewerplus.application.newsstand.panels.SmartphoneIssuePagerAdapter;
import com.selsaria.viewerplus.application.newsstand.smartphone.SmartphoneCoverViewPager;
import com.selsaria.viewerplus.reader.ReaderFixture;
import com.selsaria.widget.drawer.XRDrawer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** What the newsstand tests share: the app started to its newsstand, views found by their text, tray rows tapped. */
final class Screens {

    private Screens() {
    }

    /**
     * Starts the app to its newsstand and lets it settle. The app's static singletons of an earlier test are dropped
     * first (ReaderFixture.freshApp), as a new process would have none.
     */
    static Activity launchNewsstand() throws Exception {
        ReaderFixture.freshApp();
        Activity newsstand = AppHost.launchApp();
        AppHost.runUntil(() -> false, 300);
        forgetStarted();
        return newsstand;
    }

    /**
     * The host's part: the system lists the screen in front as the top of the running task (the tray looks its actions
     * up there); Robolectric keeps no task list, so it is told.
     */
    static void inFront(Activity activity) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(activity, activity.getClass());
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(task));
    }

    /** Views shown under root whose text is text. */
    static List<TextView> texts(View root, String text) {
        List<TextView> found = new ArrayList<>();
        collect(root, text, found);
        return found;
    }

    private static void collect(View view, String text, List<TextView> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && (text == null || text.contentEquals(((TextView) view).getText()))) {
            found.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text, found);
            }
        }
    }

    /** The one view shown under root with that text. */
    static TextView text(View root, String text) {
        List<TextView> found = texts(root, text);
        if (found.size() != 1) {
            List<TextView> all = new ArrayList<>();
            collect(root, null, all);
            StringBuilder shown = new StringBuilder();
            for (TextView view : all) {
                shown.append(" [").append(view.getText()).append(']');
            }
            throw new AssertionError(found.size() + " views show \"" + text + "\"; shown:" + shown);
        }
        return found.get(0);
    }

    /** Forgets the screens started so far (the splash's permission request among them). */
    static void forgetStarted() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // drained
        }
    }

    /** The screen started last, or null; those started before it are forgotten. */
    static Intent lastStarted() {
        Intent last = null;
        Intent next;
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
        for (int i = 0; i < pages.getCount(); i++) {
            codes.add(pages.getCatalogItem(i).getIssueCode());
        }
        return codes;
    }

    /** The issue view the phone newsstand shows (or keeps ready beside it) for an issue. */
    static MainIssueView cover(Activity newsstand, String code) {
        SmartphoneCoverViewPager pager = newsstand.findViewById(R.id.smartphone_cover_view);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page instanceof MainIssueView && ((MainIssueView) page).getItem().getIssueCode().equals(code)) {
                return (MainIssueView) page;
            }
        }
        throw new AssertionError("no cover of " + code + " on screen");
    }

    /** Creates and resumes the screen an intent of the app names, as the system does when the app starts it. */
    @SuppressWarnings("unchecked")
    static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(c, intent).setup().get();
        AppHost.runUntil(() -> false, 100);
        return activity;
    }

    /** The settings row with that key, as the settings list shows it. */
    static Preference row(Activity settings, String key) {
        ListAdapter rows = ((ListView) settings.findViewById(android.R.id.list)).getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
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
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = trayRow(list, i);
            TextView label = row.findViewById(R.id.drawer_item_label);
            labels.add(label != null ? label.getText().toString() : null);
        }
        return labels;
    }

    /** Taps the tray row with that label, as a user does once the drawer is open. */
    static void tapTray(Activity newsstand, String label) throws Exception {
        inFront(newsstand);
        trayRow(newsstand, label).findViewById(R.id.container_drawer_item).performClick();
        AppHost.runUntil(() -> false, 100);
    }

    /** The tray row with that label. */
    static View trayRow(Activity newsstand, String label) {
        RecyclerView list = tray(newsstand).getRecyclerView();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = trayRow(list, i);
            TextView text = row.findViewById(R.id.drawer_item_label);
            if (text != null && label.contentEquals(text.getText())) {
                return row;
            }
        }
        throw new AssertionError("no tray row " + label);
    }

    static View trayHeader(Activity newsstand) {
        return trayRow(tray(newsstand).getRecyclerView(), 0);
    }

    static XRDrawer tray(Activity newsstand) {
        return newsstand.findViewById(R.id.drawer);
    }

    private static View trayRow(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 1600);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            throw new AssertionError("tray row " + position + " not bound");
        }
        return holder.itemView;
    }
}
