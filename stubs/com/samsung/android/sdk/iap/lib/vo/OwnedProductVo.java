// Stand-in for the Samsung IAP library: one owned item.
package com.samsung.android.sdk.iap.lib.vo;

public final class OwnedProductVo {

    private final String itemId;
    private final String type;
    private final boolean isConsumable;
    private final String paymentId;
    private final String purchaseId;
    private final String passThroughParam;

    /**
     * Takes these six fields directly, while the library's OwnedProductVo parses them and others
     * from a JSON string.
     */
    public OwnedProductVo(String itemId, String type, boolean isConsumable, String paymentId, String purchaseId, String passThroughParam) {
        this.itemId = itemId;
        this.type = type;
        this.isConsumable = isConsumable;
        this.paymentId = paymentId;
        this.purchaseId = purchaseId;
        this.passThroughParam = passThroughParam;
    }

    public String getItemId() {
        return itemId;
    }

    public String getType() {
        return type;
    }

    public boolean getIsConsumable() {
        return isConsumable;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getPassThroughParam() {
        return passThroughParam;
    }
}
