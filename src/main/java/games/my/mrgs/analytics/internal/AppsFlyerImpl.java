/*
 * Wraps the AppsFlyer SDK for the analytics module. init configures the SDK with the dev key, the
 * conversion listener proxy, debug logging, OAID collection, the invite link and the customer user
 * id, and start then begins the SDK session and sends one-time cumulative session-time milestone
 * events. Conversion and attribution callbacks are cached in Optional fields and forwarded to any
 * registered listener, so a listener set later still receives them. setCollectOaid has effect only
 * when called before init, and every method guarded by isEnable does nothing until init has stored
 * non-null params.
 */
package games.my.mrgs.analytics.internal;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSExternalSDKParams;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.analytics.MRGSAppsFlyer;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSSharedPreferences;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

final class AppsFlyerImpl extends MRGSAppsFlyer {

    private Context context = null;
    /**
     * Null until init runs; isEnable and the isForward* checks read this, so a null value disables
     * the whole wrapper.
     */
    private MRGSExternalSDKParams.AppsFlyerParams appsFlyerParams;
    /**
     * Read once inside init, so changes made through setCollectOaid after init never reach the
     * SDK.
     */
    private boolean needCollectOaid = false;
    /**
     * Set by init when the SDK was told to wait for a customer id, and cleared by the first
     * qualifying setCustomerUserId call, so only that first id also logs the session.
     */
    private boolean isStillWaitForCustomerUserId = false;

    /**
     * Each field holds the most recent value the SDK delivered. sendConversionDataIfNeeded replays
     * them to a listener that is set afterwards.
     */
    private Optional<String> conversionData = Optional.empty();
    private Optional<String> appOpenAttribution = Optional.empty();
    private Optional<String> conversionDataError = Optional.empty();
    private Optional<String> appOpenAttributionError = Optional.empty();
    private Optional<MRGSAppsFlyerConversionListener> conversionListener = Optional.empty();

    //initial session time flag
    private static final String ALL_SESSION_KEY = "allSessionKey";

    //User property-flag to track total session times
    private static final String ENABLE_SEND_SESSION_TIME_KEY = "allow_send_session_time_to_user";

    //User default-key for previous total session value
    private static final String LAST_REPORTED_TOTAL_SESSION_TIME_KEY = "mrgs.analytics.last_reported_total_session_time";

    private static final String APPSFLYER_HOST = "appsflyersdk.com";
    private static final String EVENT_SESSIONS_TOTAL_TIME_10_MIN = "mrgs_cumulative_session_time_10min";
    private static final String EVENT_SESSIONS_TOTAL_TIME_30_MIN = "mrgs_cumulative_session_time_30min";
    private static final String EVENT_SESSIONS_TOTAL_TIME_60_MIN = "mrgs_cumulative_session_time_60min";
    private static final String EVENT_SESSIONS_TOTAL_TIME_90_MIN = "mrgs_cumulative_session_time_90min";
    private static final String EVENT_SESSIONS_TOTAL_TIME_180_MIN = "mrgs_cumulative_session_time_180min";
    private static final String PREFS_FILE_NAME = "mrgservice.comon.analytics_shared_preferences";

    private static final long TEN_MINUTES = TimeUnit.MINUTES.toSeconds(10L);
    private static final long THIRTY_MINUTES = TimeUnit.MINUTES.toSeconds(30L);
    private static final long ONE_HOUR = TimeUnit.HOURS.toSeconds(1L);
    private static final long NINETY_MINUTES = TimeUnit.MINUTES.toSeconds(90L);
    private static final long THREE_HOURS = TimeUnit.HOURS.toSeconds(3L);

