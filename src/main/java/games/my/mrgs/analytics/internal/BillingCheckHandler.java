/*
 * Handles the result of uploading a purchase for server validation. When an upload succeeds, it
 * parses the server response, uses isAlreadySent to decide whether the purchase has been counted
 * before, and otherwise passes the SENDING_PARAMS map to the Google, Samsung and then Huawei
 * tracking paths. The first path whose data is present handles it. Failed uploads are ignored.
 */
package games.my.mrgs.analytics.internal;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.analytics.MRGSAnalytics;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

final class BillingCheckHandler implements MRGSTransferManager.MRGSTransferManagerDelegate {

    private static final String J_FIRST_CLIENT_VALIDATION = "isFirstClientValidation";

    BillingCheckHandler() {
    }

    private boolean isAlreadySent(MRGSMap response) {
        // A missing status defaults to -1 and counts as already sent. With a status of 0 or more,
        // the isFirstClientValidation flag decides when it is present, and otherwise only status 0
        // counts as not sent. For example, {status:1, isFirstClientValidation:true} returns false
        // and is tracked, while {status:1} returns true and is skipped.
        int status = response.get("status", -1);
        MRGSLog.vp("MRGSAnalytics status: " + status);
        if (status >= 0) {
            if (response.containsKey(J_FIRST_CLIENT_VALIDATION)) {
                boolean isFirstClientValidation = response.get(J_FIRST_CLIENT_VALIDATION, false);
                MRGSLog.vp("MRGSAnalytics isFirstClientValidation: " + isFirstClientValidation);
                return !isFirstClientValidation;
            } else {
                return status != 0;
            }
        } else {
            return true;
        }
    }

    @Override
    public void uploadFailed(MRGSMap sending, String result, MRGSMap info) {
        // do nothing
    }

    @Override
    public void uploadFinished(String result, MRGSMap sendingInfo) {

        if (sendingInfo != null) {
            MRGSMap response = MRGSJson.mapWithString(result);
            if (response != null) {
                Object action = response.valueForKey("action");
                Object errorText = response.valueForKey("errorText");
                // Only responses that carry an "action" and no "errorText" are considered;
                // anything else is dropped silently.
                if (action != null && errorText == null) {
                    if (isAlreadySent(response)) {
                        MRGSLog.vp("MRGSAnalytics trackPurchase was sent before: " + response);
                    } else {
                        MRGSLog.vp("MRGSAnalytics trackPurchase: " + response);
                        MRGSMap params = (MRGSMap) sendingInfo.get("SENDING_PARAMS");
                        if (params != null) {
                            // The checks run in order: Google first, because it needs all three
                            // strings to be non-empty, then Samsung, then Huawei, which each need
                            // an item map. If none of them matches, an error is logged.
                            if (!trackGooglePurchase(params)) {
                                if (!trackSamsungPurchase(params)) {
                                    if (!trackHuaweiPurchase(params)) {
                                        MRGSLog.error("MRGSAnalytics unknown params: " + params);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private boolean trackGooglePurchase(MRGSMap params) {
        boolean result = false;
        String skuDetails = (String) params.get("GOOGLE_ITEM");
        String purchaseData = (String) params.get("GOOGLE_DATA");
        String dataSignature = (String) params.get("GOOGLE_SIGNATURE");
        // The quantity defaults to 1 when the params lack it.
        int quantity = params.get("quantity", 1);

        // recheck purchase data
        if (checkGooglePurchaseParams(skuDetails, purchaseData, dataSignature)) {
            result = true;

            MRGSAnalytics instance = MRGSAnalytics.getInstance();
            ((AnalyticsImpl) instance).trackPurchase(skuDetails, purchaseData, dataSignature, quantity);
        }

        return result;
    }

    private boolean trackHuaweiPurchase(MRGSMap params) {
        boolean result = false;
        MRGSMap item = (MRGSMap) params.get("HUAWEI_ITEM");

        // recheck purchase data
        if (item != null) {
            result = true;

            MRGSAnalytics instance = MRGSAnalytics.getInstance();
            ((AnalyticsImpl) instance).trackHuaweiPurchase(item);
        }

        return result;
    }

    private boolean trackSamsungPurchase(MRGSMap params) {
        boolean result = false;
        MRGSMap item = (MRGSMap) params.get("SAMSUNG_ITEM");

        // recheck purchase data
        if (item != null) {
            result = true;

            MRGSAnalytics instance = MRGSAnalytics.getInstance();
            ((AnalyticsImpl) instance).trackSamsungPurchase(item);
        }

        return result;
    }

    private boolean checkGooglePurchaseParams(String skuDetails, String purchaseData, String dataSignature) {
        boolean result = true;
        // Only the first empty field is logged, since the else-if chain stops at the first
        // failure.
        if (MRGSStringUtils.isEmpty(skuDetails)) {
            MRGSLog.vp("MRGSAnalyticsModule:checkPurchaseParams error: skuDetails is empty");
            result = false;
        } else if (MRGSStringUtils.isEmpty(purchaseData)) {
            MRGSLog.vp("MRGSAnalyticsModule:checkPurchaseParams error: purchaseData is empty");
            result = false;
        } else if (MRGSStringUtils.isEmpty(dataSignature)) {
            MRGSLog.vp("MRGSAnalyticsModule:checkPurchaseParams error: dataSignature is empty");
            result = false;
        }
        return result;
    }

}
