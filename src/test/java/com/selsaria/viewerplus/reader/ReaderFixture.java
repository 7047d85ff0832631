package com.selsaria.viewerplus.reader;

import android.app.Activity;
import android.content.Intent;

import com.selsaria.viewerplus.AppHost;
import com.selsaria.viewerplus.application.newsstand.issue.IssueState;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.viewer.ReaderActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Shared by the reader tests: the free issue HW2401 downloaded through the app's own code and the reader opened
 * on it as the newsstand's "Read" opens it.
 */
public final class ReaderFixture {

    /** The free issue (stubs/server/content): 4 pages, then a page set of 2 (positions 5-6); extras on pages 1-3. */
    public static final String FREE_ISSUE_CODE = "HW2401";
    /**
     * The id the catalog gives HW2401; page and section ids in the tests are derived from it.
     */
    public static final long FREE_ISSUE_ID = 1001L;

    /**
     * One timeout for downloads, catalog fetches and reader layout.
     */
    private static final long TIMEOUT_MS = 30000;

    private ReaderFixture() {
    }

    /**
     * Downloads an issue as the "Download" button does (IssueActionsController -> IssueDownloadService), running the
     * service until the issue is DOWNLOADED; returns its catalog item.
     */
    public static ICatalogItem downloadIssue(Activity host, String issueCode) throws Exception {
        final ICatalogItem item = AppHost.catalogItem(issueCode);
        // Skipped when already downloaded, so several calls in one test download only once.
        if (AppHost.issueState(item) != IssueState.DOWNLOADED) {
            VPApplication.getInstance().getIssueActionsController().downloadIssue(host, null, AppHost.appId(), item);
            // The failure reports the last state reached.
            if (!AppHost.runUntil(() -> AppHost.issueState(item) == IssueState.DOWNLOADED, TIMEOUT_MS)) {
                throw new AssertionError("issue " + issueCode + " not downloaded, state " + AppHost.issueState(item));
            }
        }
        return item;
    }

    /**
     * Reads an issue as the "Read" button does (IssueActionsController.readIssue: fetch, then the reader class of the
     * manifest in standard mode) and returns the started reader, created, resumed and with its pages laid out.
     */
    public static ReaderActivity readIssue(Activity host, ICatalogItem item) throws Exception {
        // Clears earlier started intents so startReader picks the reader this call starts and not
        // an older one.
        AppHost.forgetStarted();
        VPApplication.getInstance().getIssueActionsController().readIssue(host, null, AppHost.appId(), item);
        return startReader(TIMEOUT_MS);
    }

    /**
     * The shortest way to a reader on HW2401 (page 1): the catalog fetched as the splash fetches it, the issue
     * downloaded and read from a plain screen standing for the newsstand (AppHost.launchApp when the test needs it).
     */
    public static ReaderActivity openFreeIssue() throws Exception {
        fetchCatalog();
        Activity host = AppHost.startActivity(new Intent(RuntimeEnvironment.getApplication(), Activity.class));
        return readIssue(host, downloadIssue(host, FREE_ISSUE_CODE));
    }

    /** Fetches the catalog (with the configuration update) through CatalogManager, as the splash does. */
    public static void fetchCatalog() throws Exception {
        // An array so the lambda can set the flag; only whether the callback ran is checked, not
        // its result.
        final boolean[] fetched = new boolean[1];
        VPApplication.getInstance().getCatalogManager().fetchCatalog((catalog, result) -> fetched[0] = true);
        if (!AppHost.runUntil(() -> fetched[0], TIMEOUT_MS)) {
            throw new AssertionError("the catalog was not fetched");
        }
    }

    /**
     * Waits for the app to start a reader (any ReaderActivity), starts it as the system would and waits until its
     * pages are laid out.
     */
    public static ReaderActivity startReader(long timeoutMs) throws Exception {
        return startReader(AppHost.awaitStarted(ReaderActivity.class, timeoutMs));
    }

    /** Starts the reader of an intent the app built and waits until its pages are laid out. */
    public static ReaderActivity startReader(Intent intent) throws Exception {
        final ReaderActivity reader = (ReaderActivity) AppHost.startActivity(intent);
        // mReaderAdapter is read by reflection; it stays null until the reader has laid out its
        // pages.
        if (!AppHost.runUntil(() -> ReflectionHelpers.getField(reader, "mReaderAdapter") != null, TIMEOUT_MS)) {
            throw new AssertionError("the reader laid out no pages");
        }
        return reader;
    }

    /**
     * Back from top to below, as the system does when top finishes: top is paused, below (stopped while covered)
     * restarts and resumes, top is destroyed. Both must have been started by AppHost.
     */
    public static void back(Activity top, Activity below) throws Exception {
        // Finish first so top is finishing while it pauses, as on a real back.
        top.finish();
        AppHost.controller(top).pause();
        // The controller never stopped below while it was covered, so it is paused and stopped
        // here before restart and resume.
        AppHost.controller(below).pause().stop().restart().resume();
        AppHost.controller(top).stop().destroy();
        // Runs the loopers 300 ms so below can refresh after resuming.
        AppHost.runUntil(() -> false, 300);
    }
}
