// Stand-in for the Huawei HMS tasks failure listener (no HMS on this device).
package com.huawei.hmf.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
