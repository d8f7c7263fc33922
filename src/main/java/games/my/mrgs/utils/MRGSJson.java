/*
 * Converts between org.json trees and MRGSMap/MRGSList containers, in both directions. Parsing
 * runs mapWithString or listWithString into toMap or toList. These walk every key or index and
 * pass each value through fromJson, which turns nested objects and arrays into maps and lists and
 * JSONObject.NULL into Java null. Serialization uses _createJSON, which recurses only into MRGSMap
 * and MRGSList and passes other values through unchanged; toJSON does the same for any Map or
 * Iterable. The public string helpers log build or parse errors and return null.
 */
package games.my.mrgs.utils;

import android.util.Log;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MRGSJson {

    /**
     * Keys are converted with toString, so a non-string key such as 1 becomes the JSON name "1".
     * Leaf values are handed to put as they are.
     */
    private static Object _createJSON(Object data) throws JSONException {

        if (data instanceof MRGSMap) {
            JSONObject result = new JSONObject();
            MRGSMap dict = (MRGSMap) data;
            for (Object key : dict.keySet()) {
                Object created = _createJSON(dict.get(key));
                result.put(key.toString(), created);
            }
            return result;
        }

        if (data instanceof MRGSList) {
            JSONArray result = new JSONArray();
            MRGSList list = (MRGSList) data;
            for (Object item : list) {
                Object created = _createJSON(item);
                result.put(created);
            }
            return result;
        }

        return data;
    }

    /**
     * Malformed text raises JSONException, which is logged here and turned into a null result.
     */
    private static MRGSList _listWithString(String data) throws IOException {
        try {
            JSONArray jsonArray = new JSONArray(data);
            return toList(jsonArray);
        } catch (JSONException e) {
            Log.e("MRGService", e.getMessage(), e);
        }
        return null;
    }

    private static MRGSMap _mapWithString(String data) throws IOException {
        try {
            JSONObject jsonObject = new JSONObject(data);
            return toMap(jsonObject);
        } catch (JSONException e) {
            Log.e("MRGService", e.getMessage(), e);
        }
        return null;
    }

    private static Object fromJson(Object json) throws JSONException {
        // Compared by identity because JSONObject.NULL is a single shared sentinel. Numbers,
        // strings and booleans fall through unchanged.
        if (json == JSONObject.NULL) {
            return null;
        } else if (json instanceof JSONObject) {
            return toMap((JSONObject) json);
        } else if (json instanceof JSONArray) {
            return toList((JSONArray) json);
        } else {
            return json;
        }
    }

    /**
     * Throws JSONException if field is missing or is not an object.
     */
    public static MRGSMap getMap(final JSONObject json, final String field) throws JSONException {
        JSONObject jsonObject = json.getJSONObject(field);
        return toMap(jsonObject);
    }

    public static boolean isEmptyObject(JSONObject object) {
        // names() returns null for an object with no keys, so this is true exactly for {}.
        return object.names() == null;
    }

    public static MRGSList listWithString(String data) {
        try {
            return _listWithString(data);
        } catch (IOException e) {
            MRGSLog.error("Error create list from json string");
            Log.e("MRGService", e.getMessage(), e);
            return null;
        }
    }

    public static MRGSMap mapWithString(String data) {
        // Null or empty input returns null before any parsing and without logging.
        if (MRGSStringUtils.isEmpty(data)) {
            return null;
        }

        try {
            return _mapWithString(data);
        } catch (IOException e) {
            MRGSLog.error("Error create map from json string");
            Log.e("MRGService", e.getMessage(), e);
        }

        return null;
    }

    public static String optString(JSONObject jsonObject, String key) {
        return optString(jsonObject, key, "");
    }

    public static String optString(JSONObject jsonObject, String key, String defaultString) {
        // isNull is true both for a missing key and for an explicit JSON null, so both cases
        // return defaultString.
        if (!jsonObject.isNull(key)) {
            return jsonObject.optString(key, defaultString);
        }

        return defaultString;
    }

    public static String stringWithList(MRGSList array) {
        try {
            return _createJSON(array).toString();
        } catch (JSONException e) {
            MRGSLog.error("Error create JSON string");
            Log.e("MRGService", e.getMessage(), e);
        }
        return null;
    }

    public static String stringWithMap(MRGSMap dict) {
        try {
            return _createJSON(dict).toString();
        } catch (JSONException e) {
            MRGSLog.error("Error create JSON string");
            Log.e("MRGService", e.getMessage(), e);
        }

        return null;
    }

    /**
     * Map values and elements of an Iterable are converted recursively.
     */
    public static Object toJSON(Object object) throws JSONException {
        // Keys become strings via toString. Anything that is neither a Map nor an Iterable,
        // including null and plain arrays, is returned unchanged.
        if (object instanceof Map) {
            JSONObject json = new JSONObject();
            Map<?, ?> map = (Map<?, ?>) object;
            for (Object key : map.keySet()) {
                json.put(key.toString(), toJSON(map.get(key)));
            }
            return json;
        } else if (object instanceof Iterable) {
            JSONArray json = new JSONArray();
            for (Object value : ((Iterable) object)) {
                json.put(toJSON(value));
            }
            return json;
        } else {
            return object;
        }
    }

    /**
     * Keeps element order; JSON null entries become Java null through fromJson.
     */
    public static MRGSList toList(JSONArray array) throws JSONException {
        MRGSList list = new MRGSList();
        for (int i = 0; i < array.length(); i++) {
            Object value = fromJson(array.get(i));
            list.add(value);
        }
        return list;
    }

    /**
     * Each value is converted recursively, so nested objects and arrays become MRGSMap and
     * MRGSList.
     */
    public static MRGSMap toMap(JSONObject object) throws JSONException {
        MRGSMap map = new MRGSMap();
        Iterator<String> keys = object.keys();

        while (keys.hasNext()) {
            String key = keys.next();
            Object value = fromJson(object.get(key));
            map.put(key, value);
        }

        return map;
    }
}
