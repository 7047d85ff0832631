// Stand-in for Google Play Billing Library's BillingFlowParams (see BillingClient stand-in).
package com.android.billingclient.api;

public class BillingFlowParams {

    public static class Builder {
        private final BillingFlowParams mParams = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            mParams.mSkuDetails = skuDetails;
            return this;
        }

        public BillingFlowParams build() {
            return mParams;
        }
    }

    SkuDetails mSkuDetails;

    public static Builder newBuilder() {
        return new Builder();
    }
}
