/*
 * Groups the release rows of one purchasable product into a single purchasable item. Their issue
 * ids are split into those the rows mark as purchase and those they do not. The list constructor
 * takes the product SKU and group SKU from the first row and rejects any row that differs, so an
 * instance built that way describes one product within one group. It reports itself to the
 * purchase layer as a non-consumable item with an issue receipt.
 */
package com.selsaria.viewerplus.core.data.sources.catalog.release;

import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.IPurchaseableProductRelease;
import com.selsaria.viewerplus.core.data.ws.Values;
import com.selsaria.viewerplus.core.purchase.IPurchasableItem;
import com.selsaria.viewerplus.core.purchase.PurchasableItemType;

import java.util.ArrayList;
import java.util.List;

public class IssueRelease implements IPurchasableItem {

    public static void processPurchase(final ICatalogItem catalogItem) {
        List<IssueRelease> issueReleases = VPApplication.getInstance().getCatalogManager().getCatalog().getIssueReleases().get(catalogItem.getSku());

    }

    String sku;
    /**
     * Issue ids from rows whose purchase flag is true; the next list holds the ids from all other
     * rows.
     */
    List<Long> purchaseIssueId;
    List<Long> notPurchaseIssueId;

    String groupSku;

    /**
     * Stores the given lists themselves rather than copies, so later changes made by the caller
     * show through the getters.
     */
    public IssueRelease(String groupSku, String productSku, List<Long> purchaseIssueId, List<Long> notPurchaseIssueId) {
        this.groupSku = groupSku;
        this.sku = productSku;
        this.purchaseIssueId = purchaseIssueId;
        this.notPurchaseIssueId = notPurchaseIssueId;
    }

    /**
     * Needs at least one row. The first row's SKUs must be non-null, because every row, the first
     * included, is compared to them with equals.
     */
    public IssueRelease(List<IPurchaseableProductRelease> issueRelease) {
        if (issueRelease == null || issueRelease.size() == 0)
            throw new IllegalStateException("Empty or null list");

        this.purchaseIssueId = new ArrayList<Long>();
        this.notPurchaseIssueId = new ArrayList<Long>();
        this.sku = issueRelease.get(0).getPurchaseableProductSku();
        this.groupSku = issueRelease.get(0).getGroupSku();

        // Example: rows for issues 10, 11 and 12 with purchase flags true, false, true give
        // purchase [10, 12] and notPurchase [11]. A null purchase flag throws when it is unboxed
        // in the if.
        for (IPurchaseableProductRelease release : issueRelease) {
            if (!release.getPurchaseableProductSku().equals(sku))
                throw new IllegalStateException("all product skus must be " + sku);
            if (!release.getGroupSku().equals(groupSku))
                throw new IllegalStateException("all groupSkus must be " + groupSku);
            if (release.isPurchase())
                this.purchaseIssueId.add(release.getIssueId());
            else
                this.notPurchaseIssueId.add(release.getIssueId());
        }
    }

    @Override
    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    /**
     * Returns the live list, so a caller that modifies it changes this release.
     */
    public List<Long> getPurchaseIssueId() {
        return purchaseIssueId;
    }

    public void setPurchaseIssueId(List<Long> purchaseIssueId) {
        this.purchaseIssueId = purchaseIssueId;
    }

    public List<Long> getNotPurchaseIssueId() {
        return notPurchaseIssueId;
    }

    public void setNotPurchaseIssueId(List<Long> notPurchaseIssueId) {
        this.notPurchaseIssueId = notPurchaseIssueId;
    }

    public String getGroupSku() {
        return groupSku;
    }

    @Override
    public String toString() {
        return "grp_sku: " + this.groupSku + " - sku: " + this.sku + " - purchase: " + this.purchaseIssueId + " - notPurchase: " + this.notPurchaseIssueId;
    }

    @Override
    public Values.ReceiptType getReceiptType() {
        return Values.ReceiptType.ISSUE;
    }

    @Override
    public PurchasableItemType getPurchasableItemType() {
        return PurchasableItemType.NOT_CONSUMABLE;
    }

}
