/*
 * Static helpers for the tracker package: normalizing endpoints, measuring an event's serialized
 * size, typed reads from a parameter map that turn a wrong type into null, copying non-null values
 * into such a map from JSON or another map, and splitting event lists into byte-limited chunks.
 */
package games.my.mrgs.tracker;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSStringUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class TrackerUtils {
    /**
     * Ensures a leading and a trailing slash, so event/custom becomes /event/custom/. Null or an
     * empty string is returned unchanged.
     */
    public static String fixEndpoint(String endpoint) {
        String path = endpoint;

        if (!MRGSStringUtils.isEmpty(path)) {
            if (!path.startsWith("/")) {
                path = '/' + endpoint;
            }
            if (!path.endsWith("/")) {
                path += '/';
            }
        }

        return path;
    }

    /**
     * Counts the UTF-8 bytes of the event's compact JSON, so a non-ASCII character counts two to
     * four bytes rather than one. A JSONException from toJson passes to the caller.
     */
    public static int getEventSize(MRGSTrackerEvent event) throws JSONException {
        Charset utf8 = Charset.forName("utf-8");
        JSONObject eventJsonObject = event.toJson();
        String jsonString = eventJsonObject.toString();
        byte[] jsonBytes = jsonString.getBytes(utf8);

        return jsonBytes.length;
    }

    /**
     * Returns null for a missing key, a null value or a value of another class, since the failed
     * cast is caught.
     */
    public static Float getFloat(Map<String, Object> params, String key) {
        Float result = null;

        try {
            result = (Float)params.get(key);
        }
        catch (ClassCastException ex) {
            // skip
        }

        return result;
    }

    public static Integer getInt(Map<String, Object> params, String key) {
        Integer result = null;

        try {
            result = (Integer)params.get(key);
        }
        catch (ClassCastException ex) {
            // skip
        }

        return result;
    }

    public static String getString(Map<String, Object> params, String key) {
        String result = null;

        try {
            result = (String)params.get(key);
        }
        catch (ClassCastException ex) {
            // skip
        }

        return result;
    }

    /**
     * Puts only when both key and value are non-null, so it never overwrites an existing entry
     * with null.
     */
    public static void optParam(Map<String, Object> params, String key, Object value) {
        if (key != null && value != null) {
            params.put(key, value);
        }
    }

    /**
     * A parse failure is logged and adds nothing, and keys whose value cannot be read are logged
     * and skipped. A JSON null is read as JSONObject.NULL, which is non-null and so is stored.
     */
    public static void optParams(Map<String, Object> params, String json) {
        if (!MRGSStringUtils.isEmpty(json)) {
            JSONObject object = null;

            try {
                object = new JSONObject(json);
            }
            catch (JSONException ex) {
                MRGSLog.error("MRGSTracker optParams, failed: " + ex);
            }

            if (object != null) {
                for (Iterator<String> iterator = object.keys(); iterator.hasNext(); ) {
                    final String key =  iterator.next();

                    try {
                        final Object value = object.get(key);
                        optParam(params, key,value);
                    }
                    catch (JSONException ex) {
                        MRGSLog.error("MRGSTracker optParams, skip key: " + key + " cause: " + ex);
                    }
                }
            }
        }
    }

    /**
     * Copies the non-null entries from other, replacing any values already under the same keys.
     */
    public static void optParams(Map<String, Object> params, Map<String, Object> other) {
        if (other != null && !other.isEmpty()) {
            for (final Map.Entry<String, Object> entry : other.entrySet()) {
                optParam(params, entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Same packing as Tracker.separateEventsByBytes: the limit is compared against the summed
     * bytes plus the number of events already in the chunk, and an empty input yields one empty
     * chunk.
     */
    public static List<List<MRGSTrackerEvent>> separateEventsByBytes(List<MRGSTrackerEvent> events, int maxBytesSize) {

        List<List<MRGSTrackerEvent>> resultList = new ArrayList<>();
        List<MRGSTrackerEvent> currentEvents = new ArrayList<>();

        resultList.add(currentEvents);

        int currentBytesSize = 0;

        for (final MRGSTrackerEvent event : events) {
            try {
                int eventBytesSize =  TrackerUtils.getEventSize(event);
                currentBytesSize += eventBytesSize;

                if (currentEvents.size() + currentBytesSize > maxBytesSize) {
                    currentEvents = new ArrayList<>();
                    resultList.add(currentEvents);
                    currentBytesSize= eventBytesSize;
                }

                currentEvents.add(event);
            }
            catch (Throwable ex) {
                MRGSLog.vp("MRGSTracker sendSafety, separate event by limit exception: " + ex);
            }
        }

        return resultList;
    }

}
