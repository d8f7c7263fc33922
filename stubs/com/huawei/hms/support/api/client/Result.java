// Stand-in for the Huawei HMS result base class: a result that may carry a status.
package com.huawei.hms.support.api.client;

public abstract class Result {

    private Status status;

    protected Result() {
    }

    protected Result(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
