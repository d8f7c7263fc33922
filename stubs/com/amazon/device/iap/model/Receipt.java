// Stand-in for the Amazon In-App Purchasing API: proof of one purchase.
package com.amazon.device.iap.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library also offers getProductType, getPurchaseDate and isCanceled; here type and date show
 * only in toJSON.
 */
public final class Receipt {

    private final String receiptId;
    private final String sku;
    private final ProductType productType;
    private final long purchaseDate;

    public Receipt(String receiptId, String sku, ProductType productType, long purchaseDate) {
        this.receiptId = receiptId;
        this.sku = sku;
        this.productType = productType;
        this.purchaseDate = purchaseDate;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public String getSku() {
        return sku;
    }

    public JSONObject toJSON() {
        try {
            return new JSONObject()
                    .put("receiptId", receiptId)
                    .put("sku", sku)
                    .put("itemType", productType.name())
                    .put("purchaseDate", purchaseDate);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
