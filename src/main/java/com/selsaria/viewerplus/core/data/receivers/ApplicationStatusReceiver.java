/*
 * Sends the app's foreground or background state over a local broadcast and passes it to
 * onApplicationStatusChanged. The status travels as an enum ordinal and is mapped back by index on
 * receipt.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

public abstract class ApplicationStatusReceiver extends VPBroadcastReceiver
{
	private static final String EXTRA_APPLICATION_STATUS = "applicationStatus";
	private static final String APPLICATION_STATUS_NOTIFICATIONS = "com.selsaria.viewerplus.applicationStatusReceiver";
	public static enum ApplicationStatus
	{
		BACKGROUND,FOREGROUND
	}
	
	public ApplicationStatusReceiver()
	{
		super();
	}

	public void registerReceiver(Context context)
	{
		super.registerReceiver(context);
		IntentFilter filter = new IntentFilter(APPLICATION_STATUS_NOTIFICATIONS );
		LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
	}

	public static void sendBroadcast(Context context, ApplicationStatus status)
	{
		Intent i = new Intent(APPLICATION_STATUS_NOTIFICATIONS);
		// The ordinal is sent instead of the enum, and onReceive indexes values() with it.
		// Reordering BACKGROUND and FOREGROUND changes what each number means.
		i.putExtra(EXTRA_APPLICATION_STATUS, status.ordinal());
		LocalBroadcastManager.getInstance(context).sendBroadcast(i);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Bundle b = intent.getExtras();
		// If the extra is missing, getInt returns 0, which maps to BACKGROUND.
		int status = b.getInt(EXTRA_APPLICATION_STATUS);
		
		onApplicationStatusChanged(ApplicationStatus.values()[status]);
	}
	
	public abstract void onApplicationStatusChanged(ApplicationStatus status);
	
}
