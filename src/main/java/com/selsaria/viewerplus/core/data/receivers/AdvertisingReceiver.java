/*
 * Multiplexes three advertising events over one local broadcast action, using a NotificationType
 * extra to tell them apart. The static senders build the intent with a type and its matching
 * extras. onReceive reads the type back and calls one of three abstract callbacks, so each sender
 * and its case in the switch must agree on the extra keys.
 */
package com.selsaria.viewerplus.core.data.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.advertising.BannerOrientation;
import com.selsaria.viewerplus.core.data.advertising.BannerPosition;
import com.selsaria.viewerplus.core.data.service.enums.DownloadResult;

public abstract class AdvertisingReceiver extends VPBroadcastReceiver
{
	public static final String ADVERTISING_NOTIFICATION = "com.selsaria.viewerplus.adv.notification";
	private static final String DOWNLOAD_RESULT = "result";
	private static final String TYPE = "type";
	private static final String BANNER_POSITION = "position";
	private static final String BANNER_ORIENTATION = "orientation";
	private static final String BANNER_SET_NAME = "setName";

	/**
	 * The enum travels as a Serializable extra and is cast back in onReceive. This keeps the
	 * switch typed, with no ordinal mapping.
	 */
	private enum NotificationType
	{
		SET_CHANGED, ADV_DOWNLOADED, SINGLE_BANNER_CHANGED,
	};

	public AdvertisingReceiver()
	{
		super();
	}

	public void registerReceiver(Context context)
	{
		// Registers with the base class first, then adds the local registration for
		// ADVERTISING_NOTIFICATION.
		super.registerReceiver(context);
		IntentFilter filter = new IntentFilter(ADVERTISING_NOTIFICATION);
		LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
	}

	public void unregisterReceiver(Context context)
	{
		// Only the base class is asked to unregister. This method does nothing for the local
		// registration itself.
		super.unregisterReceiver(context);

	}

	/**
	 * The static senders use VPApplication.staticContext instead of taking a Context, so they can
	 * be called from code that has none.
	 */
	public static void sendBroadcastSetChangedNotification()
	{
		Intent i = new Intent(ADVERTISING_NOTIFICATION);
		i.putExtra(TYPE, NotificationType.SET_CHANGED);
		LocalBroadcastManager.getInstance(VPApplication.staticContext).sendBroadcast(i);
	}

	public static void sendBroadcastBannerDownloadedNotification(String setName, BannerPosition position,
			BannerOrientation orientation, DownloadResult result)
	{
		Intent i = new Intent(ADVERTISING_NOTIFICATION);
		i.putExtra(TYPE, NotificationType.ADV_DOWNLOADED);
		i.putExtra(BANNER_POSITION, position);
		i.putExtra(BANNER_ORIENTATION, orientation);
		i.putExtra(BANNER_SET_NAME, setName);
		i.putExtra(DOWNLOAD_RESULT, result);
		LocalBroadcastManager.getInstance(VPApplication.staticContext).sendBroadcast(i);
	}

	public static void sendBroadcastSingleBannerChangedNotification(BannerPosition position)
	{
		Intent i = new Intent(ADVERTISING_NOTIFICATION);
		i.putExtra(TYPE, NotificationType.SINGLE_BANNER_CHANGED);
		i.putExtra(BANNER_POSITION, position);
		LocalBroadcastManager.getInstance(VPApplication.staticContext).sendBroadcast(i);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Bundle b = intent.getExtras();
		NotificationType type = null;

		// If an intent reaches this receiver without a TYPE extra, the value is null, and
		// switching on a null enum throws NullPointerException.
		type = (NotificationType) b.getSerializable(TYPE);

		switch (type)
		{
			case SET_CHANGED:
				onReceiveBannerSetChanged();
				break;
			case ADV_DOWNLOADED:
				// Each extra is read with the same key the sender used. A missing key yields null,
				// which is passed on to the callback.
				this.onReceiveBannerDownloadedNotification(b.getString(BANNER_SET_NAME),
						(BannerPosition) b.getSerializable(BANNER_POSITION),
						(BannerOrientation) b.getSerializable(BANNER_ORIENTATION),
						(DownloadResult) b.getSerializable(DOWNLOAD_RESULT));
				break;
			case SINGLE_BANNER_CHANGED:
				// Only the position is read here, because
				// sendBroadcastSingleBannerChangedNotification puts nothing else.
				this.onReceiveSingleBannerChangedNotification((BannerPosition) b.getSerializable(BANNER_POSITION));
				break;
		}

	}

	public abstract void onReceiveBannerDownloadedNotification(String setName, BannerPosition pos,
			BannerOrientation orientation, DownloadResult result);

	public abstract void onReceiveBannerSetChanged();

	public abstract void onReceiveSingleBannerChangedNotification(BannerPosition pos);

}
