package com.selsaria.viewerplus.core.user;

/**
 * Result of a coupon activation.
 */
public interface OnSendCouponEventListener {
	void onSendCouponSuccess();

	void onSendCouponFail(String message);
}
