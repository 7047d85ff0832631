package com.selsaria.viewerplus.core.purchase.callback;

/**
 * Called exactly once by IPurchaseManager.startUp, on the main thread, whatever the outcome.
 */
public interface OnPurchaseManagerStartupFinished
{
	/**
	 * success is false when Play billing setup fails or the service disconnects first.
	 */
	void onStartupFinished(boolean success);
}
