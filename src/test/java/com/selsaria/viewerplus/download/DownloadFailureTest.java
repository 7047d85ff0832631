/*
 * Exercises the download path through its failure cases. Each test launches the app against a
 * ServerLink, scripts the server's answers or the stored authorizations, taps an issue view and
 * then waits with AppHost.runUntil for the broadcast, state or files the rule predicts. The
 * Broadcasts recorder is built before the first tap so the announcements are recorded from the
 * start. Each link is closed by try-with-resources when its test ends. The assertions pair issue
 * ids 1001, 1002 and 2001 with HW2401, HW2402 and TP2401.
 */
package com.selsaria.viewerplus.download;

import static com.selsaria.viewerplus.AppHost.catalog;
import static com.selsaria.viewerplus.download.DownloadSupport.WAIT_MS;
import static com.selsaria.viewerplus.download.DownloadSupport.issueView;
import static com.selsaria.viewerplus.download.DownloadSupport.pageNumbers;
import static com.selsaria.viewerplus.download.DownloadSupport.pdfPages;
import static com.selsaria.viewerplus.download.DownloadSupport.shown;
import static com.selsaria.viewerplus.download.DownloadSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.selsaria.viewerplus.AppHost;
import com.selsaria.viewerplus.AppTest;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.IssueState;
import com.selsaria.viewerplus.application.newsstand.issue.MainIssueView;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.service.IssueDownloadService;
import com.selsaria.viewerplus.core.purchase.receipts.pojo.ReceiptResponse;
import com.selsaria.viewerplus.graphic.dialog.VPWaitDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** Rules: a failed part ends the download, failed pages are fetched again, a new download is no preview. */
public class DownloadFailureTest extends AppTest {

    /**
     * The paid issue is made PURCHASED only through a stored authorization, which the server then
     * refuses. The test expects the run to end before any content of HW2402 is requested.
     */
    @Test
    public void aRefusedPartFailsTheDownloadBeforeAnyContentIsFetched() throws Exception {
        try (ServerLink link = new ServerLink()) {
            Activity newsstand = DownloadSupport.launch(link, null);
            DownloadSupport.Broadcasts told = new DownloadSupport.Broadcasts(newsstand);
            // the app holds an authorization the publisher no longer honours: its server refuses the parts (403)
            catalog().savePurchaseAuthorizations(Collections.singletonMap("auth-77",
                    new ReceiptResponse(true, null, Collections.singletonList(AppHost.catalogItem("HW2402").getSku()))));
            // The view is found only after the authorization is saved.
            MainIssueView view = issueView(newsstand, "HW2402");
            // refreshItemState makes the view take in the authorization saved above before its
            // state is asserted.
            view.refreshItemState();
            assertEquals(IssueState.PURCHASED, view.getCurrentState());

            tap(view, R.id.download_button);
            // Broadcasts records a result as "result <id> <name>", so this is the refusal of issue
            // 1002 as announced by the download service.
            assertTrue(AppHost.runUntil(() -> told.has("result 1002 AUTHENTICATION_ERROR"), WAIT_MS));
            // Any HW2402 request other than exactly the descriptor path or one containing "cover"
            // counts as content fetched after the refusal, and it fails the test.
            for (String request : link.requests()) {
                assertFalse("fetched after the refusal: " + request,
                        request.startsWith("GET /ws/issue/HW2402/") && !request.equals("GET /ws/issue/HW2402/") && !request.contains("cover"));
            }
            // After the refusal the view returns to PURCHASED, nothing is readable and Download is
            // offered again.
            assertTrue(AppHost.runUntil(() -> view.getCurrentState() == IssueState.PURCHASED, WAIT_MS));
            assertFalse(catalog().getLocalIssueProperties(1002L).isReadable());
            assertTrue(shown(view, R.id.download_button));
            // Notifications are posted under the issue id, here 1002, and carry the failure
            // message rather than a toast.
            assertNotNull(shadowOf(notifications()).getNotification(1002));
            assertEquals(newsstand.getString(R.string.download_issue_failed_msg),
                    shadowOf(shadowOf(notifications()).getNotification(1002)).getContentText().toString());
        }
    }

    @Test
    public void aFailedPartEndsTheDownloadAndDownloadingAgainSucceeds() throws Exception {
        try (ServerLink link = new ServerLink()) {
            Activity newsstand = DownloadSupport.launch(link, null);
            DownloadSupport.Broadcasts told = new DownloadSupport.Broadcasts(newsstand);
            MainIssueView view = issueView(newsstand, "HW2401");
            // The last argument, 1, limits the 500 answer to one searchdata request. The second
            // download below relies on this to succeed.
            link.answer("GET /ws/issue/HW2401/searchdata", 500, "<html>Internal error</html>", 1);

            tap(view, R.id.download_button);
            assertTrue(AppHost.runUntil(() -> told.has("result 1001 FAILED"), WAIT_MS));
            // A free issue goes back to FREE. The failed part ended the run before any page was
            // requested (0 pages) and before anything was announced readable.
            assertTrue(AppHost.runUntil(() -> view.getCurrentState() == IssueState.FREE, WAIT_MS));
            assertFalse(told.has("readable 1001"));
            assertFalse(catalog().getLocalIssueProperties(1001L).isReadable());
            assertEquals(newsstand.getString(R.string.download_issue_failed_msg), ShadowToast.getTextOfLatestToast());
            assertEquals(0, link.pages("HW2401").size());

            // The same button starts a fresh run, which now gets a normal searchdata answer.
            tap(view, R.id.download_button);
            assertTrue(AppHost.runUntil(() -> view.getCurrentState() == IssueState.DOWNLOADED, WAIT_MS));
            // The retry stores one page file for each page the descriptor lists.
            assertEquals(pageNumbers(1001L, false).size(), pdfPages(1001L).size());
        }
    }

