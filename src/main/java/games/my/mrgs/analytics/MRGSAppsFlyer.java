/*
 * An abstract AppsFlyer API that reports the AppsFlyer id and the customer user id. It sends
 * events with params given either as JSON text or as a map, and takes one listener for conversion
 * and attribution results. The isMRGSUserIdEnabled flag starts true and is protected so that
 * subclasses can read and change it.
 */
package games.my.mrgs.analytics;

import java.util.Map;

/**
 * AppsFlyer part of the analytics API, reached through MRGSAnalytics.getAppsFlyer.
 */
public abstract class MRGSAppsFlyer {

    protected static final String TAG = "MRGSAppsFlyer";

    /**
     * With it on, the customer user id is the MRGS user id (or the OpenUDID when forwarding is off).
     */
    protected boolean isMRGSUserIdEnabled = true;

    public abstract String getAppsFlyerId();

    public abstract String getCustomerUserId();

    /**
     * param is JSON object text.
     */
    public abstract void sendEvent(String eventName, String param);

    public abstract void sendEvent(String eventName, Map param);

    /**
     * Results that came before the listener was set are replayed to it.
     */
    public abstract void setConversionListener(MRGSAppsFlyerConversionListener listener);

    /**
     * Data arrives as JSON object text.
     */
    public interface MRGSAppsFlyerConversionListener {
        void onConversionDataSuccess(String conversionDataJson);

        void onConversionDataFail(String error);

        void onAppOpenAttribution(String attributionDataJson);

        void onAttributionFailure(String error);
    }
}
