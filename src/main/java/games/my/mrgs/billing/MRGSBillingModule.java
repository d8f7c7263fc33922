/*
 * Hooks billing into the MRGS service lifecycle. On init it registers itself to receive
 * BankCheckReceipt transfer replies, picks a concrete store backend from the service params and
 * installs it in the BillingWrapper singleton. Activity start and stop are forwarded to that
 * wrapper. Server replies arrive in uploadFinished and uploadFailed, which call requestSuccess or
 * requestFail on the wrapper unless the request was marked PAYMENT_STAT_ONLY. Integration-check
 * requests are tagged with a billing flag.
 */
package games.my.mrgs.billing;

import android.app.Activity;

import games.my.mrgs.MRGSExternalSDKParams;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.billing.internal.BillingDiagnostic;
import games.my.mrgs.billing.internal.MRGSPayLog;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.integration.CheckIntegrationRequest;
import games.my.mrgs.internal.integration.CheckIntegrationResult;
import games.my.mrgs.internal.integration.CoreDiagnostic;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.integration.OnIntegrationInterceptor;
import games.my.mrgs.utils.MRGSJson;

import java.util.Map;

import org.json.JSONObject;

final class MRGSBillingModule extends MRGSLifecycleModule implements MRGSTransferManager.MRGSTransferManagerDelegate,
                                                                     OnIntegrationInterceptor {

    private static final String TAG                 = "MRGSBilling";
    private static final String KEY_BILLING_ENABLED = "is_using_mrgs_bank";

    @Override
    public String getBuild() {
        return String.valueOf(11363);
    }

    @Override
    public String getVersion() {
        return "6.0.0-a03";
    }

    @Override
    public String getName() {
        return MRGSModules.BILLING.moduleName;
    }

    @Override
    public String getVersionString() {
        // For example, this yields "6.0.0-a03:11363".
        return getVersion() + ":" + getBuild();
    }

    @Override
    public boolean init(MRGService service, MRGServiceParams params, Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams, Map<String, JSONObject> jParams) {
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class);
        // Marks billing as enabled in the core diagnostic info before any backend is chosen.
        MRGSIntegrationCheck.getDiagnosticInfo(CoreDiagnostic.class).billingEnabled();

        ((MRGServiceImpl) service).registerTransferManagerDelegate("BankCheckReceipt", this);

        BillingWrapper billing = (BillingWrapper) MRGSBilling.getInstance();
        // The MyGames-only path sets the base without calling startConnection; the default path
        // looks up Samsung params, records them in diagnostics when found, picks a backend by
        // platform and then starts the connection.
        if (params.shouldUseMyGamesBillingOnly()) {
            MRGSLog.d("MRGSBilling: use MyGames billing as main.");
            billing.setBase(MyGamesBilling.getInstance());
        } else {
            MRGSLog.d("MRGSBilling: use default billing behaviour.");
            MRGSExternalSDKParams.SamsungBillingParams samsungParams = BillingUtils.findSamsungParams(moduleParams, jParams);
            if (samsungParams != null) MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).setParams(samsungParams);
            billing.setBase(createBillingInstance(params, samsungParams));
            billing.startConnection();
        }

        // Every branch returns true, so init never reports failure to the service.
        return true;
    }

    @Override
    public void onInterceptRequest(CheckIntegrationRequest request) {
        // Every integration-check request carries is_using_mrgs_bank = 1.
        request.addPostParam(KEY_BILLING_ENABLED, 1);
    }

    @Override
    public void onIntegrationResult(CheckIntegrationResult result) {

    }

    @Override
    public void onStart(Activity activity) {
        ((BillingWrapper)MRGSBilling.getInstance()).onStart();
    }

    @Override
    public void onStop(Activity activity) {
        ((BillingWrapper)MRGSBilling.getInstance()).onStop();
    }

    private MRGSBilling createBillingInstance(MRGServiceParams params, MRGSExternalSDKParams.SamsungBillingParams samsungParams) {
        MRGSPlatform platform = params.getPlatform();
        // Any platform not matched below, including null, gets BillingStub; samsungParams may be
        // null and is passed only to the Samsung backend.
        if (platform == MRGSPlatform.ANDROID) return GoogleBilling.newInstance();
        else if (platform == MRGSPlatform.AMAZON) return AmazonBilling.newInstance();
        else if (platform == MRGSPlatform.FACEBOOK_CLOUD) return FacebookCloudBilling.newInstance();
        else if (platform == MRGSPlatform.HUAWEI) return HuaweiBilling.newInstance();
        else if (platform == MRGSPlatform.SAMSUNG) return SamsungBilling.newInstance(samsungParams);
        else return BillingStub.newInstance();
    }

    @Override
    public void uploadFailed(MRGSMap data, String error, MRGSMap userInfo) {
        MRGSLog.error("MRGSBillingModule uploadFailed error = " + error);

        if (data != null) {
            // The failed entry is read as params → GET → action and sq, and a missing level at any
            // step means no log and no callback.
            MRGSMap params = (MRGSMap)data.valueForKey("params");
            if (params != null) {
                MRGSMap get = (MRGSMap)params.valueForKey("GET");
                if (get != null) {
                    String action = (String)get.valueForKey("action");
                    MRGSPayLog.log("uploadFailed", action + " - " + error);

                    // A null error becomes "unknown", giving "[NetProblem] <action> - unknown". It
                    // is reported for the request's own sku as ValidationIsPending_ServerUnreachable,
                    // not as an invalid purchase. PAYMENT_STAT_ONLY requests get no callback, as in
                    // uploadFinished.
                    String msg = error != null ? "[NetProblem] " + action + " - " + error :
                                                    "[NetProblem] " + action + " - " + "unknown";
                    Object obj = params.getFromPath("SENDING_PARAMS", "PAYMENT_STAT_ONLY");
                    // A missing PAYMENT_STAT_ONLY flag counts as false, so the callback is sent by
                    // default.
                    boolean isStat = obj != null ? (Boolean) obj : false;
                    if (!isStat) {
                        ((BillingWrapper) MRGSBilling.getInstance()).requestFail(MRGSBillingError.ValidationIsPending_ServerUnreachable, msg, (String) get.valueForKey("sq"), userInfo);
                    }
                }
            }
        }
    }

    @Override
    public void uploadFinished(String reply, MRGSMap requestParam) {
        MRGSLog.d("MRGSBillingModule uploadFinished");
        String msg;
        String rep;
        // A reply that fails to parse or has no action key is ignored entirely and no callback
        // fires.
        MRGSMap replyDict = MRGSJson.mapWithString(reply);
        if (replyDict != null && replyDict.valueForKey("action") != null) {
            // Unlike uploadFailed, the flag is read directly from requestParam rather than from a
            // nested params map.
            Object obj = requestParam.getFromPath("SENDING_PARAMS", "PAYMENT_STAT_ONLY");
            boolean isStat = obj != null ? (Boolean) obj : false;
            if (!isStat) {
                Object objError = replyDict.valueForKey("errorText");
                Object objSQ = replyDict.valueForKey("sq");

                // The presence of errorText alone decides failure with code 5; the message is
                // "[SrvAns]" joined to the text with no space, and a missing sq becomes an empty
                // string.
                if (objError != null) {
                    msg = "[SrvAns]" + objError.toString();
                    rep = objSQ != null ? objSQ.toString() : "";
                    ((BillingWrapper) MRGSBilling.getInstance()).requestFail(MRGSBillingError.ValidationFailed_PurchaseIsInvalid, msg, rep, requestParam);
                } else {
                    // Without errorText the reply is expected to carry response, and its string
                    // form becomes the success message.
                    msg = replyDict.valueForKey("response").toString();
                    rep = objSQ != null ? objSQ.toString() : "";
                    ((BillingWrapper) MRGSBilling.getInstance()).requestSuccess(msg, rep, requestParam);
                }
            }
        }
    }


}
