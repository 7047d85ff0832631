/*
 * Four cases a purchase flow can fall into, from standard to unreleased.
 */
package com.selsaria.viewerplus.core.purchase;

public enum PurchaseCase
{
	STANDARD,
	NEED_PURCHASE,
	MULTIPLE_PURCHASE,
	NO_RELEASE;
}
