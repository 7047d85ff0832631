// Stand-in for Google Play Billing Library's BillingClientStateListener (see BillingClient stand-in).
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
