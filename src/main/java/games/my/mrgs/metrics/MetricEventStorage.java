/*
 * Persists metric events as one JSON array string in private SharedPreferences, with the array
 * length mirrored under a separate count key so getCount avoids parsing the array. Each public
 * method locks this instance, so an add cannot interleave with a read-and-clear on the same
 * instance.
 */
package games.my.mrgs.metrics;

import android.content.Context;
import android.content.SharedPreferences;

import games.my.mrgs.MRGSLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

final class MetricEventStorage
{
	private final static String PREFS_NAME = "mrgs_metric_event_storage";
	private final static String KEY_EVENTS = "events";
	private final static String KEY_COUNT = "count";

	private final Context context;

	MetricEventStorage(Context context) {
		this.context = context;
	}

	private SharedPreferences getPrefs() {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * A corrupt stored string is treated as an empty array instead of failing.
	 */
	private JSONArray readEvents() {
		String raw = getPrefs().getString(KEY_EVENTS, "[]");
		JSONArray json;
		try {
			json = new JSONArray(raw);
		} catch (JSONException e) {
			json = new JSONArray();
		}
		return json;
	}

	public void addEvent(MetricEvent event) {
		synchronized (this) {
			JSONArray json = readEvents();
			try {
				// Add element
				json.put(event.toJson());

				// Write back into prefs
				getPrefs()
						.edit()
						.putString(KEY_EVENTS, json.toString())
						.putInt(KEY_COUNT, json.length())
						.apply();

			} catch (JSONException e) {
				MRGSLog.vp("MRGSMetrics addEvent failed, cause: " + e);
			}
		}
	}

	public int getCount() {
		synchronized (this) {
			return getPrefs().getInt(KEY_COUNT, 0);
		}
	}

	/**
	 * Entries that fail to parse are logged and skipped, yet the whole array is still cleared;
	 * writing a null string removes the key, so the next read falls back to "[]".
	 */
	public List<MetricEvent> readAndClear() {
		synchronized (this) {
			List<MetricEvent> events = new ArrayList<>();
			JSONArray json = readEvents();
			for (int i = 0; i < json.length(); i++) {
				try {
					events.add(MetricEvent.fromJson(json.getJSONObject(i)));
				} catch (JSONException e) {
					MRGSLog.vp("MRGSMetrics readAndClear failed, cause: " + e);
				}
			}

			// Clear storage
			getPrefs().edit().putString(KEY_EVENTS, null).putInt(KEY_COUNT, 0).apply();
			return events;
		}
	}
}
