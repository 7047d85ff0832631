/*
 * Follows an issue through the newsstand: a full download of the free HW2401 page by page, the
 * single archive when progressive download is off, then interrupt, resume and delete, and a
 * preview of the paid HW2402. Each test records broadcasts before acting, taps the issue view and
 * waits for the issue state. It then compares three things: the pages requested from the link, the
 * pages the descriptor lists and the page files stored. ServerLink gates hold a matching request
 * until released. This lets a test act while a download is paused mid-way at a known point.
 */
package com.selsaria.viewerplus.download;

import static com.selsaria.viewerplus.download.DownloadSupport.WAIT_MS;
import static com.selsaria.viewerplus.download.DownloadSupport.confirm;
import static com.selsaria.viewerplus.download.DownloadSupport.issueView;
import static com.selsaria.viewerplus.download.DownloadSupport.pageNumbers;
import static com.selsaria.viewerplus.download.DownloadSupport.pdfNames;
import static com.selsaria.viewerplus.download.DownloadSupport.pdfPages;
import static com.selsaria.viewerplus.download.DownloadSupport.shown;
import static com.selsaria.viewerplus.download.DownloadSupport.tap;
import static com.selsaria.viewerplus.download.DownloadSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.selsaria.viewerplus.AppHost;
import com.selsaria.viewerplus.AppTest;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.IssueState;
import com.selsaria.viewerplus.application.newsstand.issue.MainIssueView;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.catalog.IssueData;
import com.selsaria.viewerplus.core.data.receivers.GotoPageReceiver;
import com.selsaria.viewerplus.viewer.ReaderActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/** An issue downloads from the newsstand, fully or page by page, pauses and resumes, is deleted; previews. */
public class IssueDownloadTest extends AppTest {

    /**
     * These issue ids also serve as notification ids, cast to int.
     */
    private static final long FREE = 1001L;
    private static final long PAID = 1002L;

    @Test
    public void downloadTappedInTheNewsstandBringsThePagesOneByOneAndTellsTheNewsstand() throws Exception {
        try (ServerLink link = new ServerLink()) {
            Activity newsstand = DownloadSupport.launch(link, null);
            DownloadSupport.Broadcasts told = new DownloadSupport.Broadcasts(newsstand);
            MainIssueView view = issueView(newsstand, "HW2401");
            assertEquals(IssueState.FREE, view.getCurrentState());

            tap(view, R.id.download_button);
            assertTrue(AppHost.runUntil(() -> view.getCurrentState() == IssueState.DOWNLOADED, WAIT_MS));

            // the issue view of the newsstand was told: it offers Read now
            assertEquals(newsstand.getString(R.string.read_button), text(view, R.id.read_button));
            assertFalse(shown(view, R.id.download_button));
            // pages one by one, in page order, each announced; readable before the result; progress on the way
            List<String> pages = pageNumbers(FREE, false);
            // At least two pages are needed for the order and count checks below to mean anything.
            assertTrue(pages.size() > 1);
            // link.pages lists requested page numbers in request order. Equality shows one request
            // per page, in descriptor order, with no repeats.
            assertEquals(pages, link.pages("HW2401"));
            // With the configuration's own setting, the app never requests the pages/pdf archive.
            assertFalse(link.requests().contains("GET /ws/issue/HW2401/pages/pdf"));
            List<String> announced = new ArrayList<>();
            // For 3 pages the expected announcements are "page 1001 1 1/3", "page 1001 2 2/3" and
            // "page 1001 3 3/3": each page's position equals the count downloaded so far.
            for (int i = 1; i <= pages.size(); i++) {
                announced.add("page 1001 " + i + " " + i + "/" + pages.size());
            }
            assertEquals(announced, told.starting("page"));
            // indexOf compares first occurrences, so "readable" must have come before the
            // successful result.
            assertTrue(told.has("readable 1001") && told.events.indexOf("readable 1001") < told.events.indexOf("result 1001 SUCCESS"));
            assertTrue(told.progress.stream().anyMatch(p -> p >= 50));
            assertEquals(pdfNames(pages), pdfPages(FREE));
            assertTrue(DownloadSupport.descriptor(FREE).exists());
            // The finished notification is awaited rather than read at once.
            assertTrue(AppHost.runUntil(() -> shadowOf(notifications()).getNotification((int) FREE) != null, WAIT_MS));
            Notification done = shadowOf(notifications()).getNotification((int) FREE);
            assertEquals(newsstand.getString(R.string.download_issue_downloaded_msg), shadowOf(done).getContentText().toString());
        }
    }

