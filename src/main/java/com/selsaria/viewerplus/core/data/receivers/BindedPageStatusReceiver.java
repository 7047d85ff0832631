/*
 * Broadcasts that a page's bound state changed and calls onBindPageStatusChanged with the page id
 * and new state. The action and extra keys are public so that other code can build or match the
 * same intent.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

public abstract class BindedPageStatusReceiver extends VPBroadcastReceiver
{
	public static final String BINDED_PAGE_STATUS_NOTIFICATION = "com.selsaria.viewerplus.viewer.bindedPageStatus";
	public static final String EXTRA_BINDED_NEW_STATUS = "extraBindedNewStatus";
	public static final String EXTRA_PAGE_ID = "extraPageId";

	public BindedPageStatusReceiver()
	{
		super();
	}

	public void registerReceiver(Context context)
	{
		super.registerReceiver(context);
		IntentFilter filter = new IntentFilter(BINDED_PAGE_STATUS_NOTIFICATION);
		LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
	}

	public static void sendBroadcast( Context context, boolean newStatus, long pageId)
	{
		Intent i = new Intent(BINDED_PAGE_STATUS_NOTIFICATION);
		i.putExtra(EXTRA_BINDED_NEW_STATUS, newStatus);
		// The page id is put as a primitive long, which matches the getLong read in onReceive. A
		// missing extra reads as 0, and a missing status reads as false.
		i.putExtra(EXTRA_PAGE_ID, pageId);
		LocalBroadcastManager.getInstance(context).sendBroadcast(i);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Bundle b = intent.getExtras();
		boolean newStatus = b.getBoolean(EXTRA_BINDED_NEW_STATUS);
		long pageId = b.getLong(EXTRA_PAGE_ID);
		
		// The callback takes the page id first, while sendBroadcast takes the status first.
		onBindPageStatusChanged(pageId, newStatus);
	}

	public abstract void onBindPageStatusChanged(long pageId,boolean newStatus);



}
