// Stand-in for Google Play Billing Library's PurchasesResponseListener (see BillingClient stand-in).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
