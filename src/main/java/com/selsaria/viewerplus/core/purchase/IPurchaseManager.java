/*
 * Contract for a store-specific purchase backend. startUp begins the session and reports through a
 * callback, and isStartUpComplete tells whether it has finished. Prices are loaded for a list of
 * items, then read per item as text or float. Purchases start from an activity with a request
 * code, and their result comes back through handleActivityResult.
 */
package com.selsaria.viewerplus.core.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.purchase.callback.OnPurchaseManagerStartupFinished;
import com.selsaria.viewerplus.core.purchase.callback.OnRestoreTransactionComplete;

import java.util.List;
import java.util.Map;

public interface IPurchaseManager
{
	void startUp(Context context, OnPurchaseManagerStartupFinished callback);

	boolean isStartUpComplete();

	void onDestroy();

    void populatePrices(List<? extends IPurchasableItem> itemSkus);

    String getPrice(IPurchasableItem itemSku);

    float getPriceFloat(IPurchasableItem itemSku);

	void purchaseItem(Activity currentActivity, IPurchasableItem item, int requestCode);

	VPConfiguration.Store getStore();

	void handleActivityResult(int requestCode, int resultCode, Intent data);

    void restoreTransactions(OnRestoreTransactionComplete onRestoreTransactionCompleteListener);

	Map<String, String> getAllPrices();

	String getStorePrettyString();
}
