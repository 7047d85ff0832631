/*
 * Exposes one product row, held as a column-name map, through typed getters that read the
 * content_sku, product_sku, type and store columns and cast each to String. unwrap returns that
 * same map, so changes made through it show in the getters.
 */
package com.selsaria.viewerplus.core.data.sources.catalog.wrapper;

import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IPurchaseableProduct;
import com.selsaria.viewerplus.core.data.wrapper.Wrapper;

import java.util.Map;

/**
 * Row view of one purchaseable_product row; the content sku is stored lower-cased.
 */
public class PurchasableProductWrapper implements IPurchaseableProduct, Wrapper {

    /**
     * Holds the exact map passed to the constructor, not a copy.
     */
    Map<String, Object> row;

    public PurchasableProductWrapper(Map<String, Object> row) {
        this.row = row;
    }

    @Override
    public Map<String, Object> unwrap() {
        return this.row;
    }

    @Override
    public String getContentSku() {
        // A missing column gives null. A column holding a non-String value makes this cast throw
        // ClassCastException, and the same holds for the other getters.
        return (String) row.get("content_sku");
    }

    @Override
    public String getProductSku() {
        return (String) row.get("product_sku");
    }

    @Override
    public String getType() {
        return (String) row.get("type");
    }

    @Override
    public String getStore() {
        return (String) row.get("store");
    }

    @Override
    public String toString() {
        return this.row.toString();
    }
}
