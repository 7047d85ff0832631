/*
 * Broadcasts that a page's bookmark state changed and calls onBookmarkPageStatusChanged with the
 * page id and new state.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

public abstract class BookmarkPageStatusReceiver extends VPBroadcastReceiver
{
	public static final String BOOKMARK_PAGE_STATUS_NOTIFICATION = "com.selsaria.viewerplus.viewer.bookmarkPageStatus";
	public static final String EXTRA_BOOKMARK_NEW_STATUS = "extraBookmarkNewStatus";
	/**
	 * This key has the same value as BindedPageStatusReceiver.EXTRA_PAGE_ID. The two broadcasts
	 * still do not mix, because their action strings differ.
	 */
	public static final String EXTRA_PAGE_ID = "extraPageId";

	public BookmarkPageStatusReceiver()
	{
		super();
	}

	public void registerReceiver(Context context)
	{
		super.registerReceiver(context);
		IntentFilter filter = new IntentFilter(BOOKMARK_PAGE_STATUS_NOTIFICATION);
		LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
	}

	public static void sendBroadcast( Context context, boolean newStatus, long pageId)
	{
		Intent i = new Intent(BOOKMARK_PAGE_STATUS_NOTIFICATION);
		i.putExtra(EXTRA_BOOKMARK_NEW_STATUS, newStatus);
		// Stored as a long and read back with getLong. A missing id reads as 0, and a missing
		// status reads as false.
		i.putExtra(EXTRA_PAGE_ID, pageId);
		LocalBroadcastManager.getInstance(context).sendBroadcast(i);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Bundle b = intent.getExtras();
		long pageId = b.getLong(EXTRA_PAGE_ID);
		boolean newStatus = b.getBoolean(EXTRA_BOOKMARK_NEW_STATUS);
		
		// The callback takes the page id first, while sendBroadcast takes the status first.
		onBookmarkPageStatusChanged(pageId,newStatus);
	}

	public abstract void onBookmarkPageStatusChanged(long pageId,boolean newStatus);



}
