package com.selsaria.viewerplus.saved;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selsaria.viewerplus.AppHost;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.interfaces.ICatalogNew;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssue;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

import com.selsaria.widget.drawer.XRDrawer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The saved-items tests' support: an issue fetched as the reader has it, and taps on what a screen shows. */
final class SavedSupport {

    static final String FREE_ISSUE = "HW2401";

    private SavedSupport() {
    }

    static VPApplication app() {
        return VPApplication.getInstance();
    }

    static ICatalogNew catalog() {
        return app().getCatalogManager().getCatalog();
    }

    static String appId() {
        return app().getCatalogManager().getCurrentAppId();
    }

    static ICatalogItem catalogItem(String code) {
        ICatalogItem item = app().getCatalogManager().getCatalog().getIssueWithIssueCode(appId(), code);
        if (item == null) {
            throw new AssertionError("no catalog item " + code);
        }
        return item;
    }

    /**
     * Asks the catalog manager for the issue's descriptor, as an issue view does, and waits until it is in place:
     * the catalog notes the export date once issue.sqlite is unpacked, and no descriptor download is left running
     * (an issue asked for while its download runs is fetched once more after it).
     */
    static ICatalogItem withDescriptor(String code) throws Exception {
        final ICatalogItem item = catalogItem(code);
        app().getCatalogManager().requestDescriptor(item);
        final List<?> running = ReflectionHelpers.getField(app().getCatalogManager(), "runningDownloadDescriptorTasks");
        if (!AppHost.runUntil(() -> app().getFileManager().getIssueDescriptorDatabase(item.getId()).exists() && running.isEmpty()
                && !item.getLatestExport().after(catalog().getSavedIssueDate(appId(), item.getId())), 20000)) {
            throw new AssertionError("descriptor of " + code + " not downloaded");
        }
        return item;
    }

    /** Fetches the issue through the issue manager, as the newsstand does before the reader opens. */
    static IIssue fetch(String code) throws Exception {
        ICatalogItem item = withDescriptor(code);
        final AtomicReference<IIssue> fetched = new AtomicReference<>();
        app().getIssueManager().fetchIssue(appId(), item, fetched::set);
        if (!AppHost.runUntil(() -> fetched.get() != null, 20000)) {
            throw new AssertionError("issue " + code + " not fetched");
        }
        return fetched.get();
    }

    /**
     * Taps the tray row showing label. The host's part first: the system lists the screen in front as the top of
     * the running task (the tray looks its action up there), and the closed drawer's list is laid out as when open.
     */
    static void tapTray(Activity newsstand, String label) throws Exception {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(newsstand, newsstand.getClass());
        shadowOf((ActivityManager) newsstand.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        RecyclerView list = ((XRDrawer) newsstand.findViewById(R.id.drawer)).getRecyclerView();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 800, 1600);
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            TextView text = row.findViewById(R.id.drawer_item_label);
            if (text != null && label.contentEquals(text.getText())) {
                row.findViewById(R.id.container_drawer_item).performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("no tray row " + label);
    }

    /** Starts the app to its newsstand and forgets the screens started on the way. */
    static Activity launchNewsstand() throws Exception {
        Activity newsstand = AppHost.launchApp();
        drainStarted();
        return newsstand;
    }

    /** Lets the screen settle, then its texts (and its picture in target/screens). */
    static String screen(Activity activity, String name) throws Exception {
        settle();
        return AppHost.showScreen(activity, name);
    }

    /** Waits for the app to start a screen of the given type (others are skipped) and returns its intent. */
    static Intent nextStarted(Class<? extends Activity> type) throws Exception {
        final List<Intent> found = new ArrayList<>();
        AppHost.runUntil(() -> {
            Intent intent;
            while (found.isEmpty() && (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && isA(intent.getComponent().getClassName(), type)) {
                    found.add(intent);
                }
            }
            return !found.isEmpty();
        }, 20000);
        if (found.isEmpty()) {
            throw new AssertionError("no " + type.getSimpleName() + " was started");
        }
        return found.get(0);
    }

    /** Starts the screen of an intent the app built, as the system would. */
    @SuppressWarnings("unchecked")
    static Activity start(Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent)
                .setup().get();
        settle();
        return activity;
    }

    private static boolean isA(String className, Class<?> type) {
        try {
            return type.isAssignableFrom(Class.forName(className));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** Runs what the taps and the screens posted (one turn of the main looper and the started services). */
    static void settle() throws Exception {
        AppHost.runUntil(() -> true, 1000);
    }

    /** Forgets the screens started so far (the splash's permission request among them). */
    static void drainStarted() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // drained
        }
    }

    /** The first visible view under root showing text, or null. */
    static View findText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the view showing text (or its first clickable parent), as a user would. */
    static void tapText(Activity activity, String text) throws Exception {
        View view = findText(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("'" + text + "' not shown: " + AppHost.showScreen(activity, "missing"));
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        settle();
    }
}
