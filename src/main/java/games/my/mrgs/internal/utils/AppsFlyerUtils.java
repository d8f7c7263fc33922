/*
 * Reads the AppsFlyer UID through reflection, so the core runs with or without the AppsFlyer SDK.
 * It checks that the class exists, gets its singleton with getInstance, and calls getAppsFlyerUID
 * with the context.
 */
package games.my.mrgs.internal.utils;

import android.content.Context;

import games.my.mrgs.internal.MRGSReflection;

/**
 * Reads the AppsFlyer id through reflection, so the core needs no AppsFlyer SDK.
 */
public final class AppsFlyerUtils {

    private static final String APPS_FLYER_LIB = "com.appsflyer.AppsFlyerLib";

    private AppsFlyerUtils() {
    }

    /**
     * @return the AppsFlyer UID, or null when the AppsFlyer SDK is absent, context is null or
     * anything fails
     */
    public static String getAppsFlyerId(Context context) {
        try {
            if (context != null && MRGSReflection.isClassExists(APPS_FLYER_LIB)) {
                Object lib = MRGSReflection.invokeStaticMethodWithResult(APPS_FLYER_LIB, "getInstance");
                if (lib != null) {
                    Object id = MRGSReflection.invokeDynamicMethod(lib, "getAppsFlyerUID", new Class[]{Context.class}, context);
                    // Uses the result's toString, so a non-String return still becomes text.
                    return id != null ? id.toString() : null;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }
}
