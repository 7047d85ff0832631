package com.selsaria.viewerplus.core.user;

/**
 * Result of a registration; the success message carries the coupon outcome, if any.
 */
public interface OnSignInEventListener {
	void onSignInSuccess(String message);

	void onSignInFail(String message);
}
