package com.selsaria.viewerplus.saved;

import android.app.Activity;

import com.selsaria.viewerplus.AppHost;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssue;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The saved-items tests' support: an issue fetched as the reader has it, and the screens seen once settled. */
final class SavedSupport {

    /**
     * Catalog code of the free issue; the tests read it under issue id 1001.
     */
    static final String FREE_ISSUE = "HW2401";

    private SavedSupport() {
    }

    static VPApplication app() {
        return VPApplication.getInstance();
    }

    /**
     * Asks the catalog manager for the issue's descriptor, as an issue view does, and waits until it is in place:
     * the catalog notes the export date once issue.sqlite is unpacked, and no descriptor download is left running
     * (an issue asked for while its download runs is fetched once more after it).
     */
    static ICatalogItem withDescriptor(String code) throws Exception {
        final ICatalogItem item = AppHost.catalogItem(code);
        app().getCatalogManager().requestDescriptor(item);
        // The live list is read once; the wait below re-checks whether it is empty on every turn.
        final List<?> running = ReflectionHelpers.getField(app().getCatalogManager(), "runningDownloadDescriptorTasks");
        // Three conditions must all hold: the file exists, no descriptor download runs, and the
        // saved date is not before the latest export.
        if (!AppHost.runUntil(() -> app().getFileManager().getIssueDescriptorDatabase(item.getId()).exists() && running.isEmpty()
                && !item.getLatestExport().after(AppHost.catalog().getSavedIssueDate(AppHost.appId(), item.getId())), 20000)) {
            throw new AssertionError("descriptor of " + code + " not downloaded");
        }
        return item;
    }

    /** Fetches the issue through the issue manager, as the newsstand does before the reader opens. */
    static IIssue fetch(String code) throws Exception {
        ICatalogItem item = withDescriptor(code);
        final AtomicReference<IIssue> fetched = new AtomicReference<>();
        // The callback may come on a later looper turn, so the result is awaited and not read at
        // once.
        app().getIssueManager().fetchIssue(AppHost.appId(), item, fetched::set);
        if (!AppHost.runUntil(() -> fetched.get() != null, 20000)) {
            throw new AssertionError("issue " + code + " not fetched");
        }
        return fetched.get();
    }

    /** Lets the screen settle, then its texts (and its picture in target/screens). */
    static String screen(Activity activity, String name) throws Exception {
        settle();
        return AppHost.showScreen(activity, name);
    }

    /** Runs what the taps and the screens posted (one turn of the main looper and the started services). */
    static void settle() throws Exception {
        AppHost.runUntil(() -> true, 1000);
    }
}
