/*
 * Has a single constructor that takes a Context and stores nothing.
 */
package com.selsaria.viewerplus.core.purchase.receipts;

import android.content.Context;

public class ReceiptPersister
{
	public ReceiptPersister(Context context)
	{
	}
}
