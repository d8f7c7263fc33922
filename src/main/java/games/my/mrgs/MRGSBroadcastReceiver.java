/*
 * Handles the install-referrer broadcast by URL-decoding the referrer extra, splitting it into
 * key=value pairs and replacing everything in the "MRGSReferralParams" preferences with them.
 * retrieveReferralParams and removeReferralParams read and clear the same store through
 * MRGService.getAppContext(), so they see nothing until the service has a context. Each new
 * broadcast clears the earlier params before writing.
 */
package games.my.mrgs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Receives the install referrer and keeps its params until a Tracking request has delivered them.
 */
public class MRGSBroadcastReceiver extends BroadcastReceiver {

    private static final String ACTION_INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";
    private static final String EXTRA_REFERRER = "referrer";
    private static final String PREFS_NAME = "MRGSReferralParams";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or any other action is ignored.
        if (intent == null || !ACTION_INSTALL_REFERRER.equals(intent.getAction())) {
            return;
        }
        String referrer = intent.getStringExtra(EXTRA_REFERRER);
        MRGSLog.d("MRGSBroadcastReceiver referrer: " + referrer);
        if (referrer == null) {
            return;
        }
        try {
            // The whole string is decoded before it is split; for example,
            // "utm_source%3Da%26utm_medium%3Db" becomes "utm_source=a&utm_medium=b" and then
            // splits into two pairs.
            referrer = URLDecoder.decode(referrer, "UTF-8");
        } catch (Exception e) {
            MRGSLog.error("MRGSBroadcastReceiver couldn't decode referrer", e);
            return;
        }

        // "utm_source=a&utm_medium=b" is stored as the pairs utm_source=a and utm_medium=b.
        SharedPreferences.Editor editor = preferences(context).edit().clear();
        for (String pair : referrer.split("&")) {
            int index = pair.indexOf('=');
            // index > 0 drops pairs with no '=' or an empty name such as "=x". A pair like "k=" is
            // kept with an empty value, and when a name repeats, its last value wins.
            if (index > 0) {
                editor.putString(pair.substring(0, index), pair.substring(index + 1));
            }
        }
        editor.apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return the stored referral params, empty when there are none
     */
    public static Map<String, String> retrieveReferralParams() {
        Map<String, String> result = new HashMap<>();
        Context context = MRGService.getAppContext();
        if (context != null) {
            for (Map.Entry<String, ?> entry : preferences(context).getAll().entrySet()) {
                // Values are turned into text with String.valueOf; onReceive only ever writes
                // strings into this store.
                result.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        return result;
    }

    public static void removeReferralParams() {
        Context context = MRGService.getAppContext();
        if (context != null) {
            preferences(context).edit().clear().apply();
        }
    }

    public static void onVendorReceive(Context context, String source) {
        MRGSLog.d("MRGSBroadcastReceiver vendor source: " + source);
    }
}
