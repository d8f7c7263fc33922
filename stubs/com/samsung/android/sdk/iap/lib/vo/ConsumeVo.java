// Stand-in for the Samsung IAP library: the outcome of consuming one purchase.
package com.samsung.android.sdk.iap.lib.vo;

public final class ConsumeVo {

    private final String purchaseId;
    private final int statusCode;
    private final String statusString;

    /**
     * Takes its fields directly, while the library's ConsumeVo parses them from a JSON string.
     */
    public ConsumeVo(String purchaseId, int statusCode, String statusString) {
        this.purchaseId = purchaseId;
        this.statusCode = statusCode;
        this.statusString = statusString;
    }

    public String dump() {
        return "purchaseId: " + purchaseId + ", statusCode: " + statusCode + ", statusString: " + statusString;
    }
}
