// Stand-in for the Samsung IAP library: its constants (the operation modes).
package com.samsung.android.sdk.iap.lib.helper;

public final class HelperDefine {

    private HelperDefine() {
    }

    public enum OperationMode {
        OPERATION_MODE_PRODUCTION,
        OPERATION_MODE_TEST,
        OPERATION_MODE_TEST_FAILURE
    }
}
