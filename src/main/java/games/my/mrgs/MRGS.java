/*
 * Static helpers the rest of the SDK calls: unix time, MD5 hex digests, a repeating-key XOR that
 * is its own inverse, random ids, typed key/value storage under "MRGSUserDefaults", and the URL
 * form encoding of nested request maps. The user-defaults methods depend on
 * MRGService.getAppContext(), so before the service has a context, reads return the default and
 * writes are dropped. formatForHTTP walks maps and lists recursively through appendMap and
 * appendValue, which share one builder and emit a pair only for leaf values.
 */
package games.my.mrgs;

import android.content.Context;
import android.content.SharedPreferences;

import games.my.mrgs.utils.MRGSSharedPreferences;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Static helpers shared by the whole SDK: time, hashing, symmetric encoding, ids, user defaults
 * and the form encoding of request params.
 */
public final class MRGS {

    private static final String USER_DEFAULTS_NAME = "MRGSUserDefaults";

    private MRGS() {
    }

    /**
     * @return current time in seconds since the epoch
     */
    public static int timeUnix() {
        // Milliseconds are divided down to seconds before the int cast, so any fraction of a
        // second is truncated.
        return (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * @return lowercase hex MD5 of the UTF-8 bytes of the string
     */
    public static String md5(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // String.valueOf turns a null value into the text "null", so md5(null) hashes those
            // four characters instead of throwing.
            byte[] hash = digest.digest(String.valueOf(value).getBytes(Charset.forName("utf-8")));
            StringBuilder builder = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // Masking with 0xff stops negative bytes from being sign-extended, so each byte
                // gives exactly two hex digits; for example, (byte) -1 gives "ff".
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * XORs the data with the key repeated over its length. The same call with the same key restores
     * the data.
     *
     * @return the encoded bytes, or null when data is null or the key is null or empty
     */
    public static byte[] encode(byte[] data, byte[] key) {
        if (data == null || key == null || key.length == 0) {
            return null;
        }
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            // The index modulo repeats the key over the data; with a 3-byte key, data index 4 uses
            // key index 1, since 4 % 3 = 1.
            result[i] = (byte) (data[i] ^ key[i % key.length]);
        }
        return result;
    }

    public static byte[] decode(byte[] data, byte[] key) {
        // XOR applied twice with the same key gives back the input, so decoding is the same
        // operation as encoding.
        return encode(data, key);
    }

    public static byte[] decode(byte[] data, byte[] key, boolean flag) {
        return decode(data, key);
    }

    /**
     * @return a random 32-character hex string
     */
    public static String generateUniqueId() {
        // A random UUID leaves 32 hex digits once its four dashes are removed.
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static SharedPreferences userDefaults() {
        Context context = MRGService.getAppContext();
        // A new preferences handle is made on every call; it is null when MRGService has no
        // application context yet.
        return context != null ? MRGSSharedPreferences.newInstance(context, USER_DEFAULTS_NAME) : null;
    }

    /**
     * Returns the stored value with the type it was stored with, or defaultValue when the key is
     * absent or the service has no context yet.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getUserDefaults(String key, T defaultValue) {
        SharedPreferences preferences = userDefaults();
        // getAll() keeps the value's stored type, and the unchecked cast means a type mismatch
        // surfaces as a ClassCastException where the caller assigns the result.
        Object value = preferences != null ? preferences.getAll().get(key) : null;
        return value != null ? (T) value : defaultValue;
    }

    /**
     * Stores Boolean, Integer, Long, Float and String values with their own type; any other value
     * is stored as its string form, and null removes the key.
     */
    public static void setUserDefaults(String key, Object value) {
        SharedPreferences preferences = userDefaults();
        if (preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // Double and every other type fall through to here, so reading them back gives a
            // String rather than the original type.
            editor.putString(key, value.toString());
        }
        // apply() writes to disk asynchronously, while the in-memory preferences see the change at
        // once.
        editor.apply();
    }

    /**
     * Builds a URL-encoded "k=v&k2=v2" string. Nested maps and lists are written under their
     * parent key, e.g. "parent[child]=v" and "parent[0]=v".
     *
     * @param params values to encode, null gives ""
     * @param prefix parent key of the values, or null at the top level
     */
    public static String formatForHTTP(MRGSMap params, String prefix) {
        StringBuilder builder = new StringBuilder();
        if (params != null) {
            appendMap(builder, params, prefix);
        }
        return builder.toString();
    }

    private static void appendMap(StringBuilder builder, Map<?, ?> map, String prefix) {
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            String key = String.valueOf(entry.getKey());
            // Only top-level keys stay bare, and deeper keys nest as prefix[key]; for example,
            // {a:{b:1}} becomes a[b]=1, which urlEncode then writes as a%5Bb%5D=1.
            appendValue(builder, prefix == null ? key : prefix + "[" + key + "]", entry.getValue());
        }
    }

    private static void appendValue(StringBuilder builder, String key, Object value) {
        if (value instanceof Map) {
            appendMap(builder, (Map<?, ?>) value, key);
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                // List items use their index as the key, so {tags:[x,y]} gives tags[0]=x&tags[1]=y
                // before encoding.
                appendValue(builder, key + "[" + i + "]", list.get(i));
            }
        } else {
            // The separator goes before every pair except the first one written, and empty maps or
            // lists write nothing at all.
            if (builder.length() > 0) {
                builder.append('&');
            }
            // A null leaf is written with an empty value, for example "k=".
            builder.append(urlEncode(key)).append('=').append(urlEncode(value != null ? value.toString() : ""));
        }
    }

    private static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // The JVM always supports UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
