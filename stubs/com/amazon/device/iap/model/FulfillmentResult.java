// Stand-in for the Amazon In-App Purchasing API: what the app did with a purchase.
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    /**
     * The library also has UNAVAILABLE; this stub has FULFILLED only.
     */
    FULFILLED
}
