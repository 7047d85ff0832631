package com.selsaria.viewerplus.core.purchase;

import com.selsaria.viewerplus.core.data.ws.Values;

/**
 * Anything a store can sell: the store sku, the receipt type sent to the purchases server and the
 * kind of product.
 */
public interface IPurchasableItem
{
	String getSku();

	/**
	 * Its getValue number is what a receipt carries in its type field.
	 */
	Values.ReceiptType getReceiptType();

	PurchasableItemType getPurchasableItemType();
}
