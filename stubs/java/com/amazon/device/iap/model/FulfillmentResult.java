// Stand-in for the Amazon In-App Purchasing API (com.amazon.device.iap, not served on Maven Central).
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED,
    UNAVAILABLE
}
