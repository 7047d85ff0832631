/*
 * Gives the download tests one way into the app. launch waits for work left by an earlier test,
 * points the app's web services at the ServerLink and starts the newsstand. issueView, tap and
 * confirm then act on screens as a user would. Other helpers turn the descriptor's pages and the
 * stored files into comparable sorted name lists. Broadcasts turns the download service's
 * announcements into plain strings. launch must come first in each test, because it is where
 * settle and link.attach run before the app starts.
 */
package com.selsaria.viewerplus.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.selsaria.viewerplus.AppHost;
import com.selsaria.viewerplus.application.newsstand.issue.IssueState;
import com.selsaria.viewerplus.application.newsstand.issue.MainIssueView;
import com.selsaria.viewerplus.application.newsstand.panels.SmartphoneIssuePagerAdapter;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.CatalogManager;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadProgressReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadResultReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueDownloadStartedReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssuePageDownloadedReceiver;
import com.selsaria.viewerplus.core.data.receivers.IssueReadableReceiver;
import com.selsaria.viewerplus.core.data.service.IssueDownloadReferee;
import com.selsaria.viewerplus.core.data.service.enums.IssueDownloadResult;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;

/** The download tests' way into the app: start it through the server link, find issue views, tap, confirm, listen. */
final class DownloadSupport {

    /**
     * Upper bound in milliseconds for every wait on the app: each runUntil condition, and settle
     * as a whole, since settle computes one deadline for all its pools.
     */
    static final long WAIT_MS = 20000;

    private DownloadSupport() {
    }

    /**
     * Starts the app from its launcher with its web services led through the link and returns the newsstand; the
     * progressive download setting is the configuration's unless given.
     */
    static Activity launch(ServerLink link, Boolean progressiveDownload) throws Exception {
        // Download or descriptor threads still busy from an earlier test must finish before this
        // test's link and app are set up.
        settle();
        // The configuration is fetched before the link overrides one of its values. The returned
        // object is not kept.
        VPApplication.getInstance().getVPConfiguration();
        // With null the configuration's own setting stays. true or false is written to
        // downloadManager's enableProgressiveDownload as the reference "@bool/true" or
        // "@bool/false".
        if (progressiveDownload != null) {
            link.configure("downloadManager", "enableProgressiveDownload", "@bool/" + progressiveDownload);
        }
        // Attaching before launchApp makes the app's first web service calls already go through
        // the link.
        link.attach();
        Activity newsstand = AppHost.launchApp();
        AppHost.inFront(newsstand);
        return newsstand;
    }

