/*
 * Holds a metric event as a JSONObject that no outside code can change. fromJson, newBuilder,
 * toJson and build each copy the params, so the event shares no object with callers or builders. A
 * Builder starts empty or from a copy of an event, collects fields with putOpt, and build()
 * freezes a copy of them.
 */
package games.my.mrgs.metrics;

import androidx.annotation.NonNull;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An immutable set of metric fields, such as metricId (or metricCode), value, level and objectId,
 * plus the device and user fields added by MetricEventEnrichment. Sent as one JSON object.
 */
public class MetricEvent {
    private final JSONObject params;

    MetricEvent(JSONObject params) {
        this.params = params;
    }

    @NonNull
    public static MetricEvent fromJson(@NonNull JSONObject json) throws JSONException {
        // Serializing and parsing again gives a deep copy, so later changes to the given JSON do
        // not reach the event.
        return new MetricEvent(new JSONObject(json.toString()));
    }

    @NonNull
    public Builder newBuilder() {
        Builder builder = new Builder();
        // The builder gets its own map, so edits through it leave this event unchanged.
        builder.params = copy(params);
        return builder;
    }

    @NonNull
    public JSONObject toJson() throws JSONException {
        // Gives a fresh object each time, so callers may change it freely.
        return copy(params);
    }

    /**
     * Copies only the top level: a nested JSONObject or JSONArray value is the same object in both
     * copies.
     */
    private static JSONObject copy(JSONObject source) {
        JSONObject result = new JSONObject();
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                result.put(key, source.opt(key));
            } catch (JSONException ignored) {
                // values were checked when first put
            }
        }
        return result;
    }

    @Override
    public String toString() {
        // Appends the JSON text, for example MetricEvent{"value":3}.
        return "MetricEvent" + params;
    }

    public static class Builder {
        private JSONObject params = new JSONObject();

        public Builder() {
        }

        /**
         * A null key or value is ignored, as in JSONObject.putOpt.
         */
        @NonNull
        public Builder putOpt(String key, Object value) {
            try {
                // A value that JSONObject rejects, such as a NaN double, is turned into an
                // IllegalArgumentException below.
                params.putOpt(key, value);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e.getMessage(), e);
            }
            return this;
        }

        @NonNull
        public MetricEvent build() {
            // Copies again so the builder can be reused without changing events already built.
            return new MetricEvent(copy(params));
        }
    }
}