    @Test
    public void withProgressiveDownloadOffThePagesComeAsOneZip() throws Exception {
        try (ServerLink link = new ServerLink()) {
            // false overrides the configuration and turns progressive download off.
            Activity newsstand = DownloadSupport.launch(link, false);
            MainIssueView view = issueView(newsstand, "HW2401");

            tap(view, R.id.download_button);
            assertTrue(AppHost.runUntil(() -> view.getCurrentState() == IssueState.DOWNLOADED, WAIT_MS));

            assertTrue(link.requests().contains("GET /ws/issue/HW2401/pages/pdf"));
            // No single page was requested, yet every listed page file exists, so all of them came
            // with the archive.
            assertEquals(0, link.pages("HW2401").size());
            assertEquals(pdfNames(pageNumbers(FREE, false)), pdfPages(FREE));
        }
    }

    @Test
    public void anInterruptedDownloadResumesAtThePageBeingReadAndTheIssueCanBeDeleted() throws Exception {
        try (ServerLink link = new ServerLink()) {
            Activity newsstand = DownloadSupport.launch(link, null);
            DownloadSupport.Broadcasts told = new DownloadSupport.Broadcasts(newsstand);
            MainIssueView view = issueView(newsstand, "HW2401");
            // The gate holds page 002's request. hasArrived turns true once the app has sent it,
            // which freezes the run with only page 001 stored.
            ServerLink.Gate secondPage = link.hold("GET /ws/issue/HW2401/page/002/.*");
            tap(view, R.id.download_button);
            assertTrue(AppHost.runUntil(secondPage::hasArrived, WAIT_MS));
            // One stored page is enough for the issue to be READABLE while the download goes on.
            assertEquals(IssueState.READABLE, view.getCurrentState());

            // Interrupt, confirmed in the dialog, while page 2 is on its way
            assertEquals(newsstand.getString(R.string.interrupt_button), text(view, R.id.interrupt_button));
            tap(view, R.id.interrupt_button);
            // Interrupt asks for confirmation. The 100 ms run lets it take effect before page 2 is
            // released, so only 001.pdf remains.
            confirm();
            AppHost.runUntil(() -> false, 100);
            secondPage.release();
            assertTrue(AppHost.runUntil(() -> told.has("result 1001 INTERRUPTED"), WAIT_MS));
            assertTrue(AppHost.runUntil(() -> view.getCurrentState() == IssueState.INCOMPLETE, WAIT_MS));
            assertEquals(newsstand.getString(R.string.resume_button), text(view, R.id.interrupt_button));
            assertEquals(Arrays.asList("001.pdf"), pdfPages(FREE));
            // An interrupted download leaves no notification for the issue.
            assertNull(shadowOf(notifications()).getNotification((int) FREE));

            // Resume while the reader shows page 4: page 4 comes first, then the nearest ones (the lower one first on a
            // tie); page 1 is not fetched again
            ServerLink.Gate size = link.hold("HEAD /ws/issue/HW2401/pdfSize");
            tap(view, R.id.interrupt_button);
            assertTrue(AppHost.runUntil(size::hasArrived, WAIT_MS));
            // Reports the reader showing position 4 of issue 1001, with page id FREE * 100 + 4 =
            // 100104.
            GotoPageReceiver.sendBroadcast(newsstand, AppHost.appId(), FREE, FREE * 100 + 4, 4, true);
            AppHost.runUntil(() -> true, 1000);
            // Once released, the resume starts fetching pages.
            size.release();
            assertTrue(AppHost.runUntil(() -> view.getCurrentState() == IssueState.DOWNLOADED, WAIT_MS));
            List<String> expected = pageNumbers(FREE, false);
            assertTrue(expected.remove("001") && expected.contains("004"));
            // Example with pages 001 to 006: 001 is dropped, and sorting by distance from 4 with
            // ties broken by name gives 004, 003, 005, 002, 006.
            expected.sort(Comparator.comparingInt((String page) -> Math.abs(Integer.parseInt(page) - 4)).thenComparing(page -> page));
            // subList(2, ...) skips the first run's two requests, 001 and the held 002. Page 002
            // was not stored, so it is fetched again.
            assertEquals(expected, link.pages("HW2401").subList(2, link.pages("HW2401").size()));
            assertEquals(pdfNames(pageNumbers(FREE, false)), pdfPages(FREE));

            // Delete
            tap(view, R.id.delete_button);
            // Deletion is announced as a DELETED result. Afterwards the issue is FREE with
            // Download shown, no files and no notification.
            assertTrue(AppHost.runUntil(() -> told.has("result 1001 DELETED"), WAIT_MS));
            assertEquals(IssueState.FREE, view.getCurrentState());
            assertTrue(shown(view, R.id.download_button));
            assertEquals(0, pdfPages(FREE).size());
            IssueData data = AppHost.catalog().getIssueData(FREE);
            // Both byte counters must be back to zero, so their sum is 0.
            assertEquals(0, data.downloadedBytes + data.pagesDownloadedBytes);
            assertNull(shadowOf(notifications()).getNotification((int) FREE));
        }
    }

