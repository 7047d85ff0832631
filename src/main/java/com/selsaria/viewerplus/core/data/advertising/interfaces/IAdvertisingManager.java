/*
 * Contract for the component that loads ad banner data and serves it by BannerPosition. It offers
 * each position's action, its image for a given orientation, its banner data and its display
 * duration. It also handles banner clicks with their tracking type, names the current banner set,
 * and releases resources in onDestroy.
 */
package com.selsaria.viewerplus.core.data.advertising.interfaces;

import android.graphics.Bitmap;

import com.selsaria.viewerplus.core.data.advertising.BannerOrientation;
import com.selsaria.viewerplus.core.data.advertising.BannerPosition;
import com.selsaria.viewerplus.core.data.advertising.callback.AdvertisingFetchCallback;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IAction;
import com.selsaria.viewerplus.core.data.advertising.pojo.interfaces.IBanner;
import com.selsaria.viewerplus.core.tracker.VPTrackerEvent2;

public interface IAdvertisingManager {

	/**
	 * Loading reports through the callback instead of through a return value.
	 */
	public void fetch(AdvertisingFetchCallback cb);

	public void handleBannerClick(IAction action, BannerPosition bannerPosition, VPTrackerEvent2.VPTrackerBannerType bannerType);

	public void onDestroy();

	public IAction requestBannerAction(BannerPosition bannerPosition);

	public Bitmap requestBanner(BannerPosition bannerPosition, BannerOrientation orientation);

	public IBanner requestBannerData(BannerPosition bannerPosition);

	int requestBannerDuration(BannerPosition bannerPos);

	public String getCurrentBannerSetName();
}
