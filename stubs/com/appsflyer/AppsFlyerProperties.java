// Stand-in for the AppsFlyer SDK's property store: keeps the values it is given in memory.
package com.appsflyer;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerProperties {

    private static final AppsFlyerProperties INSTANCE = new AppsFlyerProperties();

    private final Map<String, Object> values = new HashMap<>();

    public static AppsFlyerProperties getInstance() {
        return INSTANCE;
    }

    public synchronized void set(String key, String value) {
        values.put(key, value);
    }

    public synchronized void set(String key, boolean value) {
        values.put(key, value);
    }

    public synchronized void set(String key, int value) {
        values.put(key, value);
    }

    public synchronized String getString(String key) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : null;
    }

    synchronized void clear() {
        values.clear();
    }
}
