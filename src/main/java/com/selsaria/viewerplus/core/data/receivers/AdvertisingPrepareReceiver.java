/*
 * Carries a payload-free "advertising prepared" signal through LocalBroadcastManager, and each
 * delivery becomes one onAdvertisingPrepared call.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public abstract class AdvertisingPrepareReceiver extends VPBroadcastReceiver
{
	private static final String PREPARE_NOTIFICATION = "com.selsaria.viewerplus.core.data.advertising.AdvertisingPrepareNotification";

	/**
	 * This class does not call super.registerReceiver, unlike its sibling receivers. It registers
	 * only with the local broadcast manager.
	 */
	public void registerReceiver(Context context)
	{
		IntentFilter filter = new IntentFilter(PREPARE_NOTIFICATION);
		LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// The intent's extras are ignored, so an intent from getIntent or sendBroadcast works the
		// same way.
		onAdvertisingPrepared();
	}

	public abstract void onAdvertisingPrepared();

	public static void sendBroadcast(Context context)
	{
		Intent i = new Intent(PREPARE_NOTIFICATION);
		LocalBroadcastManager.getInstance(context).sendBroadcast(i);
	}

	public static Intent getIntent()
	{
		return new Intent(PREPARE_NOTIFICATION);
	}

	
}
