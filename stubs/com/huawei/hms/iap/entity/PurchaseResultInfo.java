// Stand-in for the Huawei IAP entity: the payment screen's result (purchase data, signature, error message).
package com.huawei.hms.iap.entity;

/**
 * Holds purchase data, signature and error message; unlike the HMS class it has no return code.
 */
public class PurchaseResultInfo {

    private String inAppPurchaseData;
    private String inAppDataSignature;
    private String errMsg;

    public PurchaseResultInfo() {
    }

    public PurchaseResultInfo(String inAppPurchaseData, String inAppDataSignature, String errMsg) {
        this.inAppPurchaseData = inAppPurchaseData;
        this.inAppDataSignature = inAppDataSignature;
        this.errMsg = errMsg;
    }

    public String getInAppPurchaseData() {
        return inAppPurchaseData;
    }

    public void setInAppPurchaseData(String inAppPurchaseData) {
        this.inAppPurchaseData = inAppPurchaseData;
    }

    public String getInAppDataSignature() {
        return inAppDataSignature;
    }

    public void setInAppDataSignature(String inAppDataSignature) {
        this.inAppDataSignature = inAppDataSignature;
    }

    public String getErrMsg() {
        return errMsg;
    }
}
