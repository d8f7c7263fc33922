// Stand-in for the Huawei IAP entity: answer to a purchase request; its status opens the payment screen.
package com.huawei.hms.iap.entity;

import com.huawei.hms.support.api.client.Result;
import com.huawei.hms.support.api.client.Status;

public class PurchaseIntentResult extends Result {

    public PurchaseIntentResult(Status status) {
        super(status);
    }
}
