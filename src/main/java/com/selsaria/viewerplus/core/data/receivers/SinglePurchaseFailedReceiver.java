package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.selsaria.viewerplus.core.VPApplication;

/**
 * Class which represents a purchase item failed broadcast receiver to be used within a VP activity
 */
public abstract class SinglePurchaseFailedReceiver extends VPBroadcastReceiver{


    /**
     * Action string for purchase failures; it differs from the one in ItemPurchasedReceiver even
     * though the constant name is the same.
     */
    public static final String ITEM_PURCHASED_NOTIFICATION = "com.selsaria.viewerplus.PurchaseManager.singlePurchaseFailed";

    public static final String EXTRA_SKU = "sku";

    /**
     * Register broadcast receiver to be notified when a purchase fails
     * @param context context in which the broadcast receiver is to be used
     */
    public void registerReceiver(Context context) {
        // Must run so the registered flag is set; otherwise unregisterReceiver skips the real
        // unregistration.
        super.registerReceiver(context);

        IntentFilter intentFilter = new IntentFilter(ITEM_PURCHASED_NOTIFICATION);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, intentFilter);
    }

    /**
     * Send broadcast information to any interested party within the application context
     *
     * @param sku sku purchase item code
     */
    public static void sendBroadcast(String sku) {

        Intent i = new Intent(ITEM_PURCHASED_NOTIFICATION);
        i.putExtra(EXTRA_SKU, sku);
        // Uses the application context, so it can be called from code without an activity.
        LocalBroadcastManager.getInstance(VPApplication.staticContext).sendBroadcast(i);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Reads the sku that failed; a broadcast sent without extras would fail here.
        String sku = intent.getExtras().getString(EXTRA_SKU);
        onSinglePurchaseFailed(sku);
    }

    /**
     * Abstract method to be implemented in any class willing to register to the purchase failed notification.
     *
     * @param sku purchase item identifier whose purchase failed
     */
    public abstract void onSinglePurchaseFailed(String sku);
}
