/*
 * Sends a signal with no payload over a local broadcast and maps each delivery to the no-argument
 * onReceive overload.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public abstract class ExtraPageLinkReceiver extends VPBroadcastReceiver
{
	public static final String GOTO_PAGE_NOTIFICATIONS = "ExtraPageLinkReceiver";


	public ExtraPageLinkReceiver()
	{
		super();
	}

	public void registerReceiver(Context context)
	{
		super.registerReceiver(context);
		IntentFilter filter = new IntentFilter(GOTO_PAGE_NOTIFICATIONS);
		LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
	}

	public static void sendBroadcast(Context context)
	{
		Intent i = new Intent(GOTO_PAGE_NOTIFICATIONS);
		LocalBroadcastManager.getInstance(context).sendBroadcast(i);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// The intent is not read, so any broadcast with this action triggers the callback.
		onReceive();
	}

	public abstract void onReceive();

}