    @Test
    public void aPreviewBringsOnlyThePreviewPagesAndOpensThemInTheReader() throws Exception {
        try (ServerLink link = new ServerLink()) {
            Activity newsstand = DownloadSupport.launch(link, null);
            DownloadSupport.Broadcasts told = new DownloadSupport.Broadcasts(newsstand);
            MainIssueView view = issueView(newsstand, "HW2402");
            assertEquals(IssueState.NOT_PURCHASED, view.getCurrentState());
            // the issue's descriptor (its pages) has come with the issue view, as for a user looking at it
            assertTrue(AppHost.runUntil(() -> DownloadSupport.descriptor(PAID).exists(), WAIT_MS));

            tap(view, R.id.preview_button);
            // A preview opens the reader with preview set and the paid issue's id.
            Intent reader = AppHost.awaitStarted(VPApplication.getInstance().getVPClassLoader().getReaderActivityClass(), WAIT_MS);

            assertTrue(reader.getBooleanExtra(ReaderActivity.EXTRA_PREVIEW, false));
            assertEquals(PAID, reader.getLongExtra(ReaderActivity.EXTRA_ISSUE_ID, -1));
            List<String> previewPages = pageNumbers(PAID, true);
            // The preview pages must be a non-empty proper subset of all pages. The message shows
            // both lists if the check fails.
            assertTrue(previewPages + " of " + pageNumbers(PAID, false), !previewPages.isEmpty() && previewPages.size() < pageNumbers(PAID, false).size());
            // Only the preview pages were requested, and only their files are stored.
            assertEquals(previewPages, link.pages("HW2402"));
            assertEquals(pdfNames(previewPages), pdfPages(PAID));
            assertTrue(told.has("readable 1002 preview"));
            // the preview leaves the issue for sale
            assertEquals(IssueState.NOT_PURCHASED, view.getCurrentState());
            assertTrue(shown(view, R.id.purchase_button));
        }
    }

    /**
     * Gives the notification manager, whose notifications are looked up by the issue id cast to
     * int.
     */
    private static NotificationManager notifications() {
        return (NotificationManager) VPApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
