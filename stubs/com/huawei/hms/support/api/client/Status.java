// Stand-in for the Huawei HMS status: code, message and the intent that resolves it (e.g. opens the payment screen).
package com.huawei.hms.support.api.client;

import android.app.PendingIntent;
import android.content.Intent;

public class Status {

    private final int statusCode;
    private final String statusMessage;
    private final Intent intent;

    public Status(int statusCode, String statusMessage) {
        this(statusCode, statusMessage, null);
    }

    public Status(int statusCode, String statusMessage, Intent intent) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        this.intent = intent;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public boolean hasResolution() {
        return intent != null || getResolution() != null;
    }

    /** The stand-in resolves through the plain intent only, never through a pending intent. */
    public PendingIntent getResolution() {
        return null;
    }

    @Override
    public String toString() {
        return "Status{" + statusCode + ", " + statusMessage + "}";
    }
}
