package com.selsaria.viewerplus.download;

import static com.selsaria.viewerplus.download.DownloadSupport.WAIT_MS;
import static com.selsaria.viewerplus.download.DownloadSupport.descriptor;
import static com.selsaria.viewerplus.download.DownloadSupport.issueView;
import static com.selsaria.viewerplus.download.DownloadSupport.pdfPages;
import static com.selsaria.viewerplus.download.DownloadSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.selsaria.viewerplus.AppHost;
import com.selsaria.viewerplus.AppTest;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.IssueState;
import com.selsaria.viewerplus.application.newsstand.issue.MainIssueView;
import com.selsaria.viewerplus.core.VPApplication;

import org.junit.Test;

import java.util.Collections;

/** Rule: answers the app does not expect from its server (garbage, 404) leave it working. */
public class UnknownAnswersTest extends AppTest {

    @Test
    public void garbageAndMissingAnswersAreSurvivedAndTheNextRequestsSucceed() throws Exception {
        try (ServerLink link = new ServerLink()) {
            // a descriptor answered with a web page: nothing is stored, the next request fetches it again
            link.answer("GET /ws/issue/HW24P1/", 200, "<html>Site under maintenance</html>", 1);
            // The web-page answer is registered before launch, so the first request for this exact
            // descriptor path gets it.
            Activity newsstand = DownloadSupport.launch(link, null);
            DownloadSupport.Broadcasts told = new DownloadSupport.Broadcasts(newsstand);
            MainIssueView view = issueView(newsstand, "HW24P1");
            // Waits until the item's latest export matches the date saved for issue 1003 before
            // asking for the descriptor again.
            assertTrue(AppHost.runUntil(() -> view.getItem().getLatestExport().equals(
                    AppHost.catalog().getSavedIssueDate(AppHost.appId(), 1003L)), WAIT_MS));
            VPApplication.getInstance().getCatalogManager().requestDescriptor(view.getItem());
            assertTrue(AppHost.runUntil(() -> descriptor(1003L).exists(), WAIT_MS));
            // At least two: the request answered with the web page and the one that stored the
            // descriptor.
            assertTrue(Collections.frequency(link.requests(), "GET /ws/issue/HW24P1/") >= 2);

            // a required part that is not there (404): the download fails cleanly and can be tried again
            link.answer("(HEAD|GET) /ws/issue/HW24P1/pdfSize", 404, "Not found", 1);
            // The 404 is used up by this attempt, both HEAD and GET counting, so the retry below
            // reaches the server.
            tap(view, R.id.download_button);
            assertTrue(AppHost.runUntil(() -> told.has("result 1003 FAILED"), WAIT_MS));
            // After the failure the issue is FREE again, so the download button is offered once
            // more.
            assertTrue(AppHost.runUntil(() -> view.getCurrentState() == IssueState.FREE, WAIT_MS));

            // CDN codes that are no JSON and no ticket: the download goes on without them
            link.answer("GET /um/getCDNCodes/issue/HW24P1", 200, "<html>codes</html>", 1);
            // Each bad answer is used once; the download must still complete without codes or
            // ticket.
            link.answer("GET /ws/authorizationTicket/HW24P1/", 404, "Not found", 1);
            tap(view, R.id.download_button);
            assertTrue(AppHost.runUntil(() -> view.getCurrentState() == IssueState.DOWNLOADED, WAIT_MS));
            // Every page number in the descriptor has a stored PDF page.
            assertEquals(DownloadSupport.pageNumbers(1003L, false).size(), pdfPages(1003L).size());
        }
    }
}
