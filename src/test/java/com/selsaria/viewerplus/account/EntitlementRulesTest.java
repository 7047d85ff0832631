/*
 * Checks which issues open for a reader and how replies from the purchases server change that. The
 * first test stores two pending receipts and feeds the receipt manager one refusing reply and one
 * accepting reply through a small subclass. It then reads the purchase broadcasts, the issue
 * states, the saved authorization id and the receipts left in preferences. The second test logs a
 * user in from saved credentials, saves one authorization under the user's id and one under
 * another key, and checks that logout relocks only the user's issue.
 */
package com.selsaria.viewerplus.account;

import static com.selsaria.viewerplus.AppHost.issueState;
import static com.selsaria.viewerplus.account.PurchaseTest.issue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.selsaria.viewerplus.AppHost;
import com.selsaria.viewerplus.AppTest;
import com.selsaria.viewerplus.application.newsstand.issue.IssueState;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.receivers.ItemPurchasedReceiver;
import com.selsaria.viewerplus.core.data.receivers.SinglePurchaseFailedReceiver;
import com.selsaria.viewerplus.core.purchase.receipts.BaseReceiptManager;
import com.selsaria.viewerplus.core.purchase.receipts.VPReceiptManager;
import com.selsaria.viewerplus.core.purchase.receipts.pojo.ReceiptResponse;
import com.selsaria.viewerplus.core.purchase.receipts.pojo.SendReceipt;
import com.selsaria.viewerplus.core.user.AbstractVPUserManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Rules: which issues open (free, paid, authorized) and how a purchases-server reply is read. */
public class EntitlementRulesTest extends AppTest {

    /** The purchases server's reply to a sendReceipts call, handed to the receipt manager as the app's HTTP call does. */
    private static final class ServerReply extends VPReceiptManager {
        ServerReply(Context context) {
            super(context);
        }

        /**
         * Calls the manager's response handler directly with the receipt key and a raw JSON body,
         * and null for the middle argument, so no network call is needed to produce a reply.
         */
        void answer(String receiptKey, String body) {
            onSendReceiptServerResponse(receiptKey, null, body);
        }
    }

    @Test
    public void freeIssuesOpenPaidOnesStayLockedUntilAnAcceptedReceiptAuthorizesThem() throws Exception {
        AppHost.launchApp();
        // Before any receipt exists, hw2401 is free, while the two paid issues start as
        // NOT_PURCHASED.
        assertEquals(IssueState.FREE, issueState(issue("harbor.hw2401")));
        assertEquals(IssueState.NOT_PURCHASED, issueState(issue("harbor.hw2402")));
        assertEquals(IssueState.NOT_PURCHASED, issueState(issue("trails.tp2402")));

        // The two receivers record the skus broadcast on success and on failure, so the checks
        // below can tell which reply produced which broadcast.
        final List<String> purchased = new ArrayList<>();
        final List<String> failed = new ArrayList<>();
        Context app = RuntimeEnvironment.getApplication();
        new ItemPurchasedReceiver() {
            @Override
            public void onItemPurchased(String sku) {
                purchased.add(sku);
            }
        }.registerReceiver(app);
        new SinglePurchaseFailedReceiver() {
            @Override
            public void onSinglePurchaseFailed(String sku) {
                failed.add(sku);
            }
        }.registerReceiver(app);
        BaseReceiptManager receipts = VPApplication.getInstance().getReceiptManager();
        // Each receipt is stored under its sku, the same key the server replies below use to find
        // it.
        receipts.storeSendReceiptData("harbor.hw2402", new SendReceipt("{\"productId\":\"harbor.hw2402\"}", 1, "sig", 2.99f, "EUR", "harbor.hw2402"));
        receipts.storeSendReceiptData("trails.tp2402", new SendReceipt("{\"productId\":\"trails.tp2402\"}", 1, "sig", 2.99f, "EUR", "trails.tp2402"));
        // The replies go through this separate instance, while the checks below read the
        // application's manager; the two agree because the effects land in the stored receipts,
        // the catalog and broadcasts.
        ServerReply server = new ServerReply(app);

        // refused: an empty map, the receipt stays to be sent again
        server.answer("trails.tp2402", "{}");
        // accepted, with fields this app does not know
        server.answer("harbor.hw2402", "{\"auth-881\":{\"skus\":[\"harbor.hw2402\"],\"valid\":true,\"store\":\"play\",\"expires\":null}}");
        // Idle runs the pending work, so the broadcasts reach the receivers before the lists are
        // read.
        AccountHost.idle();

        assertEquals("[trails.tp2402]", failed.toString());
        assertEquals("[harbor.hw2402]", purchased.toString());
        assertEquals(IssueState.PURCHASED, issueState(issue("harbor.hw2402")));
        assertEquals(IssueState.NOT_PURCHASED, issueState(issue("trails.tp2402")));
        // The top-level key of an accepted reply becomes the issue's authorization id, here
        // auth-881; the extra store, valid and expires fields do not prevent acceptance.
        assertEquals("auth-881", VPApplication.getInstance().getCatalogManager().getCatalog().getAuthorizationId("harbor.hw2402"));
        // Only the refused receipt remains in the preferences; the accepted one is removed, and
        // the refused one stays to be resent.
        assertEquals("[trails.tp2402]", receipts.getPreferences().getAll().keySet().toString());
    }

    @Test
    public void aUsersAuthorizationsEndWithTheLogout() throws Exception {
        // Credentials saved in the login_manager preferences before launch make the app log in by
        // itself at start-up.
        RuntimeEnvironment.getApplication().getSharedPreferences("login_manager", Context.MODE_PRIVATE).edit()
                .putString("username", "reader@example.org").putString("password", "reader123").commit();
        AppHost.launchApp();
        AbstractVPUserManager users = VPApplication.getInstance().getUserManager();
        // Login is asynchronous; the test waits for both a user and a session token before reading
        // the user id.
        assertTrue(AppHost.runUntil(() -> users.getUser() != null && users.getUser().getSessionToken() != null, 10000));
        String userId = users.getUser().getId();

        // what the catalog fetch stores for a logged-in user: the user's issues under the user id
        VPApplication.getInstance().getCatalogManager().getCatalog().savePurchaseAuthorizations(Collections.singletonMap(userId,
                new ReceiptResponse(false, null, Collections.singletonList("trails.tp2402"))));
        // This authorization is keyed by something other than the user id, as a store purchase
        // would be, so logout has to tell the two kinds apart.
        VPApplication.getInstance().getCatalogManager().getCatalog().savePurchaseAuthorizations(Collections.singletonMap("auth-9",
                new ReceiptResponse(false, null, Collections.singletonList("harbor.hw2402"))));
        assertEquals(IssueState.PURCHASED, issueState(issue("trails.tp2402")));

        // Logout drops the authorization keyed by the user id and keeps the other, as the two
        // checks after it show.
        users.logout();
        assertEquals("the user's issue locks again", IssueState.NOT_PURCHASED, issueState(issue("trails.tp2402")));
        assertEquals("a store purchase stays", IssueState.PURCHASED, issueState(issue("harbor.hw2402")));
    }
}