    /**
     * Receives the SDK callbacks, overwrites the matching cached field with the newest result, and
     * forwards it at once when a listener is already registered. A success and a failure of the
     * same kind can both stay cached, because neither callback clears the other.
     */
    private final AppsFlyerConversionListener conversionListenerProxy = new AppsFlyerConversionListener() {

        @Override
        public void onAppOpenAttribution(Map<String, String> attributionData) {
            // Copies the SDK map into an MRGSMap so that listeners receive a JSON string instead
            // of the raw map.
            MRGSMap attributionMap = new MRGSMap();
            attributionMap.putAll(attributionData);
            appOpenAttribution = Optional.ofNullable(attributionMap.asJsonString());
            if (conversionListener.isPresent() && appOpenAttribution.isPresent()) {
                conversionListener.get().onAppOpenAttribution(appOpenAttribution.get());
            }
        }

        @Override
        public void onAttributionFailure(String error) {
            appOpenAttributionError = Optional.ofNullable(error);
            if (conversionListener.isPresent() && appOpenAttributionError.isPresent()) {
                conversionListener.get().onAttributionFailure(appOpenAttributionError.get());
            }
        }

        @Override
        public void onConversionDataFail(String error) {
            conversionDataError = Optional.ofNullable(error);
            if (conversionListener.isPresent() && conversionDataError.isPresent()) {
                conversionListener.get().onConversionDataFail(conversionDataError.get());
            }
        }

        @Override
        public void onConversionDataSuccess(Map<String, Object> conversionData) {
            MRGSMap conversionMap = new MRGSMap();
            conversionMap.putAll(conversionData);
            AppsFlyerImpl.this.conversionData = Optional.ofNullable(conversionMap.asJsonString());
            if (conversionListener.isPresent() && AppsFlyerImpl.this.conversionData.isPresent()) {
                conversionListener.get().onConversionDataSuccess(AppsFlyerImpl.this.conversionData.get());
            }
        }
    };

    @Override
    public String getAppsFlyerId() {

        // Returns an empty string both when the wrapper is disabled and when the SDK has no UID
        // yet, so callers never get null.
        String uid = "";
        if (isEnable()) {
            uid = AppsFlyerLib.getInstance().getAppsFlyerUID(context);
            if (uid == null) {
                uid = "";
            }
        } else {
            MRGSLog.d("MRGSAppsFlyer cannot get AppsFlyerID cause: MRGSAppsFlyer is disabled by config");
        }
        return uid;
    }

    @Override
    public String getCustomerUserId() {

        String uid = null;
        if (isEnable()) {
            // Reads the id back from the SDK property store, so it reflects whichever path last
            // set it: init, the OpenUDID callback or setCustomerUserId.
            uid = AppsFlyerProperties.getInstance().getString("AppUserId");
        } else {
            MRGSLog.d("MRGSAppsFlyer cannot getCustomerUserId: MRGSAppsFlyer is disabled by config");
        }
        return uid == null ? "" : uid;
    }

    private void debug(String text) {

        // Logging is gated on the config's debug flag, and it is silent before init because the
        // params are still null.
        if (appsFlyerParams != null && appsFlyerParams.isDebuggable()) {
            Log.d(TAG, text);
        }
    }

    void init(Context context, MRGSExternalSDKParams.AppsFlyerParams appsFlyerParams) {

        this.context = context;
        this.appsFlyerParams = appsFlyerParams;

        debug("init");

        String host = "";
        AppsFlyerLib.getInstance().setHost(host, APPSFLYER_HOST);
        String devKey = appsFlyerParams.getDevKey();
        // Runs before the SDK init so that the session-time flag is already decided by the time
        // start calls trackTotalSession.
        checkSendSessionTimeEnabled();
        AppsFlyerLib.getInstance().init(devKey, conversionListenerProxy, context.getApplicationContext());
        MRGSIntegrationCheck.getDiagnosticInfo(AnalyticsDiagnostic.class).initialized();
        if (appsFlyerParams.isDebuggable()) {
            AppsFlyerProperties.getInstance().set("shouldLog", true);
            AppsFlyerProperties.getInstance().set("logLevel", 5);
        }

        AppsFlyerLib.getInstance().setCollectOaid(needCollectOaid);

        String appInviteOneLink = appsFlyerParams.getAppInviteOneLink();
        if (MRGSStringUtils.isNotEmpty(appInviteOneLink)) {
            MRGSLog.d("MRGSAppsFlyer setAppInviteOneLink: " + appInviteOneLink);
            AppsFlyerLib.getInstance().setAppInviteOneLink(appInviteOneLink);
        }

        // When forwarding is on, the current MRGS user id is used, or else the SDK is told to hold
        // its session until an id arrives. When forwarding is off, the OpenUDID is fetched
        // asynchronously and set from the callback, which may run after init returns.
        if (isMRGSUserIdEnabled) {
            if (appsFlyerParams.getForwardUserIdEnabled()) {
                String mrgsUserId = MRGSUsers.getInstance().getCurrentUserId();
                if (mrgsUserId != null) {
                    AppsFlyerLib.getInstance().setCustomerUserId(mrgsUserId);
                } else if (appsFlyerParams.getWaitForCustomerUserIdEnabled()) {
                    MRGSLog.d("MRGSAppsFlyer wait customer user Id enabled");
                    isStillWaitForCustomerUserId = true;
                    AppsFlyerLib.getInstance().waitForCustomerUserId(true);
                }
            } else {
                MRGSDevice.CallbackOpenUDID callbackOpenUDID = new MRGSDevice.CallbackOpenUDID() {

                    @Override
                    public void result(String uid) {
                        AppsFlyerLib.getInstance().setCustomerUserId(uid);
                        MRGSLog.d("MRGSAppsFlyer.init setCustomerUserId: " + uid);
                    }
                };
                MRGSDevice.getInstance().getOpenUDID(callbackOpenUDID);
            }
        }
    }

