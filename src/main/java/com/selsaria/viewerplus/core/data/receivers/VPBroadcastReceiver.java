package com.selsaria.viewerplus.core.data.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;

import com.selsaria.androidlogger.XRLog;

/**
 * Abstract base class which represents a broadcast receiver utilized within the viewer plus context
 */
public abstract class VPBroadcastReceiver extends BroadcastReceiver{

    private boolean registered = false;

    /**
     * Method used to register a broadcast receiver with a given context.
     * @param context context to which the broadcast receiver will be registered to
     */
    public void registerReceiver(Context context) {
        // Only sets the flag; each subclass performs the actual registration after calling this.
        registered = true;
    }

    /**
     * Method used to unregister a broadcast receiver from a given context.
     * @param context context to which the broadcast receiver will be unregistered from
     */
    public synchronized void unregisterReceiver(Context context) {
        // Unregistering a receiver that was never registered is logged instead of being passed to
        // the manager.
        if(registered) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            // Reset so a second unregister call only logs, and a later registerReceiver can
            // register again.
            registered = false;
        }
        else {
            XRLog.d("Unregister Receiver: register was not registered!");
        }
    }
}
