package com.selsaria.viewerplus.core.data.advertising.callback;

/**
 * Results of IAdvertisingManager.fetch: the descriptor step, then the whole fetch with its banners.
 */
public interface AdvertisingFetchCallback {

	void onPrefetchComplete(boolean success);

	/**
	 * success covers the banners too, not only the descriptor step.
	 */
	void onFetchComplete(boolean success);
}
