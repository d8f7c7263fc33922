/*
 * Stores one OpenUDID string in a named preferences file. It reads and writes the file through a
 * fresh MRGSSharedPreferences handle on every call.
 */
package games.my.mrgs.internal.identifier;

import android.content.SharedPreferences;

import games.my.mrgs.utils.MRGSSharedPreferences;

/**
 * Keeps the OpenUDID taken from the advertising or vendor id, so later runs reuse it. The
 * preferences are opened on each call, so this can be created before the app context is set.
 */
class OpenUDIDStorage {
    private static final String PREFERENCES_NAME = "mrgs_open_udid_storage";
    private static final String KEY_OPEN_UDID = "openUDID";

    OpenUDIDStorage() {
    }

    String getOpenUDID() {
        // Null until setOpenUDID has run on this install.
        return preferences().getString(KEY_OPEN_UDID, null);
    }

    void setOpenUDID(String openUDID) {
        // apply() writes to disk in the background, so this returns without waiting for the write.
        preferences().edit().putString(KEY_OPEN_UDID, openUDID).apply();
    }

    private SharedPreferences preferences() {
        return MRGSSharedPreferences.newInstance(PREFERENCES_NAME);
    }
}
