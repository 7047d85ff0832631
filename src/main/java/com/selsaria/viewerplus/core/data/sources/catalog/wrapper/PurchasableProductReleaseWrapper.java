/*
 * Exposes a row that ties a purchasable product SKU to one issue, with its content SKU, store,
 * type, group SKU and purchase flag, through IPurchaseableProductRelease. IssueRelease groups
 * these rows by product and group SKU and splits their issue ids by the purchase flag.
 */
package com.selsaria.viewerplus.core.data.sources.catalog.wrapper;

import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IPurchaseableProductRelease;
import com.selsaria.viewerplus.core.data.wrapper.Wrapper;

import java.util.Map;

public class PurchasableProductReleaseWrapper implements IPurchaseableProductRelease, Wrapper {

    Map<String, Object> row;

    public PurchasableProductReleaseWrapper(Map<String, Object> row) {
        this.row = row;
    }

    @Override
    public Map<String, Object> unwrap() {
        return this.row;
    }

    @Override
    public String getPurchaseableProductSku() {
        // Lowercased so rows that differ only in case, such as "ABC" and "abc", count as the same
        // product when IssueRelease compares them; a missing value throws NullPointerException.
        return ((String) row.get("purchaseable_product_sku")).toLowerCase();
    }

    @Override
    public String getContentSku() {
        return ((String) row.get("content_sku")).toLowerCase();
    }

    @Override
    public String getStore() {
        return (String) row.get("store");
    }

    @Override
    public String getType() {
        return (String) row.get("type");
    }

    @Override
    public Boolean isPurchase() {
        // Boxed, so a missing flag comes back as null; IssueRelease unboxes it and then throws.
        return (Boolean) row.get("purchase");
    }

    @Override
    public String toString() {
        return this.row.toString();
    }

    @Override
    public Long getIssueId() {
        return (Long) row.get("issue_id");
    }

    @Override
    public String getGroupSku() {
        // Not lowercased, unlike the product SKU, so group SKUs are compared with their case.
        return (String) row.get("group_sku");
    }

}
