/*
 * Maps the SDK's Samsung billing operation mode one-to-one onto the Samsung IAP helper's
 * HelperDefine mode, covering PRODUCTION, TEST and TEST_FAILURE.
 */
package games.my.mrgs.billing.internal;

import androidx.annotation.NonNull;

import com.samsung.android.sdk.iap.lib.helper.HelperDefine;

import games.my.mrgs.MRGSExternalSDKParams;

public final class SamsungUtils {
    SamsungUtils() {
    }

    public static HelperDefine.OperationMode toSamsungOperationMode(@NonNull final MRGSExternalSDKParams.SamsungBillingParams.OperationMode operationMode) {
        final HelperDefine.OperationMode result;
        switch (operationMode) {
            case PRODUCTION:
                result = HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION;
                break;
            case TEST:
                result = HelperDefine.OperationMode.OPERATION_MODE_TEST;
                break;
            case TEST_FAILURE:
                result = HelperDefine.OperationMode.OPERATION_MODE_TEST_FAILURE;
                break;
            // Any other enum constant throws IllegalArgumentException naming it, so a new mode
            // needs a case here before it is used. A null argument throws NullPointerException at
            // the switch.
            default:
                throw new IllegalArgumentException("Unknown operation mode: " + operationMode.name());
        }
        return result;
    }
}
