// Stand-in for the Huawei IAP entity: one purchase, read from the store's JSON.
package com.huawei.hms.iap.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppPurchaseData {

    private final JSONObject json;

    public InAppPurchaseData(String purchaseData) throws JSONException {
        json = new JSONObject(purchaseData);
    }

    public String getProductId() {
        return json.optString("productId");
    }

    /** 0 purchased, 1 cancelled, 2 refunded; Integer.MIN_VALUE while not settled. */
    public int getPurchaseState() {
        return json.optInt("purchaseState", Integer.MIN_VALUE);
    }

    public String getOrderID() {
        return json.optString("orderId");
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }
}