    boolean isEnable() {

        return appsFlyerParams != null;
    }

    boolean isForwardMetricsEnabled() {

        return appsFlyerParams != null && appsFlyerParams.isForwardMetricsEnabled();
    }

    boolean isForwardPaymentsEnabled() {

        return appsFlyerParams != null && appsFlyerParams.isForwardPaymentsEnabled();
    }

    @Override
    public void sendEvent(String eventName, String param) {

        if (isEnable()) {
            // The string is parsed as JSON into a map and then handled by the Map overload, so its
            // enable check and logging apply to it as well.
            sendEvent(eventName, MRGSJson.mapWithString(param));
        }
    }

    @Override
    public void sendEvent(String eventName, Map param) {

        if (isEnable()) {
            debug("sendEvent " + eventName + " = " + param);
            AppsFlyerLib.getInstance().logEvent(context, eventName, param);
        }
    }

    void sendPurchase(String sku, String orderId, String currency, int quantity, double price) {

        if (isEnable()) {
            debug("sendPurchase: " + price + " " + currency);
            // Builds the standard af_* purchase fields. The currency code is also set on the SDK
            // before the event is logged.
            Map<String, Object> event = new TreeMap<>();
            event.put("af_content_id", sku);
            event.put("af_order_id", orderId);
            event.put("af_currency", currency);
            event.put("af_quantity", quantity);
            event.put("af_revenue", price);

            AppsFlyerLib.getInstance().setCurrencyCode(currency);
            AppsFlyerLib.getInstance().logEvent(context, "af_purchase", event);
        }
    }

    void setCollectOaid(boolean collectOaid) {
        needCollectOaid = collectOaid;
    }

    @Override
    public void setConversionListener(MRGSAppsFlyerConversionListener listener) {

        // Registering a listener immediately replays any results already received; null clears it.
        conversionListener = Optional.ofNullable(listener);
        sendConversionDataIfNeeded(listener);
    }

    public void setCustomerUserId(String customerUserId) {

        // The isMRGSUserIdEnabled check comes first, so appsFlyerParams is consulted only when
        // that flag is on.
        if (isMRGSUserIdEnabled && appsFlyerParams.getForwardUserIdEnabled()) {
            MRGSLog.d("MRGSAppsFlyer set customer user Id: " + customerUserId);
            // If init left the SDK waiting, this id both sets the user and releases the held
            // session; later calls only update the id.
            if (isStillWaitForCustomerUserId) {
                isStillWaitForCustomerUserId = false;
                AppsFlyerLib.getInstance().setCustomerIdAndLogSession(customerUserId, MRGService.getAppContext());
            } else {
                AppsFlyerLib.getInstance().setCustomerUserId(customerUserId);
            }
        }
    }

    private void sendConversionDataIfNeeded(MRGSAppsFlyerConversionListener listener) {

        // Replays the cached results in a fixed order: conversion success, conversion failure,
        // app-open attribution, then attribution failure. This order holds no matter which
        // callback arrived first.
        if (listener != null) {

            if (conversionData.isPresent()) {
                listener.onConversionDataSuccess(conversionData.get());
            }

            if (conversionDataError.isPresent()) {
                listener.onConversionDataFail(conversionDataError.get());
            }

            if (appOpenAttribution.isPresent()) {
                listener.onAppOpenAttribution(appOpenAttribution.get());
            }

            if (appOpenAttributionError.isPresent()) {
                listener.onAttributionFailure(appOpenAttributionError.get());
            }
        }
    }

