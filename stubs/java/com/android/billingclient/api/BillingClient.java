// Stand-in for Google Play Billing Library's com.android.billingclient.api.BillingClient (not on Maven
// Central and useless without the Play Store app). It answers as a store that sells nothing: the
// connection succeeds, no product details, no owned purchases, every billing flow refused.
// Listeners are called back on the main thread, as the real library does.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class BillingClient {

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int ITEM_ALREADY_OWNED = 7;
    }

    public static class Builder {
        private PurchasesUpdatedListener mListener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Only the listener is checked here; the real builder also refuses to build unless
         * enablePendingPurchases was called, which here does nothing.
         */
        public BillingClient build() {
            if (mListener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            // The listener is not kept, so it is never called, whereas the real client reports
            // purchase updates to it.
            return new BillingClient();
        }
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mReady;

    private BillingClient() {
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return mReady;
    }

    public void startConnection(final BillingClientStateListener listener) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mReady = true;
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
            }
        });
    }

    public void endConnection() {
        mReady = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), new ArrayList<SkuDetails>());
            }
        });
    }

    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener listener) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), new ArrayList<Purchase>());
            }
        });
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "Item is not available for purchase");
    }
}
