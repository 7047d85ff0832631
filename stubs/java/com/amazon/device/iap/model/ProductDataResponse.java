// Stand-in for the Amazon In-App Purchasing API (com.amazon.device.iap, not served on Maven Central).
package com.amazon.device.iap.model;

import java.util.Map;

/**
 * Has no getUnavailableSkus(), unlike the real response.
 */
public final class ProductDataResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    private final RequestStatus mStatus;
    private final Map<String, Product> mProductData;

    public ProductDataResponse(RequestStatus status, Map<String, Product> productData) {
        mStatus = status;
        mProductData = productData;
    }

    public RequestStatus getRequestStatus() {
        return mStatus;
    }

    public Map<String, Product> getProductData() {
        return mProductData;
    }
}
