/*
 * Walks the subscriptions screen opened from the newsstand's Subscribe button. It checks the
 * listed and active subscriptions, a refused purchase and the restore wait dialog, then a coupon
 * and a subscriber code that the server does not know. Activating a coupon first requires a login,
 * which the test completes in the login screen; the later subscriber-code post carries that
 * account's id. Codes are made unique with nanoTime so they can be found among the server's
 * recorded posts.
 */
package com.selsaria.viewerplus.account;

import static com.selsaria.viewerplus.account.AccountHost.awaitDialog;
import static com.selsaria.viewerplus.account.AccountHost.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;

import com.selsaria.viewerplus.AppHost;
import com.selsaria.viewerplus.AppTest;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.settings.user.VPLoginActivityNew;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.receivers.SinglePurchaseFailedReceiver;
import com.selsaria.viewerplus.graphic.dialog.VPWaitDialog;
import com.selsaria.viewerplus.hearstcommons.settings.VPHearstSubscriptionsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The subscriptions screen, opened from a paid issue's Subscribe button. */
public class SubscriptionsTest extends AppTest {

    @Test
    public void subscriptionsAreListedAndBuyingCouponsAndSubscriberCodesAreRefused() throws Exception {
        Activity newsstand = AppHost.launchApp();
        AppHost.clickText(newsstand.getWindow().getDecorView(), string(R.string.lbl_subscribe));
        Activity subscriptions = AccountHost.next();
        assertTrue(subscriptions instanceof VPHearstSubscriptionsActivity);
        ViewGroup available = (ViewGroup) subscriptions.findViewById(R.id.subscriptions_available_container);
        // ShownTexts gathers the texts shown under the container into one string, in which each
        // subscription's title and period appear bracketed together.
        String listed = AppHost.shownTexts(available);
        assertTrue(listed, listed.contains("[Harbor Weekly, one month]") && listed.contains("[Trails & Peaks, one year]"));
        assertTrue(AppHost.shownTexts(subscriptions.findViewById(R.id.subscriptions_active_container))
                .contains(string(R.string.no_active_subscriptions)));

        // buy: the store refuses
        final List<String> refused = new ArrayList<>();
        new SinglePurchaseFailedReceiver() {
            @Override
            public void onSinglePurchaseFailed(String sku) {
                refused.add(sku);
            }
        }.registerReceiver(subscriptions);
        // The first row is the one-month subscription; clicking it starts a purchase, which the
        // store refuses, and the failure broadcast carries its sku.
        available.getChildAt(0).performClick();
        assertTrue(AppHost.runUntil(() -> !refused.isEmpty(), 5000));
        assertEquals("harbor.sub.1m", refused.get(0));
        assertEquals(string(R.string.store_error), ShadowToast.getTextOfLatestToast());

        // restore
        subscriptions.findViewById(R.id.restore_subscriptions).performClick();
        // The newest showing dialog is taken as restore's wait dialog and must close before the
        // timeout.
        Dialog wait = AccountHost.showingDialogs().get(AccountHost.showingDialogs().size() - 1);
        assertTrue(wait instanceof VPWaitDialog);
        assertTrue("restore closed its dialog", AppHost.runUntil(() -> !wait.isShowing(), 10000));

        // a coupon needs an account: the screen sends the user to the login first
        subscriptions.findViewById(R.id.activate_coupon).performClick();
        // Without a logged-in user, the coupon button asks for a login first; confirming opens the
        // login screen.
        AlertDialog askLogin = (AlertDialog) awaitDialog(string(R.string.subscription_warning), 2000);
        askLogin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AccountHost.idle();
        Activity login = AccountHost.next();
        assertTrue(login instanceof VPLoginActivityNew);
        ((EditText) login.findViewById(R.id.username_field)).setText("reader@example.org");
        ((EditText) login.findViewById(R.id.password_field)).setText("reader123");
        login.findViewById(R.id.login_button).performClick();
        // The login screen finishes itself once login succeeds, and the test waits for that.
        assertTrue(AppHost.runUntil(login::isFinishing, 10000));

        String coupon = "SPRING-" + System.nanoTime();
        subscriptions.findViewById(R.id.activate_coupon).performClick();
        AlertDialog couponDialog = (AlertDialog) awaitDialog(string(R.string.activate_coupon), 2000);
        EditText code = AppHost.find(couponDialog.getWindow().getDecorView(), EditText.class);
        code.setText(coupon);
        couponDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server does not know the coupon, so the not-found dialog appears; the code must
        // still be among the recorded coupon posts.
        awaitDialog(string(R.string.coupon_not_found), 10000).dismiss();
        assertTrue(AccountHost.recorded().getJSONArray("coupons").toString().contains(coupon));
        // No VPWaitDialog may still be showing after the error dialog.
        assertTrue("no wait dialog left", noWaitDialog());

        String subscriber = "PD" + System.nanoTime();
        subscriptions.findViewById(R.id.activate_external_subscription).performClick();
        AccountHost.idle();
        Dialog external = awaitDialog(string(R.string.digital_subscription), 2000);
        ((EditText) external.findViewById(R.id.field_subscriber_code)).setText(subscriber);
        ((EditText) external.findViewById(R.id.field_email)).setText("reader@example.org");
        ((EditText) external.findViewById(R.id.field_province_code)).setText("MI");
        external.findViewById(R.id.submit_button).performClick();
        // An unknown subscriber code brings up the not-found dialog; the recorded post must carry
        // the code and user_id 5001, the value expected for the account logged in above.
        awaitDialog(string(R.string.pressdi_code_not_found), 10000).dismiss();
        String sent = AccountHost.recorded().getJSONArray("externalSubscriptions").toString();
        assertTrue(sent, sent.contains(subscriber) && sent.contains("\"user_id\":\"5001\""));
        assertTrue("no wait dialog left", noWaitDialog());
        // After a failed code the form dialog stays open for another attempt, and no active
        // subscription has been cached.
        assertTrue("still open for another code", external.isShowing());
        assertTrue(VPApplication.getInstance().getReceiptManager().getCachedActiveSubs().isEmpty());
    }

    /**
     * Returns true when no showing dialog is a VPWaitDialog, including when no dialog is showing
     * at all.
     */
    private static boolean noWaitDialog() {
        for (Dialog d : AccountHost.showingDialogs()) {
            if (d instanceof VPWaitDialog) {
                return false;
            }
        }
        return true;
    }
}
