package com.selsaria.viewerplus.core.data.sources.applicationutils.interfaces;

import com.selsaria.viewerplus.core.purchase.receipts.pojo.ReceiptResponse;

import java.util.List;
import java.util.Map;

/**
 * Contract for the purchase authorization ids stored per SKU.
 */
public interface IPurchaseDataSource {
    /**
     * Keys are authorization ids; each value holds the skus that authorization unlocks, as the
     * purchases server replies.
     */
    void savePurchaseAuthorizations(Map<String, ReceiptResponse> purchaseResponse);
    int deletePurchaseAuthorizations(String purchaseAuthId);
    String getAuthorizationId(String sku);
    /**
     * Authorization id keyed by SKU.
     */
    Map<String, String> getAllAuthorizations();
    /**
     * Only the ids, without the skus they map to.
     */
    List<String> getAllAuthorizationsIds();
}
