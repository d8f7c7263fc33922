/*
 * Wraps a private SharedPreferences file, opened by name from a given context or the global app
 * context, behind the same interface. Reads go straight to the wrapped instance. Edits go through
 * MRGSEditor, which forwards to a fresh underlying editor and returns itself so calls chain.
 * Change listeners are accepted but never registered, and string sets are only stored or read on
 * API 11 and above.
 */
package games.my.mrgs.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import games.my.mrgs.MRGService;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Class provide access to shared preferences of application.
 */
public final class MRGSSharedPreferences implements SharedPreferences {
    private final SharedPreferences prefs;

    MRGSSharedPreferences(final Context context, final String spName) {
        // MODE_PRIVATE keeps the file readable only by this app. Opening the same name twice
        // reaches the same underlying preferences.
        prefs = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
    }

    public static SharedPreferences newInstance(final Context context, final String spName) {
        return new MRGSSharedPreferences(context, spName);
    }

    public static SharedPreferences newInstance(final String spName) {
        // A null global context fails at getSharedPreferences.
        return new MRGSSharedPreferences(MRGService.getAppContext(), spName);
    }

    @Override
    public boolean contains(final String key) {
        return prefs.contains(key);
    }

    @Override
    public Editor edit() {
        // Each call wraps a new underlying editor, so pending changes are not shared between
        // edit() calls.
        return new MRGSEditor(prefs);
    }

    @Override
    public Map<String, ?> getAll() {
        return prefs.getAll();
    }

    @Override
    public boolean getBoolean(final String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    @Override
    public float getFloat(final String key, float defValue) {
        return prefs.getFloat(key, defValue);
    }

    @Override
    public int getInt(final String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    @Override
    public long getLong(final String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    @Override
    public String getString(final String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    @Override
    public Set<String> getStringSet(final String key, Set<String> defValues) {
        // Below API 11 a new empty set is returned and defValues is ignored.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? prefs.getStringSet(key, defValues) : new HashSet<String>();
    }

    // Change listeners are ignored.

    @Override
    public void registerOnSharedPreferenceChangeListener(final OnSharedPreferenceChangeListener listener) {}

    @Override
    public void unregisterOnSharedPreferenceChangeListener(final OnSharedPreferenceChangeListener listener) {}

    /**
     * Every put, remove and clear returns this wrapper rather than the inner editor, so chained
     * calls stay inside it.
     */
    private static class MRGSEditor implements SharedPreferences.Editor {

        private final SharedPreferences.Editor editor;

        public MRGSEditor(SharedPreferences prefs) {
            super();
            editor = prefs.edit();
        }

        @Override
        public void apply() {
            editor.apply();
        }

        @Override
        public Editor clear() {
            editor.clear();
            return this;
        }

        @Override
        public boolean commit() {
            // On API 9 and above, commit is served by the asynchronous apply. It reports true at
            // once, without waiting for the disk write or learning whether it succeeded.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                editor.apply();
                return true;
            }
            return editor.commit();
        }

        @Override
        public Editor putBoolean(String key, boolean value) {
            editor.putBoolean(key, value);
            return this;
        }

        @Override
        public Editor putFloat(String key, float value) {
            editor.putFloat(key, value);
            return this;
        }

        @Override
        public Editor putInt(String key, int value) {
            editor.putInt(key, value);
            return this;
        }

        @Override
        public Editor putLong(String key, long value) {
            editor.putLong(key, value);
            return this;
        }

        @Override
        public Editor putString(String key, String value) {
            editor.putString(key, value);
            return this;
        }

        @Override
        public Editor putStringSet(String key, Set<String> values) {
            // Below API 11 the set is dropped, but the editor is still returned for chaining.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                editor.putStringSet(key, values);
            }
            return this;
        }

        @Override
        public Editor remove(String key) {
            editor.remove(key);
            return this;
        }
    }
}
