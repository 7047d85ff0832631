package com.selsaria.viewerplus.core.user;

/**
 * Result of a password change.
 */
public interface OnEditUserPasswordEventListener {
	void onEditPasswordSuccess();

	void onEditPasswordFail(String message);
}
