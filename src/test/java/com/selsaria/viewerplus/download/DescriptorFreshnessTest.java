package com.selsaria.viewerplus.download;

import static com.selsaria.viewerplus.download.DownloadSupport.WAIT_MS;
import static com.selsaria.viewerplus.download.DownloadSupport.descriptor;
import static com.selsaria.viewerplus.download.DownloadSupport.issueView;
import static com.selsaria.viewerplus.download.DownloadSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.selsaria.viewerplus.AppHost;
import com.selsaria.viewerplus.AppTest;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.IssueState;
import com.selsaria.viewerplus.application.newsstand.issue.MainIssueView;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.receivers.IssueDescriptorDownloadedReceiver;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

import org.junit.Test;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Rule: an issue descriptor is fetched again only when the catalog's latest export is newer than the stored one or its
 * file is gone; a newer descriptor marks a downloaded issue as needing an update.
 */
public class DescriptorFreshnessTest extends AppTest {

    /**
     * The exact request line of one descriptor fetch; page and cover requests have longer paths,
     * so they never count as one.
     */
    private static final String DESCRIPTOR = "GET /ws/issue/HW2401/";

    @Test
    public void theDescriptorIsFetchedAgainOnlyWhenTheCatalogExportIsNewerOrTheFileIsGone() throws Exception {
        try (ServerLink link = new ServerLink()) {
            Activity newsstand = DownloadSupport.launch(link, null);
            MainIssueView view = issueView(newsstand, "HW2401");
            ICatalogItem issue = view.getItem();
            // The issue view asks for its descriptor by itself; waiting for the file keeps that
            // first fetch out of the counts taken below.
            assertTrue(AppHost.runUntil(() -> descriptor(1001L).exists(), WAIT_MS));
            tap(view, R.id.download_button);
            assertTrue(AppHost.runUntil(() -> view.getCurrentState() == IssueState.DOWNLOADED, WAIT_MS));
            // Later counts are relative to this, whatever launching and downloading fetched.
            int fetched = fetches(link);
            List<Long> stored = new CopyOnWriteArrayList<>();
            new IssueDescriptorDownloadedReceiver() {
                @Override
                public void onIssueDescriptorDownloaded(Long issueId) {
                    stored.add(issueId);
                }
            }.registerReceiver(newsstand);

            // same export, file present: nothing is fetched; then the catalog exports the issue anew: fetched again
            // (once: requests are served in turn), and the downloaded issue asks for an update
            VPApplication.getInstance().getCatalogManager().requestDescriptor(issue);
            // Saves a date one day (86400000 ms) before the catalog's latest export, so the
            // catalog now looks newer than what is stored. It is written after the first request,
            // so that request still sees the same export and fetches nothing.
            VPApplication.getInstance().getSharedPreferences("issues_date", Context.MODE_PRIVATE).edit()
                    .putString(AppHost.appId() + "_1001", String.valueOf(issue.getLatestExport().getTime() - 86400000L)).commit();
            requestDescriptor(issue, link, fetched + 1);
            assertTrue(AppHost.runUntil(() -> stored.contains(1001L), WAIT_MS));
            assertEquals(IssueState.NEED_UPDATE, DownloadSupport.state("HW2401"));

            // the file is gone: fetched again
            assertTrue(descriptor(1001L).delete());
            requestDescriptor(issue, link, fetched + 2);
            assertTrue(descriptor(1001L).exists());
        }
    }

    /** Requests the descriptor as an issue view does and waits until it is stored after the expected fetch. */
    private static void requestDescriptor(ICatalogItem issue, ServerLink link, int expectedFetches) throws Exception {
        VPApplication.getInstance().getCatalogManager().requestDescriptor(issue);
        // The saved date must also equal the latest export, which shows the new descriptor was
        // recorded; an old file still on disk would not pass.
        assertTrue(AppHost.runUntil(() -> fetches(link) >= expectedFetches && descriptor(1001L).exists()
                && issue.getLatestExport().equals(AppHost.catalog().getSavedIssueDate(AppHost.appId(), 1001L)), WAIT_MS));
        // A short idle run lets a second fetch arrive, so the exact count below would catch it.
        AppHost.runUntil(() -> false, 300);
        assertEquals(expectedFetches, fetches(link));
    }

    private static int fetches(ServerLink link) {
        return Collections.frequency(link.requests(), DESCRIPTOR);
    }
}
