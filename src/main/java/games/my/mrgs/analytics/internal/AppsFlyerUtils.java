/*
 * Resolves the AppsFlyer configuration. Params passed through the factory map take precedence over
 * the JSON config. The JSON "AppsFlyer" object yields params only when its "enable" key is true;
 * otherwise the result is null, which AppsFlyerImpl.isEnable treats as disabled.
 */
package games.my.mrgs.analytics.internal;

import games.my.mrgs.MRGSExternalSDKParams;
import games.my.mrgs.MRGSModuleParams;

import java.util.Map;

import org.json.JSONObject;

final class AppsFlyerUtils {

    private static final String J_APPSFLYER = "AppsFlyer";
    private static final String J_ENABLE = "enable";
    private static final String J_APPSFLYER_APP_KEY = "app_key";
    private static final String J_APPSFLYER_INVITE_ONE_LINK = "appInviteOneLinkID";
    private static final String J_DEBUG = "debug";
    private static final String J_APPSFLYER_FORWARD_METRICS = "forwardMetrics";
    private static final String J_APPSFLYER_DONOT_FORWARD_PAYMENTS = "dontForwardReportedPayments";
    private static final String J_APPSFLYER_USER_ID_SETTABLE = "userIdSettable";
    private static final String J_APPSFLYER_USER_ID_WAIT_ENABLED = "userIdWaitEnabled";

    private AppsFlyerUtils() {
    }

    public static MRGSExternalSDKParams.AppsFlyerParams findParams(Map<Class<? extends MRGSModuleParams>,
            MRGSModuleParams> factoryParams,
                                                                   Map<String, JSONObject> jsonParams) {
        MRGSExternalSDKParams.AppsFlyerParams params;
        // The factory map is checked by key, not by value, so a key present with a null value
        // returns null and the JSON config is not consulted.
        if (factoryParams.containsKey(MRGSExternalSDKParams.AppsFlyerParams.class)) {
            params = (MRGSExternalSDKParams.AppsFlyerParams) factoryParams.get(MRGSExternalSDKParams.AppsFlyerParams.class);
        } else {
            params = fromJson(jsonParams.get(J_APPSFLYER));
        }
        return params;
    }

    private static MRGSExternalSDKParams.AppsFlyerParams fromJson(JSONObject params) throws IllegalArgumentException {

        MRGSExternalSDKParams.AppsFlyerParams moduleParams = null;
        if (params != null) {

            // A missing or non-boolean "enable" counts as false, and in that case none of the
            // other keys are read.
            boolean enabled = params.optBoolean(J_ENABLE, false);
            if (enabled) {

                String key = params.optString(J_APPSFLYER_APP_KEY);
                moduleParams = MRGSExternalSDKParams.AppsFlyerParams.init(key);
                moduleParams.setAppInviteOneLink(params.optString(J_APPSFLYER_INVITE_ONE_LINK));
                moduleParams.setDebuggable(params.optBoolean(J_DEBUG, false));
                moduleParams.setForwardMetricsEnabled(params.optBoolean(J_APPSFLYER_FORWARD_METRICS, false));
                // The JSON key is phrased negatively, so its value is inverted: absent or false
                // means payments are forwarded, and true means they are not.
                moduleParams.setForwardPaymentsEnabled(!params.optBoolean(J_APPSFLYER_DONOT_FORWARD_PAYMENTS, false));
                moduleParams.setForwardUserIdEnabled(params.optBoolean(J_APPSFLYER_USER_ID_SETTABLE, false));
                moduleParams.setWaitForCustomerUserIdEnabled(params.optBoolean(J_APPSFLYER_USER_ID_WAIT_ENABLED, false));
            }
        }

        return moduleParams;
    }

}
