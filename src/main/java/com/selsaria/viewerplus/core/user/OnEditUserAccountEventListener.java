package com.selsaria.viewerplus.core.user;

/**
 * Result of a privacy consents change.
 */
public interface OnEditUserAccountEventListener {
	void onEditAccountSuccess();

	void onEditAccountFail(String message);
}
