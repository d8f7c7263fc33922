// Stand-in for the Amazon In-App Purchasing API: kinds of product.
package com.amazon.device.iap.model;

public enum ProductType {
    CONSUMABLE, ENTITLED, SUBSCRIPTION
}
