// Stand-in for the Huawei IAP helper: reads the return code of the payment screen's result.
package com.huawei.hms.iap.util;

import android.content.Intent;

public final class IapClientHelper {

    private IapClientHelper() {
    }

    /** -1 (failed) when there is no result data. */
    public static int parseRespCodeFromIntent(Intent data) {
        return data == null ? -1 : data.getIntExtra("returnCode", -1);
    }
}
