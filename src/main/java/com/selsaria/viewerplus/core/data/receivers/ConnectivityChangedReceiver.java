/*
 * Relays a connected or disconnected flag over a local broadcast to onConnectivityChanged. This
 * receiver only forwards the value that sendBroadcast is given.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public abstract class ConnectivityChangedReceiver extends VPBroadcastReceiver
{
	private static final String EXTRA_IS_CONNECTED = "isConnected";
	private static final String CONNECTIVITY_CHANGED_NOTIFICATIONS = "com.selsaria.viewerplus.ConnectivityChangedReceiver";

	public ConnectivityChangedReceiver()
	{
		super();
	}

	public void registerReceiver(Context context)
	{
		super.registerReceiver(context);
		IntentFilter filter = new IntentFilter(CONNECTIVITY_CHANGED_NOTIFICATIONS);
		LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
	}

	public static void sendBroadcast(Context context, boolean isConnected)
	{
		Intent i = new Intent(CONNECTIVITY_CHANGED_NOTIFICATIONS);
		i.putExtra(EXTRA_IS_CONNECTED, isConnected);
		LocalBroadcastManager.getInstance(context).sendBroadcast(i);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// An intent without extras would make getExtras return null here. A missing flag reads as
		// false, which reports disconnected.
		onConnectivityChanged(intent.getExtras().getBoolean(EXTRA_IS_CONNECTED));
	}

	public abstract void onConnectivityChanged(boolean isConnected);

}
