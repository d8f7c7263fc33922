/*
 * Wraps device lookups so callers get plain answers. The advertising and vendor ids come back as
 * null when the client reports no id or one listed in IdClient.INVALID_IDS. The network and
 * test-device checks turn any exception into false.
 */
package games.my.mrgs.internal.utils;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.identifier.AdvertisingIdClientWrapper;
import games.my.mrgs.internal.identifier.IdClient;
import games.my.mrgs.internal.identifier.VendorIdClientWrapper;

public final class DeviceUtils
{
	private DeviceUtils() {}

	public static String getAdvertisingId() {
		String adid = AdvertisingIdClientWrapper.getClient().getId();
		return (adid == null || IdClient.INVALID_IDS.contains(adid)) ? null : adid;
	}

	public static String getVendorId() {
		String vid = VendorIdClientWrapper.getClient().getId();
		return (vid == null || IdClient.INVALID_IDS.contains(vid)) ? null : vid;
	}

	/**
	 * Applies the same test as getAdvertisingId but asks the client again, so it matches a null
	 * result from that method only if the id has not changed between the two calls.
	 */
	public static boolean hasAdvertisingId() {
		String adid = AdvertisingIdClientWrapper.getClient().getId();
		return adid != null && !IdClient.INVALID_IDS.contains(adid);
	}

	public static boolean hasVendorId() {
		String vid = VendorIdClientWrapper.getClient().getId();
		return vid != null && !IdClient.INVALID_IDS.contains(vid);
	}

	public static boolean isNetworkAvailable() {
		try {
			// Any nonzero reachability counts as available, and a failure while reaching the
			// device singleton reads as offline.
			return MRGSDevice.getInstance().getReachability() != 0;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isTestDevice() {
		try {
			return MRGService.getInstance().isTestDevice();
		} catch (Exception e) {
			return false;
		}
	}
}
