/*
 * Declares a store product record tying group, content and product SKUs to a store, type, purchase
 * flag and issue id.
 */
package com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces;

public interface IPurchaseableProductRelease {

    String getStore();

    String getType();

    String getGroupSku();

    String getContentSku();

    String getPurchaseableProductSku();

    Boolean isPurchase();

    Long getIssueId();
}
