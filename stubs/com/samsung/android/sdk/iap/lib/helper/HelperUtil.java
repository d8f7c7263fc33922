// Stand-in for the Samsung IAP library: checks that the Galaxy Store app is installed.
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;
import android.content.pm.PackageManager;

public final class HelperUtil {

    private static final String STORE_PACKAGE = "com.sec.android.app.samsungapps";
    private static final int STORE_NOT_INSTALLED = 2;

    private HelperUtil() {
    }

    /** 0 when the store app is installed. */
    public static int checkAppsPackage(Context context) {
        try {
            context.getPackageManager().getPackageInfo(STORE_PACKAGE, 0);
            return 0;
        } catch (PackageManager.NameNotFoundException e) {
            return STORE_NOT_INSTALLED;
        }
    }
}
