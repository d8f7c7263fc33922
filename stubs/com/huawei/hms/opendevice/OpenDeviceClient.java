// Stand-in for the Huawei HMS open device client.
package com.huawei.hms.opendevice;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.support.api.opendevice.OdidResult;

public interface OpenDeviceClient {
    Task<OdidResult> getOdid();
}
