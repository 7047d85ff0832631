/*
 * Delivers a debug message string over a local broadcast to an abstract onReceive(String)
 * overload.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public abstract class DebugAlertReceiver extends VPBroadcastReceiver
{
	/**
	 * The action is the bare class name, with no package prefix, unlike most of the other
	 * receivers.
	 */
	public static final String DEBUG_ALERT_NOTIFICATION = "DebugAlertReceiver";
	public static final String EXTRA_DEBUG_ALERT_MESSAGE = "message";

	public DebugAlertReceiver()
	{
		super();
	}

	public void registerReceiver(Context context)
	{
		super.registerReceiver(context);
		IntentFilter filter = new IntentFilter(DEBUG_ALERT_NOTIFICATION);
		LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
	}

	public static void sendBroadcast(Context context, String message)
	{
		Intent i = new Intent(DEBUG_ALERT_NOTIFICATION);
		i.putExtra(EXTRA_DEBUG_ALERT_MESSAGE, message);
		LocalBroadcastManager.getInstance(context).sendBroadcast(i);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Forwards to the one-argument overload. A missing message arrives as null.
		onReceive(intent.getExtras().getString(EXTRA_DEBUG_ALERT_MESSAGE));
	}

	public abstract void onReceive(String message);

}
