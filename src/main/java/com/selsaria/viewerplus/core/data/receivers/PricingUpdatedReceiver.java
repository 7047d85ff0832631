package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.selsaria.viewerplus.core.VPApplication;

/**
 * Class which represents a pricing updated broadcast receiver to be used within a VP activity
 * Pricing updated notification is broadcasted when the purchase manager updates the pricing information
 */
public abstract class PricingUpdatedReceiver extends VPBroadcastReceiver {

    /**
     * Action string shared by sender and receivers; both sides must use this exact value.
     */
    public static final String PRICING_UPDATED_NOTIFICATION = "com.selsaria.viewerplus.PurchaseManager.pricesUpdate";

    /**
     * Register broadcast receiver to be notified when the pricing information is updated
     *
     * @param context context in which the broadcast receiver is to be used
     */
    public void registerReceiver(Context context) {

        // Must run so the registered flag is set; otherwise unregisterReceiver skips the real
        // unregistration.
        super.registerReceiver(context);

        IntentFilter intentFilter = new IntentFilter(PRICING_UPDATED_NOTIFICATION);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, intentFilter);
    }

    /**
     * Send broadcast information to any interested party within the application context
     */
    public static void sendBroadcast() {

        Intent i = new Intent(PRICING_UPDATED_NOTIFICATION);
        // Carries no extras; receivers only learn that pricing changed, not what changed.
        LocalBroadcastManager.getInstance(VPApplication.staticContext).sendBroadcast(i);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent is ignored, so any broadcast with this action triggers a refresh.
        onPricingUpdated();
    }

    /**
     * Abstract method to be implemented in any class willing to register to the pricing updated notification.
     */
    public abstract void onPricingUpdated();
}
