package com.selsaria.viewerplus.download;

import static com.selsaria.viewerplus.AppHost.catalog;
import static com.selsaria.viewerplus.AppHost.catalogItem;
import static com.selsaria.viewerplus.download.DownloadSupport.state;
import static org.junit.Assert.assertEquals;

import com.selsaria.viewerplus.AppHost;
import com.selsaria.viewerplus.AppTest;
import com.selsaria.viewerplus.application.newsstand.issue.IssueState;
import com.selsaria.viewerplus.core.data.service.IssueDownloadReferee;
import com.selsaria.viewerplus.core.data.service.enums.IssueDownloadStatus;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.ILocalIssueProperties;
import com.selsaria.viewerplus.core.purchase.receipts.pojo.ReceiptResponse;

import org.junit.Test;

import java.util.Collections;

/** Rule: the state every issue view shows (CatalogNew.getIssueState) from download status, local flags and purchase. */
public class IssueStateTest extends AppTest {

    @Test
    public void theStateFollowsTheDownloadStatusTheLocalFlagsAndThePurchase() throws Exception {
        try (ServerLink link = new ServerLink()) {
            DownloadSupport.launch(link, null);
            IssueDownloadReferee referee = IssueDownloadReferee.getInstance();
            long free = catalogItem("TP2401").getId();
            // The free issue's local flags; each change takes effect only when committed.
            ILocalIssueProperties flags = catalog().getLocalIssueProperties(free);

            assertEquals(IssueState.FREE, state("TP2401"));
            assertEquals(IssueState.NOT_PURCHASED, state("TP2402"));

            // a download runs: DOWNLOADING until the issue can be read, READABLE from then on
            referee.updateIssueDownloadStatus(free, IssueDownloadStatus.DOWNLOADING);
            // The readable flag is still unset here, so a running download alone shows as
            // DOWNLOADING.
            assertEquals(IssueState.DOWNLOADING, state("TP2401"));
            flags.setReadable(true).commit();
            // The status is still DOWNLOADING; the readable flag alone turns the state into
            // READABLE.
            assertEquals(IssueState.READABLE, state("TP2401"));
            // it stops before all its pages are in: INCOMPLETE (readable, resumable)
            referee.updateIssueDownloadStatus(free, IssueDownloadStatus.NOT_DOWNLOADED);
            // The readable flag set above is kept, so a stopped download shows as INCOMPLETE
            // rather than FREE.
            assertEquals(IssueState.INCOMPLETE, state("TP2401"));
            // it ends: DOWNLOADED; a newer descriptor makes it NEED_UPDATE
            flags.setDownloaded(true).commit();
            // The downloaded flag is committed before the status changes, so both agree when the
            // state is read.
            referee.updateIssueDownloadStatus(free, IssueDownloadStatus.DOWNLOADED);
            assertEquals(IssueState.DOWNLOADED, state("TP2401"));
            // The need-update mark is kept per app id and issue id.
            catalog().setNeedUpdateForIssue(AppHost.appId(), free, true);
            assertEquals(IssueState.NEED_UPDATE, state("TP2401"));
            // being deleted wins over everything
            referee.updateIssueDownloadStatus(free, IssueDownloadStatus.DELETING);
            // The readable, downloaded and need-update marks are all still set here, so DELETING
            // is checked against all of them.
            assertEquals(IssueState.DELETING, state("TP2401"));

            // a paid issue the user holds an authorization for
            catalog().savePurchaseAuthorizations(Collections.singletonMap("auth-77",
                    new ReceiptResponse(true, null, Collections.singletonList(catalogItem("TP2402").getSku()))));
            // The receipt lists only TP2402's SKU, so it buys that issue alone.
            assertEquals(IssueState.PURCHASED, state("TP2402"));
            // HW2402 is paid too but outside the receipt, so it stays for sale.
            assertEquals(IssueState.NOT_PURCHASED, state("HW2402"));
        }
    }
}
