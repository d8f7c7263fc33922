// Stand-in for the Huawei IAP entity: owned purchases as three lists in step (product ids, purchase data, signatures).
package com.huawei.hms.iap.entity;

import com.huawei.hms.support.api.client.Result;
import com.huawei.hms.support.api.client.Status;

import java.util.List;

/**
 * Holds three lists in step, as given, with no continuation token for further pages, unlike the
 * HMS result.
 */
public class OwnedPurchasesResult extends Result {

    private final List<String> itemList;
    private final List<String> inAppPurchaseDataList;
    private final List<String> inAppSignature;

    public OwnedPurchasesResult(Status status, List<String> itemList, List<String> inAppPurchaseDataList, List<String> inAppSignature) {
        super(status);
        this.itemList = itemList;
        this.inAppPurchaseDataList = inAppPurchaseDataList;
        this.inAppSignature = inAppSignature;
    }

    public List<String> getItemList() {
        return itemList;
    }

    public List<String> getInAppPurchaseDataList() {
        return inAppPurchaseDataList;
    }

    public List<String> getInAppSignature() {
        return inAppSignature;
    }
}
