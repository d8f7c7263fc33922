// Stand-in for the AppsFlyer SDK's invite helper: builds an invite LinkGenerator locally.
package com.appsflyer.share;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;

public class ShareInviteHelper {

    /**
     * The link carries the OneLink id set on AppsFlyerLib, the AppsFlyer UID and the customer
     * user id as referrer.
     */
    public static LinkGenerator generateInviteUrl(Context context) {
        LinkGenerator generator = new LinkGenerator("af_app_invites", AppsFlyerLib.getInstance().getAppInviteOneLink());
        generator.setReferrerUID(AppsFlyerLib.getInstance().getAppsFlyerUID(context));
        generator.setReferrerCustomerId(AppsFlyerProperties.getInstance().getString("AppUserId"));
        return generator;
    }
}
