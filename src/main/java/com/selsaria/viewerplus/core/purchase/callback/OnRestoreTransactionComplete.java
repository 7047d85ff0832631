package com.selsaria.viewerplus.core.purchase.callback;

/**
 * Called once by IPurchaseManager.restoreTransactions when the restore ends, also on failure.
 */
public interface OnRestoreTransactionComplete
{
	/**
	 * Takes no arguments, so it does not tell whether the restore succeeded.
	 */
	void onRestoreTransactionComplete();
}
