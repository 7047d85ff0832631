/*
 * Creates fresh instances of the three store managers and drives each one down paths where its
 * store refuses or was never started, checking that the expected callbacks still arrive. Every
 * callback appends to the shared heard list. Expect waits for an entry, requires it to be the
 * oldest one, and removes it. The calls must therefore happen in this order, and each step's entry
 * must arrive before any later one.
 */
package com.selsaria.viewerplus.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.selsaria.viewerplus.AppHost;
import com.selsaria.viewerplus.AppTest;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.receivers.PricingUpdatedReceiver;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ISubscription;
import com.selsaria.viewerplus.core.purchase.IPurchaseManager;
import com.selsaria.viewerplus.core.purchase.store.amazon.AmazonPurchaseManager;
import com.selsaria.viewerplus.core.purchase.store.play.PlaystorePurchaseManager;
import com.selsaria.viewerplus.core.purchase.store.samsung.SamsungPurchaseManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Rule: every store manager calls back what its callers wait for (the splash, the wait
 * dialogs of restore) also when the store refuses or is not started, so nothing hangs.
 */
public class StoreCallbackRulesTest extends AppTest {

    /**
     * Filled by the callbacks and the pricing receiver and emptied from the front by expect; it is
     * a field so the lambdas can add to it.
     */
    private final List<String> heard = new ArrayList<>();

    @Test
    public void everyStoreCallsBackOnItsFailurePaths() throws Exception {
        Activity newsstand = AppHost.launchApp();
        Context app = RuntimeEnvironment.getApplication();
        new PricingUpdatedReceiver() {
            @Override
            public void onPricingUpdated() {
                heard.add("prices");
            }
        }.registerReceiver(app);
        List<ISubscription> subscriptions = VPApplication.getInstance().getCatalogManager().getCatalog()
                .getSubscriptions(VPApplication.getInstance().getVPConfiguration().getAppId());

        // A new Play manager that was never started must still call back from restore.
        IPurchaseManager play = new PlaystorePurchaseManager(app);
        play.restoreTransactions(() -> heard.add("restored"));
        expect("restored", "Play, not started");

        IPurchaseManager amazon = new AmazonPurchaseManager(app);
        amazon.restoreTransactions(() -> heard.add("restored"));
        expect("restored", "Amazon, not started");
        // Here start-up reports success, and the restore after it must call back too.
        amazon.startUp(newsstand, success -> heard.add("started " + success));
        expect("started true", "Amazon start-up");
        amazon.restoreTransactions(() -> heard.add("restored"));
        expect("restored", "Amazon restore");

        IPurchaseManager samsung = new SamsungPurchaseManager(app);
        // Without a product group, start-up reports false; populatePrices and restore then take
        // their error paths, yet they still broadcast pricing and call back.
        samsung.startUp(newsstand, success -> heard.add("started " + success));
        expect("started false", "Samsung without a product group");
        samsung.populatePrices(subscriptions);
        expect("prices", "Samsung item list error");
        samsung.restoreTransactions(() -> heard.add("restored"));
        expect("restored", "Samsung inbox error");
    }

    /**
     * Waits up to 10000 for the entry anywhere in the list, then asserts that it is at the head;
     * an earlier entry that was never consumed fails the check, and the message names the path.
     */
    private void expect(String what, String path) throws Exception {
        assertTrue(path + ": waited for " + what + ", got " + heard, AppHost.runUntil(() -> heard.contains(what), 10000));
        assertEquals(path, what, heard.remove(0));
    }
}
