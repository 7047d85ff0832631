/*
 * Relays purchase-completion events inside the app process. The static sendBroadcast packs a SKU
 * into a local broadcast sent on VPApplication.staticContext, so callers need no Context of their
 * own. Each registered subclass instance receives it in onReceive, which passes the SKU to
 * onItemPurchased. An instance hears nothing until registerReceiver has been called on it.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.selsaria.viewerplus.core.VPApplication;

public abstract class ItemPurchasedReceiver extends VPBroadcastReceiver {

    public static final String ITEM_PURCHASED_NOTIFICATION = "com.selsaria.viewerplus.PurchaseManager.purchase";

    public static final String EXTRA_SKU = "sku";

    public void registerReceiver(Context context) {
        // Calling super first sets the base class's registered flag; without it,
        // unregisterReceiver would log and skip the real unregistration.
        super.registerReceiver(context);

        IntentFilter intentFilter = new IntentFilter(ITEM_PURCHASED_NOTIFICATION);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, intentFilter);
    }

    public static void sendBroadcast(String sku) {

        Intent i = new Intent(ITEM_PURCHASED_NOTIFICATION);
        i.putExtra(EXTRA_SKU, sku);
        Log.d("ItemPurchasedReceiver", "Sending issue purchased notification" + sku);
        LocalBroadcastManager.getInstance(VPApplication.staticContext).sendBroadcast(i);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // sendBroadcast always adds the sku extra, so broadcasts sent through it carry a non-null
        // extras Bundle.
        String sku = intent.getExtras().getString(EXTRA_SKU);
        Log.d("ItemPurchasedReceiver", "Receive issue purchased notification" + sku);
        onItemPurchased(sku);
    }

    public abstract void onItemPurchased(String sku);
}
