package com.selsaria.viewerplus.core.purchase;

/**
 * Kinds of store product.
 */
public enum PurchasableItemType
{
	CONSUMABLE,
	NOT_CONSUMABLE,
	/**
	 * PlaystorePurchaseManager queries SUBSCRIPTION skus as Play subs and every other kind as
	 * in-app.
	 */
	SUBSCRIPTION;
}
