package com.selsaria.viewerplus.core.user;

/**
 * Result of an external subscription activation.
 */
public interface OnSendExternalSubscriptionEventListener {
	void onSendExternalSubscriptionSuccess();

	void onSendExternalSubscriptionFail(String message);
}
