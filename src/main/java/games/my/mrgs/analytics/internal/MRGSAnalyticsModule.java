/*
 * Connects the analytics singleton to the service lifecycle. init builds AppsFlyer parameters,
 * initializes the analytics instance, records diagnostics and, only on success with forwarding
 * enabled, registers handlers for receipt checks and metric uploads with the service. Later,
 * onAppStart starts the instance and setCustomerUserId passes the id on to AppsFlyer. When a
 * metric upload completes, uploadFinished parses the server response and, if it succeeded, replays
 * each metric from the original request as an AppsFlyer event. Most methods cast the singleton to
 * AnalyticsImpl and its AppsFlyer object to AppsFlyerImpl.
 */
package games.my.mrgs.analytics.internal;

import android.app.Activity;

import games.my.mrgs.MRGSExternalSDKParams;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.analytics.MRGSAnalytics;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.appsflyer.AppsFlyerProvider;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSJson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class MRGSAnalyticsModule extends MRGSLifecycleModule implements MRGSTransferManager.MRGSTransferManagerDelegate, AppsFlyerProvider {

    /**
     * Turns each map in the request's POST "metrics" list into an AppsFlyer event named by
     * metricId, or by metricCode when metricId is absent. For example, a metric with metricId 7
     * and value 3 becomes event "7" with value "3".
     */
    private void processMetricAction(MRGSMap message, MRGSMap data) {
        MRGSAnalytics analytics = MRGSAnalytics.getInstance();
        // With no analytics instance, nothing is sent.
        if (analytics == null) {
            return;
        }
        MRGSLog.d("MRGSAnalytics trackMetrics: " + message);
        MRGSMap post = (MRGSMap) data.get("POST");
        if (post != null && post.containsKey("metrics")) {
            MRGSList metrics = (MRGSList) post.get("metrics");
            if (metrics != null) {
                for (Object item : metrics) {
                    if (item instanceof MRGSMap) {
                        MRGSMap metric = (MRGSMap) item;
                        Integer metricId = (Integer) metric.get("metricId");
                        // A negative metricId drops the metric entirely; it does not fall back to
                        // metricCode.
                        if (metricId != null && metricId < 0) {
                            continue;
                        }
                        String eventName = null;
                        if (metricId != null) {
                            eventName = String.valueOf(metricId);
                        }
                        if (eventName == null) {
                            eventName = (String) metric.get("metricCode");
                        }
                        // A metric with neither an id nor a code is logged and skipped.
                        if (eventName == null) {
                            MRGSLog.vp("MRGSAnalytics cannot send addMetric, cause eventName is null");
                            continue;
                        }
                        Map<String, String> eventValues = new HashMap<>(3);
                        // String.valueOf on a missing key stores the text "null" rather than
                        // leaving the key out.
                        eventValues.put("value", String.valueOf(metric.get("value")));
                        eventValues.put("level", String.valueOf(metric.get("level")));
                        eventValues.put("objectId", String.valueOf(metric.get("objectId")));
                        analytics.getAppsFlyer().sendEvent(eventName, eventValues);
                    }
                }
                return;
            }
        }
    }

    @Override
    public String getAppsFlyerId() {
        // Relies on the same concrete types that init casts to.
        return ((AppsFlyerImpl) ((AnalyticsImpl) MRGSAnalytics.getInstance()).getAppsFlyer()).getAppsFlyerId();
    }

    @Override
    public String getBuild() {
        return "11363";
    }

    @Override
    public String getName() {
        return MRGSModules.ANALYTICS.moduleName;
    }

    @Override
    public String getVersion() {
        return "6.0.0-a03";
    }

    @Override
    public String getVersionString() {
        // Joins version and build with a colon, giving "6.0.0-a03:11363".
        return getVersion() + ":" + getBuild();
    }

    @Override
    public boolean init(MRGService service, final MRGServiceParams serviceParams,
            final Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> initializedModules, final Map<String, JSONObject> jsonParams) {
        // The diagnostic entry gets the parameters before init runs, so it carries them even when
        // init fails.
        AnalyticsDiagnostic analyticsDiagnostic = MRGSIntegrationCheck.getDiagnosticInfo(AnalyticsDiagnostic.class);
        MRGSExternalSDKParams.AppsFlyerParams appsFlyerParams = AppsFlyerUtils.findParams(initializedModules, jsonParams);
        analyticsDiagnostic.setParams(appsFlyerParams);
        AnalyticsImpl analytics = (AnalyticsImpl) MRGSAnalytics.getInstance();
        boolean isInit = analytics.init(serviceParams, appsFlyerParams);
        analyticsDiagnostic.setEnabled(isInit);
        AppsFlyerImpl appsFlyer = (AppsFlyerImpl) analytics.getAppsFlyer();
        // Forwarding handlers are registered only after a successful init.
        if (isInit && appsFlyer.isForwardPaymentsEnabled()) {
            analyticsDiagnostic.forwardPaymentsEnabled();
            MRGServiceImpl serviceImpl = (MRGServiceImpl) service;
            // Receipt-check transfers go to a separate BillingCheckHandler.
            serviceImpl.registerTransferManagerDelegate("BankCheckReceipt", new BillingCheckHandler());
        }
        if (isInit && appsFlyer.isForwardMetricsEnabled()) {
            analyticsDiagnostic.forwardMetricsEnabled();
            MRGServiceImpl serviceImpl = (MRGServiceImpl) service;
            // Registering this module routes metric transfers to uploadFinished and uploadFailed.
            serviceImpl.registerTransferManagerDelegate("event_metrics_add", this);
        }
        return isInit;
    }

    @Override
    public void onAppStart(Activity activity) {
        AnalyticsImpl analytics = (AnalyticsImpl) MRGSAnalytics.getInstance();
        analytics.start(activity);
    }

    @Override
    public void setCustomerUserId(String id) {
        AnalyticsImpl analytics = (AnalyticsImpl) MRGSAnalytics.getInstance();
        AppsFlyerImpl appsFlyer = (AppsFlyerImpl) analytics.getAppsFlyer();
        appsFlyer.setCustomerUserId(id);
    }

    /**
     * A failed upload sends no events.
     */
    @Override
    public void uploadFailed(MRGSMap request, String error, MRGSMap data) {
    }

    @Override
    public void uploadFinished(String responseStr, MRGSMap request) {
        if (request == null) {
            return;
        }
        MRGSMap message = MRGSJson.mapWithString(responseStr);
        // Skips responses that cannot be parsed, that name no action, or that carry errorText.
        if (message == null || message.valueForKey("action") == null || message.valueForKey("errorText") != null) {
            return;
        }
        if ("event_metrics_add".equals(message.valueForKey("action"))) {
            // The request map, not the response, is passed as data, because its POST body holds
            // the metrics.
            processMetricAction(message, request);
        }
    }
}
