// Stand-in for the Huawei IAP entity: request for a store screen (2 = subscription management).
package com.huawei.hms.iap.entity;

public class StartIapActivityReq {

    private int type;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
