// Stand-in for the Huawei IAP entity: answer to the environment check (0 ready).
package com.huawei.hms.iap.entity;

import com.huawei.hms.support.api.client.Result;
import com.huawei.hms.support.api.client.Status;

public class IsEnvReadyResult extends Result {

    private final int returnCode;
    private final String carrierId;

    public IsEnvReadyResult(int returnCode, Status status, String carrierId) {
        super(status);
        this.returnCode = returnCode;
        this.carrierId = carrierId;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public String getCarrierId() {
        return carrierId;
    }
}
