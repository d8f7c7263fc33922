/*
 * A tracker event for a chat message, sent to its own endpoint. Its params add an event name, the
 * message text and a JSON array of recipients on top of the base event params. Each Recipient
 * keeps its ids in a JSONObject that is written straight into that array.
 */
package games.my.mrgs.tracker;

import games.my.mrgs.MRGSLog;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MRGSTrackerChatMessageEvent extends MRGSTrackerEvent
{
	private static final String DEFAULT_ENDPOINT = "/event/chat/add/";
	private static final String DEFAULT_EVENT_NAME = "chat";

	public static final String PARAM_MESSAGE = "message";
	public static final String PARAM_RECIPIENTS = "recipients";

	private static final String PARAM_EVENT_NAME = "eventName";

	private final String message;
	private final List<Recipient> recipients;

	public MRGSTrackerChatMessageEvent(String message) {
		// Uses an immutable empty list, so this event always sends an empty recipients array.
		this(message, Collections.<Recipient>emptyList());
	}

	public MRGSTrackerChatMessageEvent(String message, List<Recipient> recipients) {
		super(DEFAULT_ENDPOINT);
		this.message = message;
		this.recipients = recipients;
	}

	@Override
	Map<String, Object> getEventParams()
	{
		Map<String, Object> params = super.getEventParams();
		TrackerUtils.optParam(params, PARAM_EVENT_NAME, DEFAULT_EVENT_NAME);
		TrackerUtils.optParam(params, PARAM_MESSAGE, message);

		// The recipients key is always written: a null or empty list gives an empty array.
		JSONArray array = new JSONArray();
		if (recipients != null) {
			for (Recipient recipient : recipients) {
				array.put(recipient.toJson());
			}
		}
		params.put(PARAM_RECIPIENTS, array);
		return params;
	}

	public String getMessage()
	{
		return message;
	}

	/**
	 * Returns the list given to the constructor, not a copy.
	 */
	public List<Recipient> getRecipients()
	{
		return recipients;
	}

	public static class Recipient
	{
		public static final String PARAM_DEVICE_ID = "deviceId";
		public static final String PARAM_USER_ID = "userId";
		public static final String PARAM_IDFA = "idfa";
		public static final String PARAM_IDFV = "idfv";
		public static final String PARAM_MY_GAMES_USER_ID = "myGamesUserId";

		/**
		 * putOpt stores a value only when it is non-null, so passing null to a setter leaves any
		 * earlier value in place.
		 */
		private final JSONObject params;

		public Recipient(String userId)
		{
			super();
			params = new JSONObject();
			try {
				params.putOpt(PARAM_USER_ID, userId);
			} catch(JSONException e) {
				MRGSLog.error(e);
			}
		}

		/**
		 * optString returns an empty string, not null, for an id that was never set.
		 */
		public String getDeviceId()
		{
			return params.optString(PARAM_DEVICE_ID);
		}

		public String getIdfa()
		{
			return params.optString(PARAM_IDFA);
		}

		public String getIdfv()
		{
			return params.optString(PARAM_IDFV);
		}

		public String getMyGamesUserId()
		{
			return params.optString(PARAM_MY_GAMES_USER_ID);
		}

		public String getUserId()
		{
			return params.optString(PARAM_USER_ID);
		}

		public void setDeviceId(String deviceId)
		{
			try {
				params.putOpt(PARAM_DEVICE_ID, deviceId);
			} catch(JSONException e) {
				MRGSLog.error(e);
			}
		}

		public void setIdfa(String idfa)
		{
			try {
				params.putOpt(PARAM_IDFA, idfa);
			} catch(JSONException e) {
				MRGSLog.error(e);
			}
		}

		public void setIdfv(String idfv)
		{
			try {
				params.putOpt(PARAM_IDFV, idfv);
			} catch(JSONException e) {
				MRGSLog.error(e);
			}
		}

		public void setMyGamesUserId(String myGamesUserId)
		{
			try {
				params.putOpt(PARAM_MY_GAMES_USER_ID, myGamesUserId);
			} catch(JSONException e) {
				MRGSLog.error(e);
			}
		}

		public void setUserId(String userId)
		{
			try {
				params.putOpt(PARAM_USER_ID, userId);
			} catch(JSONException e) {
				MRGSLog.error(e);
			}
		}

		/**
		 * Returns the live object, so later setter calls also change any array it was already put
		 * into.
		 */
		public JSONObject toJson() {
			return params;
		}
	}
}
