package com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces;

/**
 * A store product that sells a content sku (an alias of that sku).
 */
public interface IPurchaseableProduct {
    String getContentSku();

    /**
     * The store's own sku; several products may sell the same content sku.
     */
    String getProductSku();

    String getType();

    String getStore();
}
