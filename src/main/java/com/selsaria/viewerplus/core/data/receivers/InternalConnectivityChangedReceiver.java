/*
 * Watches system connectivity broadcasts and tells a subclass when the active network's state
 * changes. Unlike the other receivers here, it registers with the Context itself and not with
 * LocalBroadcastManager, since CONNECTIVITY_ACTION is sent by the system. Each onReceive reduces
 * the active network to one NetworkInfo.State and compares it with the state kept from the
 * previous call; it calls onConnectionStatusChanged only when the two differ. The other-network,
 * mobile and wifi lookups feed only the log.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public abstract class InternalConnectivityChangedReceiver extends BroadcastReceiver {

    /**
     * State seen on the previous onReceive. It is null until the first broadcast, which only sets
     * the baseline. Unregistering does not reset it, so a re-registered instance compares against
     * its old value.
     */
    private NetworkInfo.State mCurrentState = null;

    abstract public void onConnectionStatusChanged(boolean connected);

    public void registerReceiver(Context context) {
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(this, new IntentFilter(filter));
        Log.d("ConnectivityChangedReceiver", "REGISTER INSTANCE " + this + ", context: " + context);
    }

    /**
     * Must be called on the same context passed to registerReceiver; Android throws if this
     * receiver is not registered there.
     */
    public synchronized void unregisterReceiver(Context context) {
        context.unregisterReceiver(this);
        Log.d("ConnectivityChangedReceiver", "UNREGISTER INSTANCE " + this + ", context: " + context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("ConnectivityChangedReceiver", "*********** ON RECEIVE *************");

        // Placeholder only: both branches below overwrite it.
        NetworkInfo.State currentState = NetworkInfo.State.UNKNOWN;


        if (intent != null)
            Log.i("ConnectivityChangedReceiver", "intent action is: " + intent.getAction());

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
        if (activeNetwork != null) {
            Log.i("ConnectivityChangedReceiver", "Active NetworkInfo getState: " + activeNetwork.getState());
            if (activeNetwork.getState() == NetworkInfo.State.CONNECTED) {
                Log.e("ConnectivityChangedReceiver", "CONNECTED!");
            } else {
                Log.e("ConnectivityChangedReceiver", "DISCONNECTED!");
            }
            currentState = activeNetwork.getState();
        } else {
            Log.i("ConnectivityChangedReceiver", "Active NetworkInfo is null!");
            Log.e("ConnectivityChangedReceiver", "DISCONNECTED!");
            // No active network counts as DISCONNECTED, so losing every network still shows up as
            // a change from CONNECTED.
            currentState = NetworkInfo.State.DISCONNECTED;
        }
        NetworkInfo activeOther = intent.getParcelableExtra("otherNetwork");
        if (activeOther != null) {
            Log.i("ConnectivityChangedReceiver", "otherNetworkInfo: " + activeOther);
        } else {
            Log.i("ConnectivityChangedReceiver", "otherNetworkInfo is NULL!");
        }

        NetworkInfo conn = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (conn != null)
            Log.i("ConnectivityChangedReceiver", "MOBILE state: " + conn.getState());
        conn = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (conn != null)
            Log.i("ConnectivityChangedReceiver", "WIFI state: " + conn.getState());

        // Only notify on an actual change after the first observed state
        if (mCurrentState != null && mCurrentState != currentState) {
            // connected is true only for CONNECTED; every other state, SUSPENDED and UNKNOWN
            // included, reports false. Example: a stored CONNECTING followed by DISCONNECTED still
            // calls the handler with false, because the states differ even though neither one was
            // connected.
            boolean connected = currentState == NetworkInfo.State.CONNECTED;
            notifyConnectionStatusChanged(connected);
        }
        // Stored after the comparison, and even when no notification went out, so the next
        // broadcast is always compared with this one.
        mCurrentState = currentState;
        Log.d("ConnectivityChangedReceiver", "*********** ON RECEIVE END *************");
    }

    private void notifyConnectionStatusChanged(boolean connected) {
        Log.d("ConnectivityChangedReceiver", "-->> notifyConnectionStatusChanged: CONNECTED -> " + connected);
        onConnectionStatusChanged(connected);
    }
}
