// Stand-in for the Samsung IAP library: the record of a completed payment.
package com.samsung.android.sdk.iap.lib.vo;

public final class PurchaseVo {

    private final String itemId;
    private final String paymentId;
    private final String purchaseId;
    private final String verifyUrl;

    /**
     * Takes these four fields directly, while the library's PurchaseVo parses them and others from
     * JSON.
     */
    public PurchaseVo(String itemId, String paymentId, String purchaseId, String verifyUrl) {
        this.itemId = itemId;
        this.paymentId = paymentId;
        this.purchaseId = purchaseId;
        this.verifyUrl = verifyUrl;
    }

    public String getItemId() {
        return itemId;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getVerifyUrl() {
        return verifyUrl;
    }
}
