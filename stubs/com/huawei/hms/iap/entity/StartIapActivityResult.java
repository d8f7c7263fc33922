// Stand-in for the Huawei IAP entity: opens the store screen that was asked for.
package com.huawei.hms.iap.entity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.huawei.hms.support.api.client.Result;
import com.huawei.hms.support.api.client.Status;

public class StartIapActivityResult extends Result {

    private final Intent intent;

    public StartIapActivityResult(Status status, Intent intent) {
        super(status);
        this.intent = intent;
    }

    public void startActivity(Context context) {
        Intent start = new Intent(intent);
        if (!(context instanceof Activity)) {
            start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(start);
    }
}
