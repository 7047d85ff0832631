/*
 * Exercises buying with the app's purchase manager as it behaves in this test setup, where a
 * purchase is refused and no price is known. One test checks a refused purchase, one the settings
 * restore and its wait dialog. A third feeds the Play manager a purchase directly, then follows
 * the receipt through a refusal by the server and a resend started from the newsstand's alert. The
 * helper issue finds a catalog item by sku. The helper receiptsFor filters the server's recorded
 * receipt posts, which tests share, down to one purchase.
 */
package com.selsaria.viewerplus.account;

import static com.selsaria.viewerplus.account.AccountHost.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.selsaria.viewerplus.AppHost;
import com.selsaria.viewerplus.AppTest;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.VPBaseNewsstandActivity;
import com.selsaria.viewerplus.application.newsstand.issue.IssueState;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.receivers.SinglePurchaseFailedReceiver;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.purchase.store.play.PlaystorePurchaseManager;
import com.selsaria.viewerplus.graphic.dialog.VPWaitDialog;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Prices, buying, restoring and resending receipts, with the billing stand-in that sells nothing. */
public class PurchaseTest extends AppTest {

    @Test
    public void aPaidIssueHasNoPriceAndBuyingItIsRefusedAndLeavesItLocked() throws Exception {
        Activity newsstand = AppHost.launchApp();
        final List<String> refused = new ArrayList<>();
        new SinglePurchaseFailedReceiver() {
            @Override
            public void onSinglePurchaseFailed(String sku) {
                refused.add(sku);
            }
        }.registerReceiver(newsstand);

        // The first purchase button in the newsstand is clicked; which issue it belongs to is
        // learned only from the sku in the failure broadcast.
        AppHost.clickText(newsstand.getWindow().getDecorView(), string(R.string.purchase_button));
        assertTrue("purchase refused", AppHost.runUntil(() -> !refused.isEmpty(), 5000));
        // A refusal both broadcasts the failure and shows the store_error toast.
        assertEquals(string(R.string.store_error), ShadowToast.getTextOfLatestToast());

        ICatalogItem issue = issue(refused.get(0));
        assertTrue(refused.get(0), !issue.isFree());
        // With no answer from the store, getPrice is null for this paid issue, and nothing is
        // stored for sending, since no receipt was made.
        assertNull(VPApplication.getInstance().getPurchaseManager().getPrice(issue));
        assertEquals(IssueState.NOT_PURCHASED, AppHost.issueState(issue));
        assertTrue("no receipt kept to send", !VPApplication.getInstance().getReceiptManager().haveStoredSendReceiptData());
    }

    @Test
    public void restoringPurchasesFromTheSettingsCompletesAndClosesItsDialog() throws Exception {
        VPBaseNewsstandActivity newsstand = (VPBaseNewsstandActivity) AppHost.launchApp();
        newsstand.actionSettings();
        Activity settings = AccountHost.next();
        AccountHost.idle();

        AccountHost.tapPreference((android.preference.PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(android.R.id.content), "prefRestorePurchases");
        // The newest showing dialog is taken as the one that restore opened; it must be a
        // VPWaitDialog and must close once restore and the catalog refresh finish.
        Dialog wait = AccountHost.showingDialogs().get(AccountHost.showingDialogs().size() - 1);
        assertTrue(wait instanceof VPWaitDialog);
        assertTrue("restore and catalog refresh closed the dialog", AppHost.runUntil(() -> !wait.isShowing(), 10000));
    }

    @Test
    public void aReceiptTheServerRefusedStaysPendingAndIsResentFromTheNewsstand() throws Exception {
        String sku = "harbor.hw2402";
        // NanoTime makes the token unique, because the server keeps receipts from earlier tests
        // and receiptsFor matches on the token.
        String token = "tok-" + System.nanoTime();
        PlaystorePurchaseManager play = (PlaystorePurchaseManager) VPApplication.getInstance().getPurchaseManager();
        // The store answers a purchase (a test's own call: the stand-in itself never sells).
        BillingResult ok = ReflectionHelpers.callConstructor(BillingResult.class,
                ClassParameter.from(int.class, BillingClient.BillingResponseCode.OK), ClassParameter.from(String.class, ""));
        // BillingResult is built through ReflectionHelpers with an OK code; onPurchasesUpdated is
        // then called with it, as the billing library would call it.
        play.onPurchasesUpdated(ok, Collections.singletonList(
                new Purchase("{\"orderId\":\"GPA.0001\",\"productId\":\"" + sku + "\",\"purchaseState\":0,\"purchaseToken\":\"" + token + "\"}", "c2lnbmF0dXJl")));
        // Exactly one post with this sku and token shows the receipt was sent once; it stays
        // stored because the server refused it.
        assertTrue("sent once", AppHost.runUntil(() -> receiptsFor(sku, token).length() == 1, 10000));
        assertTrue("kept as pending", VPApplication.getInstance().getReceiptManager().haveStoredSendReceiptData());

        // Launching again shows the not-active-purchases alert while a receipt is pending; its
        // positive button starts a restore under a wait dialog.
        AppHost.launchApp();
        AlertDialog alert = (AlertDialog) AccountHost.awaitDialog(string(R.string.alert_not_active_purchases), 5000);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AccountHost.idle();
        Dialog wait = AccountHost.showingDialogs().get(AccountHost.showingDialogs().size() - 1);
        assertTrue(wait instanceof VPWaitDialog);
        assertTrue("restore closed its dialog", AppHost.runUntil(() -> !wait.isShowing(), 10000));
        // The resend is the second post for the same sku and token; index 1 is that post, whose
        // store must be play and whose receipt must carry the purchase's signature unchanged.
        assertTrue("sent again", AppHost.runUntil(() -> receiptsFor(sku, token).length() == 2, 5000));
        JSONArray sent = receiptsFor(sku, token);
        assertEquals("play", sent.getJSONObject(1).getString("store"));
        assertEquals("c2lnbmF0dXJl", sent.getJSONObject(1).getJSONArray("receipts").getJSONObject(0).getString("signature"));
        assertTrue("still pending", VPApplication.getInstance().getReceiptManager().haveStoredSendReceiptData());
        // Refused again, the receipt stays pending and the issue stays NOT_PURCHASED.
        assertEquals(IssueState.NOT_PURCHASED, AppHost.issueState(issue(sku)));
    }

    /**
     * Scans every issue of the app id and returns the first one whose sku matches; if none
     * matches, it fails the test with an AssertionError.
     */
    static ICatalogItem issue(String sku) {
        for (ICatalogItem item : AppHost.catalog().getAllIssues(AppHost.appId())) {
            if (sku.equals(item.getSku())) {
                return item;
            }
        }
        throw new AssertionError("no issue " + sku);
    }

    /** The receipt posts naming the sku and the purchase token (the server keeps posts across tests). */
    static JSONArray receiptsFor(String sku, String token) {
        // Matching is on each post's serialized text: it must contain the exact sku field and the
        // token anywhere. Any JSON error is rethrown unchecked, so callers inside lambdas need no
        // try.
        try {
            JSONArray all = AccountHost.recorded().getJSONArray("receipts");
            JSONArray mine = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                String r = all.getJSONObject(i).toString();
                if (r.contains("\"sku\":\"" + sku + "\"") && r.contains(token)) {
                    mine.put(all.getJSONObject(i));
                }
            }
            return mine;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
