// Stand-in for the Huawei HMS tasks success listener (no HMS on this device).
package com.huawei.hmf.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
