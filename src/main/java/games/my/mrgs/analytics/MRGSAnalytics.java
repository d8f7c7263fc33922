/*
 * An abstract analytics API whose getInstance lazily builds one instance under double-checked
 * locking. It sends named events with a value map and exposes the AppsFlyer part.
 */
package games.my.mrgs.analytics;

import games.my.mrgs.analytics.internal.AnalyticsImpl;

import java.util.Map;

/**
 * Analytics facade. Callers reach it only through getInstance, which always yields the one
 * AnalyticsImpl.
 */
public abstract class MRGSAnalytics {

    private static volatile MRGSAnalytics instance;

    public static MRGSAnalytics getInstance() {
        if (instance == null) {
            synchronized (MRGSAnalytics.class) {
                if (instance == null) {
                    instance = new AnalyticsImpl();
                }
            }
        }
        return instance;
    }

    public abstract MRGSAppsFlyer getAppsFlyer();

    public abstract void sendEvent(String eventName, Map<String, Object> eventValues);
}
