/*
 * Adds device, user, id and app details to a metric event and hands the result to a consumer. The
 * work runs inside the getOpenUDID callback, so the consumer is called only once that callback
 * fires. The consumer receives the result of build() on a builder started from event.newBuilder().
 */
package games.my.mrgs.metrics;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.mygames.MyGamesUtils;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Consumer;

final class MetricEventEnrichment
{
	private final static String KEY_DEVICE_ID = "deviceId";
	private final static String KEY_USER_ID = "userId";
	private final static String KEY_MY_GAMES_USER_ID = "mygamesUserId";
	private final static String KEY_IDFA = "idfa";
	private final static String KEY_IDFV = "idfv";
	private final static String KEY_COUNTRY = "country";
	private final static String KEY_LANGUAGE = "language";
	private final static String KEY_APP_VERSION = "appVersion";
	private final static String KEY_APP_BUILD = "appBuild";

	public static void enrich(final MetricEvent event, final Consumer<MetricEvent> consumer) {
		MRGSDevice.getInstance().getOpenUDID(new MRGSDevice.CallbackOpenUDID() {
			@Override
			public void result(String deviceID)
			{
				// The advertising and vendor ids come from DeviceUtils, which returns null for
				// missing or invalid ids.
				MetricEvent.Builder builder = event.newBuilder()
						.putOpt(KEY_DEVICE_ID, deviceID)
						.putOpt(KEY_USER_ID, MRGSUsers.getInstance().getCurrentUserId())
						.putOpt(KEY_MY_GAMES_USER_ID, MyGamesUtils.retrieveUserId())
						.putOpt(KEY_IDFA, DeviceUtils.getAdvertisingId())
						.putOpt(KEY_IDFV, DeviceUtils.getVendorId())
						.putOpt(KEY_COUNTRY, MRGSDevice.getInstance().getCountry())
						.putOpt(KEY_LANGUAGE, MRGSDevice.getInstance().getLanguage())
						.putOpt(KEY_APP_VERSION, MRGSApplication.getInstance().getApplicationVersion())
						.putOpt(KEY_APP_BUILD, MRGSApplication.getInstance().getApplicationBuild());

				// This id is added only when non-empty, so an empty string never reaches the event
				// under this key.
				final String appsflyerId = ((MRGServiceImpl) MRGService.getInstance()).getAppsFlyerId();
				if (MRGSStringUtils.isNotEmpty(appsflyerId)) {
					builder.putOpt("appsflyerId", appsflyerId);
				}

				consumer.accept(builder.build());
			}
		});
	}
}