    void start(Activity activity) {

        if (isEnable()) {
            // Starts the SDK session, records it for the integration diagnostics, and then checks
            // the session-time milestones on every start.
            AppsFlyerLib.getInstance().start(activity);
            MRGSIntegrationCheck.getDiagnosticInfo(AnalyticsDiagnostic.class).start();
            trackTotalSession();
        }
    }

    private void trackTotalSession() {

        if (!isSendSessionTimeEnabled()) {
            MRGSLog.d("MRGSAppsFlyer sending session time is disabled.");
        } else {
            // Each milestone fires only when the total has reached it and the last reported total
            // was below it. All five checks compare against the same stored value, because that
            // value is updated only after them. For example, a total of 2000 s with a last report
            // of 900 s skips 10 min (900 ≥ 600), sends 30 min (2000 ≥ 1800 > 900) and skips 60 min
            // (2000 < 3600); the stored value then becomes 2000.
            long totalSessionTime = loadTotalSessionTime();

            MRGSLog.vp(String.format(Locale.ENGLISH, "Received cumulative session time AppsFlyer - %d min. Last reported - %d min.",
                    totalSessionTime / 60, getLastReportedTime() / 60));

            if (totalSessionTime >= TEN_MINUTES && getLastReportedTime() < TEN_MINUTES) {
                sendEvent(EVENT_SESSIONS_TOTAL_TIME_10_MIN, (Map) null);
            }
            if (totalSessionTime >= THIRTY_MINUTES && getLastReportedTime() < THIRTY_MINUTES) {
                sendEvent(EVENT_SESSIONS_TOTAL_TIME_30_MIN, (Map) null);
            }
            if (totalSessionTime >= ONE_HOUR && getLastReportedTime() < ONE_HOUR) {
                sendEvent(EVENT_SESSIONS_TOTAL_TIME_60_MIN, (Map) null);
            }
            if (totalSessionTime >= NINETY_MINUTES && getLastReportedTime() < NINETY_MINUTES) {
                sendEvent(EVENT_SESSIONS_TOTAL_TIME_90_MIN, (Map) null);
            }
            if (totalSessionTime >= THREE_HOURS && getLastReportedTime() < THREE_HOURS) {
                sendEvent(EVENT_SESSIONS_TOTAL_TIME_180_MIN, (Map) null);
            }

            // The current total is stored whether or not any event was sent, so the next start
            // compares against it.
            setLastReportedTime(totalSessionTime);
        }
    }

    // Session time is only reported for users that had no session time tracked yet
    private void checkSendSessionTimeEnabled() {

        // The flag is only ever set to true here, and nothing in this class clears it. Once both
        // stored totals are zero at one init, later inits leave the flag as it is.
        if (loadTotalSessionTime() == 0 && getLastReportedTime() == 0) {
            setSendSessionTimeEnabled();
        }
    }

    private void setSendSessionTimeEnabled() {

        MRGSSharedPreferences.newInstance(PREFS_FILE_NAME).edit().putBoolean(ENABLE_SEND_SESSION_TIME_KEY, true).apply();
    }

    private boolean isSendSessionTimeEnabled() {

        return MRGSSharedPreferences.newInstance(PREFS_FILE_NAME).getBoolean(ENABLE_SEND_SESSION_TIME_KEY, false);
    }

    private long loadTotalSessionTime() {

        // Reads the cumulative session time, in seconds, that is kept under ALL_SESSION_KEY in the
        // MRGS user defaults. A missing value counts as zero.
        return MRGS.getUserDefaults(ALL_SESSION_KEY, 0);
    }

    private long getLastReportedTime() {

        return MRGS.getUserDefaults(LAST_REPORTED_TOTAL_SESSION_TIME_KEY, 0L);
    }

    private void setLastReportedTime(long totalSessionTime) {

        MRGS.setUserDefaults(LAST_REPORTED_TOTAL_SESSION_TIME_KEY, totalSessionTime);
    }

}