    /**
     * Waits until the app's download threads have done their work; their pools outlive a test, and a download still
     * running would write into the next test's app.
     */
    static void settle() throws InterruptedException {
        // The issue download executor is reachable directly. The descriptors executor is a private
        // static field of CatalogManager and is read by reflection.
        ThreadPoolExecutor[] pools = {(ThreadPoolExecutor) IssueDownloadReferee.ISSUE_DOWNLOAD_THREAD_EXECUTOR,
                ReflectionHelpers.getStaticField(CatalogManager.class, "DESCRIPTORS_DOWNLOAD_EXECUTOR")};
        long end = System.currentTimeMillis() + WAIT_MS;
        for (ThreadPoolExecutor pool : pools) {
            // Polls every 20 ms until no pool thread is running a task. Once the shared deadline
            // passes, the loop returns without failing, and any later pools get no wait.
            while (pool.getActiveCount() > 0 && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
        }
    }

    static IssueState state(String issueCode) {
        // Asks the app for the state of the catalog item itself, with no issue view involved.
        return AppHost.issueState(AppHost.catalogItem(issueCode));
    }

    /** Swipes the newsstand's cover pager to the issue and returns its issue view once it shows the issue. */
    static MainIssueView issueView(Activity newsstand, String issueCode) throws Exception {
        // The cover pager is recognised by its adapter type, a SmartphoneIssuePagerAdapter.
        ViewPager pager = AppHost.find(newsstand.getWindow().getDecorView(), ViewPager.class, p -> p.getAdapter() instanceof SmartphoneIssuePagerAdapter);
        assertNotNull("no cover pager", pager);
        SmartphoneIssuePagerAdapter adapter = (SmartphoneIssuePagerAdapter) pager.getAdapter();
        // Every position is scanned and the pager jumps to each match without animation, so with
        // duplicate codes the last one wins. An unknown code leaves the pager as it was, and the
        // wait below fails with "not shown".
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getCatalogItem(i).getIssueCode().equals(issueCode)) {
                pager.setCurrentItem(i, false);
            }
        }
        // A one-element array lets the lambda hand the found view out. The search repeats until a
        // MainIssueView bound to an item with this code is found under the decor view.
        MainIssueView[] view = new MainIssueView[1];
        assertTrue(issueCode + " not shown", AppHost.runUntil(() -> (view[0] = AppHost.find(newsstand.getWindow().getDecorView(), MainIssueView.class,
                v -> v.getItem() != null && v.getItem().getIssueCode().equals(issueCode))) != null, WAIT_MS));
        return view[0];
    }

    /** Taps the view with this id under root, which must be shown. */
    static void tap(View root, int id) {
        // Fails unless the view exists and is VISIBLE itself, since parents are not checked.
        // performClick must also report a click listener that handled the click.
        View view = root.findViewById(id);
        assertNotNull(view);
        assertEquals("not shown: " + root.getResources().getResourceEntryName(id), View.VISIBLE, view.getVisibility());
        assertTrue(view.performClick());
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Only the view's own visibility counts. An id missing under root throws instead of returning
     * false.
     */
    static boolean shown(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Answers the dialog shown last with its positive button, as the user confirming it. */
    static void confirm() {
        // Robolectric's latest dialog must be a support-library AlertDialog that is still showing.
        // Clicking its positive button then stands for the user's confirmation.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("no dialog shown", dialog instanceof AlertDialog && dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Page files of the issue on the device, sorted. */
    static List<String> pdfPages(long issueId) {
        // list() gives null when the issue has no PDF directory, which is read as no pages.
        // Sorting puts names in page order thanks to the zero padding, so 002.pdf comes before
        // 010.pdf.
        String[] names = VPApplication.getInstance().getFileManager().getIssuePdfDir(issueId).list();
        List<String> list = names == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(names));
        Collections.sort(list);
        return list;
    }

    /** Positions ("001"...) of the issue's pages as its descriptor lists them; only the preview pages if asked. */
    static List<String> pageNumbers(long issueId, boolean previewOnly) {
        List<String> numbers = new ArrayList<>();
        // Pages come from the stored descriptor, so callers wait for descriptor(issueId) to exist
        // first.
        for (IPage page : VPApplication.getInstance().getIssueManager().getIssue().getPages(issueId)) {
            if (!previewOnly || page.isPreview()) {
                // %03d pads a position to three digits, so 4 becomes "004". This is the form
                // link.pages reports and pdfNames turns into file names.
                numbers.add(String.format("%03d", page.getPosition()));
            }
        }
        return numbers;
    }

    /** The page files those positions are stored in. */
    static List<String> pdfNames(List<String> numbers) {
        List<String> names = new ArrayList<>();
        for (String number : numbers) {
            // For example "004" becomes "004.pdf", the name the stored page files are compared
            // against.
            names.add(number + ".pdf");
        }
        return names;
    }

    static File descriptor(long issueId) {
        // Tests check this file with exists() and delete it to make the app fetch the descriptor
        // again.
        return VPApplication.getInstance().getFileManager().getIssueDescriptorDatabase(issueId);
    }

    /** What the download service announces to the app's screens, in order ("readable 1001", "result 1001 SUCCESS"...). */
    static final class Broadcasts {
        /**
         * Copy-on-write lists, because receivers write to them while test conditions read them.
         * events keeps arrival order, so indexOf can compare when two events came.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        final List<Integer> progress = new CopyOnWriteArrayList<>();

        /**
         * The receivers are registered on the given context when the recorder is built. Only
         * broadcasts sent after that are recorded, which is why tests create it before tapping.
         */
        Broadcasts(Context context) {
            new IssueDownloadResultReceiver() {
                @Override
                public void onIssueDownloadResult(String appId, Long issueId, IssueDownloadResult res, boolean preview) {
                    // For example "result 1001 SUCCESS", or "result 1002 SUCCESS preview" for a
                    // preview run.
                    events.add("result " + issueId + " " + res + (preview ? " preview" : ""));
                }
            }.registerReceiver(context);
            new IssueReadableReceiver() {
                @Override
                public void onIssueReadable(String appId, Long issueId, boolean preview) {
                    events.add("readable " + issueId + (preview ? " preview" : ""));
                }
            }.registerReceiver(context);
            new IssuePageDownloadedReceiver() {
                @Override
                public void onIssuePageDownloaded(long issueId, long pageId, int pagePosition, int downloadedPages, int numPages, int percentage) {
                    // For example "page 1001 3 3/12": issue, page position, pages downloaded so
                    // far and total. The page id and percentage are dropped.
                    events.add("page " + issueId + " " + pagePosition + " " + downloadedPages + "/" + numPages);
                }
            }.registerReceiver(context);
            new IssueDownloadStartedReceiver() {
                @Override
                public void onIssueDownloadStarted(String appId, Long issueId, boolean preview) {
                    events.add("started " + issueId + (preview ? " preview" : ""));
                }
            }.registerReceiver(context);
            new IssueDownloadProgressReceiver() {
                @Override
                public void onIssueDownloadProgress(int percent, String appId, Long issueId, boolean preview) {
                    // Percentages are kept apart from events, so progress ticks do not disturb the
                    // order checks on events.
                    progress.add(percent);
                }
            }.registerReceiver(context);
        }

        /**
         * Keeps arrival order. "page" selects every page announcement.
         */
        List<String> starting(String prefix) {
            List<String> list = new ArrayList<>();
            for (String e : events) {
                if (e.startsWith(prefix)) {
                    list.add(e);
                }
            }
            return list;
        }

        boolean has(String event) {
            // Matches a whole event string exactly, never a prefix.
            return events.contains(event);
        }
    }
}
