/*
 * Broadcasts that the advertising view space changed, carrying a magazine id and optionally an
 * issue code and page positions. The page positions are flattened into one semicolon-separated
 * string. Three sendBroadcast overloads fill fewer extras, and onReceive always passes all three
 * values, so callbacks must accept null for the missing ones.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

public abstract class AdvertisingViewSpaceChangedReceiver extends VPBroadcastReceiver
{
	private static final String VIEW_SPACE_CHANGED = "com.selsaria.viewerplus.core.data.advertising.viewSpaceChanged";
	private static final String EXTRA_PAGE_POSITION = "page_position";
	private static final String EXTRA_ISSUE_CODE = "issue_code";
	private static final String EXTRA_MAGAZINE_ID = "magazine_id";

	public void registerReceiver(Context context)
	{
		IntentFilter filter = new IntentFilter(VIEW_SPACE_CHANGED);
		LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Bundle b = intent.getExtras();

		String magazineId = b.getString(EXTRA_MAGAZINE_ID);
		// Defaults to null when a shorter sendBroadcast overload left the value out.
		String issueCode = b.getString(EXTRA_ISSUE_CODE, null);
		String pagePosition = b.getString(EXTRA_PAGE_POSITION, null);

		onAdvertisingViewSpaceChanged(magazineId, issueCode, pagePosition);
	}

	public abstract void onAdvertisingViewSpaceChanged(String magazineId, String issueCode, String pagePosition);

	/**
	 * pagePositions must not be null, because its length is read.
	 */
	public static void sendBroadcast(Context context, String magazineId, String issueCode, Integer[] pagePositions)
	{
		Intent i = new Intent(VIEW_SPACE_CHANGED);
		i.putExtra(EXTRA_MAGAZINE_ID, magazineId);
		i.putExtra(EXTRA_ISSUE_CODE, issueCode);

		// Starts as null so that an empty array sends a null extra instead of an empty string. For
		// example, {3, 4} becomes "3;4", {7} becomes "7", and {} stays null.
		String positions = null;
		for (int k = 0; k < pagePositions.length; k++)
		{

			if (positions == null)
			{
				positions = "";
			}

			positions += pagePositions[k];
			// A separator is added after every element except the last, so there is no trailing
			// ";".
			if (k != pagePositions.length - 1)
			{
				positions += ";";
			}

		}

		i.putExtra(EXTRA_PAGE_POSITION, positions);
		LocalBroadcastManager.getInstance(context).sendBroadcast(i);
	}

	/**
	 * This overload omits the page positions, so the receiver gets null for pagePosition.
	 */
	public static void sendBroadcast(Context context, String magazineId, String issueCode)
	{
		Intent i = new Intent(VIEW_SPACE_CHANGED);
		i.putExtra(EXTRA_MAGAZINE_ID, magazineId);
		i.putExtra(EXTRA_ISSUE_CODE, issueCode);
		LocalBroadcastManager.getInstance(context).sendBroadcast(i);
	}

	/**
	 * This overload sends only the magazine id, so issueCode and pagePosition arrive as null.
	 */
	public static void sendBroadcast(Context context, String magazineId)
	{
		Intent i = new Intent(VIEW_SPACE_CHANGED);
		i.putExtra(EXTRA_MAGAZINE_ID, magazineId);
		LocalBroadcastManager.getInstance(context).sendBroadcast(i);
	}

	public static Intent getIntent()
	{
		return new Intent(VIEW_SPACE_CHANGED);
	}


}