    @Test
    public void failedPagesAreFetchedAgainAndTooManyFailuresLeaveTheIssueToResume() throws Exception {
        try (ServerLink link = new ServerLink()) {
            Activity newsstand = DownloadSupport.launch(link, null);
            DownloadSupport.Broadcasts told = new DownloadSupport.Broadcasts(newsstand);

            // page 2 fails twice: fetched again, the download completes
            MainIssueView harbor = issueView(newsstand, "HW2401");
            // Page 002 gets two 500 answers. The test expects it to be fetched again within the
            // same run rather than the run failing.
            link.answer("GET /ws/issue/HW2401/page/002/.*", 500, "busy", 2);
            tap(harbor, R.id.download_button);
            assertTrue(AppHost.runUntil(() -> harbor.getCurrentState() == IssueState.DOWNLOADED, WAIT_MS));
            // Worked count: two failed requests plus the successful third gives 3 requests for
            // page 002.
            assertEquals(3, Collections.frequency(link.pages("HW2401"), "002"));
            assertEquals(pageNumbers(1001L, false).size(), pdfPages(1001L).size());

            // page 3 keeps failing: after ten failures the run stops, the issue stays readable and resumes later
            MainIssueView trails = issueView(newsstand, "TP2401");
            // Ten 500 answers for page 003 of TP2401. The test expects exactly ten requests for
            // that page before the run stops with INTERRUPTED, so no eleventh try happens in this
            // run.
            link.answer("GET /ws/issue/TP2401/page/003/.*", 500, "busy", 10);
            tap(trails, R.id.download_button);
            assertTrue(AppHost.runUntil(() -> told.has("result 2001 INTERRUPTED"), WAIT_MS));
            assertEquals(10, Collections.frequency(link.pages("TP2401"), "003"));
            assertTrue(AppHost.runUntil(() -> trails.getCurrentState() == IssueState.INCOMPLETE, WAIT_MS));
            // Every page but 003 is stored. With, say, 6 pages that is 5 files, and the issue is
            // INCOMPLETE rather than failed.
            int pages = pageNumbers(2001L, false).size();
            assertEquals(pages - 1, pdfPages(2001L).size());
            // In the INCOMPLETE state interrupt_button acts as Resume. The ten failing answers are
            // used up by now, so page 003 arrives and all pages are stored.
            tap(trails, R.id.interrupt_button);
            assertTrue(AppHost.runUntil(() -> trails.getCurrentState() == IssueState.DOWNLOADED, WAIT_MS));
            assertEquals(pages, pdfPages(2001L).size());
        }
    }

    @Test
    public void aDownloadAskedForAfterAPreviewIsNotAnnouncedAsAPreview() throws Exception {
        try (ServerLink link = new ServerLink()) {
            Activity newsstand = DownloadSupport.launch(link, null);
            DownloadSupport.Broadcasts told = new DownloadSupport.Broadcasts(newsstand);
            MainIssueView paid = issueView(newsstand, "HW2402");
            tap(paid, R.id.preview_button);
            // Robolectric captures started services instead of running them. getNextStartedService
            // pops the preview's intent first, and the next call yields the download's.
            Intent preview = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            MainIssueView free = issueView(newsstand, "HW2401");
            tap(free, R.id.download_button);
            Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();

            // the system hands both requests to the one running download service, in turn
            ServiceController<IssueDownloadService> service = Robolectric.buildService(IssueDownloadService.class, preview).create();
            service.startCommand(0, 1);
            // withIntent swaps the controller's intent so the second command carries the download
            // request.
            service.withIntent(download).startCommand(0, 2);

            assertTrue(AppHost.runUntil(() -> free.getCurrentState() == IssueState.DOWNLOADED, WAIT_MS));
            // The download of 1001 must be announced without the " preview" suffix, both when it
            // starts and when it ends, although the service handled a preview just before.
            assertTrue(told.has("started 1001"));
            assertTrue(told.has("result 1001 SUCCESS"));
            // The latest dialog must not be a VPWaitDialog that is still showing over the
            // newsstand.
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertFalse("a wait dialog blocks the newsstand", dialog instanceof VPWaitDialog && dialog.isShowing());
        }
    }

    private static NotificationManager notifications() {
        // The tests post and look up notifications by the issue id cast to int.
        return (NotificationManager) VPApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
