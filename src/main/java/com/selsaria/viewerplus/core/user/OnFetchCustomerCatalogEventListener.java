package com.selsaria.viewerplus.core.user;

/**
 * Result of a customer catalog fetch.
 */
public interface OnFetchCustomerCatalogEventListener {
	void onFetchCustomerCatalogSuccess();

	void onFetchCustomerCatalogFail(String message);
}
