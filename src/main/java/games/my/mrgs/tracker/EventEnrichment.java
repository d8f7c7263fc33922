/*
 * Fills a tracker event with device, session, user, id, locale, app, time, system and SDK details,
 * then passes it on. Unlike the metric enrichment, it writes into the given event with putParam
 * and hands the same object to the consumer, so the caller's event is changed in place. Everything
 * happens inside the getOpenUDID callback, so the consumer runs only when that callback fires.
 */
package games.my.mrgs.tracker;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGSApplicationImpl;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.mygames.MyGamesUtils;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Consumer;

final class EventEnrichment
{
	private final static String KEY_DEVICE_ID = "deviceId";
	private final static String KEY_SESSION_ID = "sessionId";
	private final static String KEY_USER_ID = "userId";
	private final static String KEY_MY_GAMES_USER_ID = "mygamesUserId";
	private final static String KEY_IDFA = "idfa";
	private final static String KEY_IDFV = "idfv";
	private final static String KEY_COUNTRY = "country";
	private final static String KEY_LANGUAGE = "language";
	private final static String KEY_APP_VERSION = "appVersion";
	private final static String KEY_APP_BUILD = "appBuild";
	private final static String KEY_EVENT_TIME = "eventTime";
	private final static String KEY_SYSTEM_VERSION = "systemVersion";
	private final static String KEY_MRGS_SDK_VERSION = "mrgsSDKVersion";

	public static void enrich(final MRGSTrackerEvent event, final Consumer<MRGSTrackerEvent> consumer) {
		MRGSDevice.getInstance().getOpenUDID(new MRGSDevice.CallbackOpenUDID() {
			@Override
			public void result(String deviceID)
			{
				event.putParam(KEY_DEVICE_ID, deviceID);
				// The casts to MRGSApplicationImpl and MRGServiceImpl here and below assume those
				// classes back the singletons; any other implementation would throw
				// ClassCastException.
				event.putParam(KEY_SESSION_ID, ((MRGSApplicationImpl) MRGSApplication.getInstance()).getSessionId());
				event.putParam(KEY_USER_ID, MRGSUsers.getInstance().getCurrentUserId());
				event.putParam(KEY_MY_GAMES_USER_ID, MyGamesUtils.retrieveUserId());
				event.putParam(KEY_IDFA, DeviceUtils.getAdvertisingId());
				event.putParam(KEY_IDFV, DeviceUtils.getVendorId());
				event.putParam(KEY_COUNTRY, MRGSDevice.getInstance().getCountry());
				event.putParam(KEY_LANGUAGE, MRGSDevice.getInstance().getLanguage());
				event.putParam(KEY_APP_VERSION, MRGSApplication.getInstance().getApplicationVersion());
				event.putParam(KEY_APP_BUILD, MRGSApplication.getInstance().getApplicationBuild());
				// The event time is taken when enrichment runs inside the callback, not when the
				// event was created.
				event.putParam(KEY_EVENT_TIME, MRGS.timeUnix());
				event.putParam(KEY_SYSTEM_VERSION, MRGSDevice.getInstance().getSystemVersion());
				event.putParam(KEY_MRGS_SDK_VERSION, "6.0.0-a03:11363");

				// Only a non-empty id is written; otherwise any earlier value under this key is
				// left as it was.
				final String appsflyerId = ((MRGServiceImpl) MRGService.getInstance()).getAppsFlyerId();
				if (MRGSStringUtils.isNotEmpty(appsflyerId)) {
					event.putParam("appsflyerId", appsflyerId);
				}

				consumer.accept(event);
			}
		});
	}
}
