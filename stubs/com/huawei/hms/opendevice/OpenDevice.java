// Stand-in for the Huawei HMS open device API on a device without HMS.
package com.huawei.hms.opendevice;

import android.content.Context;

import com.huawei.hmf.tasks.Task;

public final class OpenDevice {

    private OpenDevice() {
    }

    public static OpenDeviceClient getOpenDeviceClient(Context context) {
        // getOdid always fails here, unlike HMS, which returns the ODID when HMS Core is present.
        return () -> Task.forException(new IllegalStateException("HMS Core is not available"));
    }
}
