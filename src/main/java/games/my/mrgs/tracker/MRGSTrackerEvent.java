/*
 * Holds an endpoint and a map of params for one tracker event, filled by putParam or from JSON
 * text. All map access outside the constructor locks the map, and readers work on a copy, so
 * toJson and toString never run while the map is locked.
 */
package games.my.mrgs.tracker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event for the tracker, sent to its endpoint as one JSON object of its params. Null params
 * are skipped.
 */
public class MRGSTrackerEvent
{
	/**
	 * Package-private and fixed at construction.
	 */
	final String endpoint;
	private final Map<String, Object> params = new HashMap<>();

	public MRGSTrackerEvent(String endpoint) {
		this.endpoint = endpoint;
	}

	/**
	 * The keys of the JSON object text are merged into the params; text that is not a JSON
	 * object adds nothing.
	 */
	public MRGSTrackerEvent(String endpoint, String jsonParams) {
		this(endpoint);
		// Runs during construction, before other threads can see the object, so no lock is taken
		// here.
		TrackerUtils.optParams(params, jsonParams);
	}

	void putParam(String key, Object value)
	{
		// The map itself is the lock, and getEventParams uses the same lock.
		synchronized (params) {
			TrackerUtils.optParam(params, key, value);
		}
	}

	/**
	 * Returns a copy, so a subclass may add its own keys to the result.
	 */
	Map<String, Object> getEventParams()
	{
		synchronized (params) {
			return new HashMap<>(params);
		}
	}

	public JSONObject toJson() throws JSONException
	{
		JSONObject json = new JSONObject();
		// Iterates a copy, so puts from other threads while the JSON is built do not affect the
		// loop.
		for (Map.Entry<String, Object> entry : getEventParams().entrySet()) {
			// JSONObject.put can throw JSONException for values it rejects, such as NaN, and that
			// reaches the caller.
			json.put(entry.getKey(), entry.getValue());
		}
		return json;
	}

	@Override
	public String toString()
	{
		return "MRGSTrackerEvent{" +
				"endpoint='" + endpoint + '\'' +
				", params=" + getEventParams() +
				'}';
	}
}
