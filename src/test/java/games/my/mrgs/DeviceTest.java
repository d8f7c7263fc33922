/*
 * Checks MRGSDevice on the Robolectric device: plain getters, time zone and country formatting,
 * reachability, the send dictionary, an OpenUDID that persists, advertising and vendor ids
 * failing, geo IP from the backend, the Google account chooser round trip and the app settings
 * intent. Each test starts the SDK and takes the singleton. Tests that change global state (the
 * default time zone, telephony, networks, static singletons) restore it in finally blocks, so
 * other tests see the usual device.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import games.my.mrgs.internal.identifier.OpenUDID;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    /**
     * The MRGSDevice singleton; the restart test replaces it with a freshly built one.
     */
    private MRGSDevice device;

    @Before
    public void setUp() {
        // The SDK is started first, so MRGService.getAppContext has a value for the tests below.
        TestSdk.start();
        device = MRGSDevice.getInstance();
    }

    @Test
    public void gettersGiveThisDevicesValues() {
        DisplayMetrics metrics = MRGService.getAppContext().getResources().getDisplayMetrics();
        assertEquals("Android", device.getSystemName());
        assertEquals(Build.VERSION.RELEASE, device.getSystemVersion());
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, device.getModel());
        assertEquals(Locale.getDefault().getLanguage(), device.getLanguage());
        // With no telephony country set, the country comes from the locale, upper-cased.
        assertEquals(Locale.getDefault().getCountry().toUpperCase(), device.getCountry());
        assertEquals(metrics.widthPixels, device.getScreenWidth());
        assertEquals(metrics.heightPixels, device.getApplicationHeight());
        assertEquals(metrics.xdpi, device.getScreenDpiX(), 0f);
        // The status bar height is 25 dp rounded up, so at density 1.5 it is ceil(37.5) = 38
        // pixels.
        assertEquals((int) Math.ceil(25 * metrics.density), device.getStatusBarHeight());
        // 2 is what the default network yields here; with every network removed it drops to 0, as
        // a test below shows.
        assertEquals(2, device.getReachability());
        assertNotNull(device.getHwMemoryUse());
        // The first call's result is ignored and the value is then polled, because it can stay
        // null until it has been filled in.
        device.getHwMemoryMax();
        TestSdk.waitFor(() -> device.getHwMemoryMax() != null, 10000);
    }

    @Test
    public void timeZoneKeepsMinutesOfNegativeOffsets() {
        TimeZone saved = TimeZone.getDefault();
        try {
            // The minutes of a negative offset must survive: -210 minutes is written as hours -03
            // and minutes 30, giving -0330.
            TimeZone.setDefault(TimeZone.getTimeZone("GMT-03:30"));
            assertEquals("-0330", device.getTimeZone());
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
            assertEquals("+0530", device.getTimeZone());
        } finally {
            // Restores the saved zone so later tests run under the JVM's own default.
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void countryPrefersNetworkThenSim() {
        TelephonyManager tm = (TelephonyManager) MRGService.getAppContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // Only the SIM country is set, in lower case, and it comes back upper-cased.
            shadowOf(tm).setSimCountryIso("de");
            assertEquals("DE", device.getCountry());
            // Once a network country exists, it wins over the SIM's.
            shadowOf(tm).setNetworkCountryIso("fr");
            assertEquals("FR", device.getCountry());
        } finally {
            // Empty strings reset both values, so other tests see no telephony country.
            shadowOf(tm).setNetworkCountryIso("");
            shadowOf(tm).setSimCountryIso("");
        }
    }

    @Test
    public void reachabilityIsZeroWithoutNetwork() {
        ConnectivityManager cm = (ConnectivityManager) MRGService.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The networks and their info are saved before clearAllNetworks drops them, because the
        // finally block has to add them back.
        Network[] networks = cm.getAllNetworks();
        NetworkInfo[] infos = new NetworkInfo[networks.length];
        for (int i = 0; i < networks.length; i++) {
            infos[i] = cm.getNetworkInfo(networks[i]);
        }
        shadowOf(cm).clearAllNetworks();
        try {
            assertEquals(0, device.getReachability());
        } finally {
            for (int i = 0; i < networks.length; i++) {
                // Each network is put back with its own NetworkInfo, restoring the state the other
                // tests expect.
                shadowOf(cm).addNetwork(networks[i], infos[i]);
            }
        }
    }

    @Test
    public void sendDictionaryHoldsTheDeviceKeys() {
        AtomicReference<Object> result = new AtomicReference<>();
        // The dictionary comes through a callback, so it is caught in an AtomicReference and
        // polled for up to 30 s.
        device.getSendDictionary(result::set);
        TestSdk.waitFor(() -> result.get() != null, 30000);
        MRGSMap map = (MRGSMap) result.get();
        for (String key : new String[]{"openUDID", "udid", "language", "country", "systemVersion",
                "name", "model", "localizedModel", "systemName", "memoryUse", "screenWidth",
                "screenHeight", "applicationWidth", "applicationHeight", "screenScale",
                "scaleDensity", "screenDpiX", "screenDpiY", "currentTime", "timeZone", "platform",
                "reachability", "carrier", "jailbreak"}) {
            assertTrue(key, map.containsKey(key));
        }
        // No Play services: no advertising or vendor id, and the stable id is the device id.
        assertFalse(map.containsKey("advertisingIdentifier"));
        assertFalse(map.containsKey("identifierForVendor"));
        assertEquals(map.get("udid"), map.get("openUDID"));
    }

    @Test
    public void openUdidStaysTheSameAcrossCallsAndRestart() throws Exception {
        // Each openUdid() call waits for its own callback, and the second id must match the first.
        String first = openUdid();
        assertNotNull(first);
        assertEquals(first, openUdid());

        // A restart: fresh device and OpenUDID singletons read the id back from storage.
        reset(MRGSDevice.class);
        reset(OpenUDID.class);
        device = MRGSDevice.getInstance();
        assertEquals(first, openUdid());
    }

    @Test
    public void advertisingAndVendorIdFailWithoutPlayServices() {
        Context context = MRGService.getAppContext();
        AtomicReference<Exception> adFailure = new AtomicReference<>();
        AtomicReference<Exception> vendorFailure = new AtomicReference<>();
        // Both success callbacks throw, so any id that is delivered fails the test; the two
        // failures are collected and then awaited together.
        device.getAdvertisingId(context, new MRGSDevice.AdvertisingIdCallback() {
            @Override
            public void onSuccess(String advertisingId) {
                throw new AssertionError("advertising id " + advertisingId);
            }

            @Override
            public void onFailure(Exception e) {
                adFailure.set(e);
            }
        });
        device.getVendorId(context, new MRGSDevice.OnVendorIdCallback() {
            @Override
            public void onSuccess(String vendorId) {
                throw new AssertionError("vendor id " + vendorId);
            }

            @Override
            public void onFailure(Exception exception) {
                vendorFailure.set(exception);
            }
        });
        TestSdk.waitFor(() -> adFailure.get() != null && vendorFailure.get() != null, 10000);
        // After the failures, neither id counts as set.
        assertFalse(device.isAdvertisingIdSet());
        assertFalse(device.hasVendorId());
    }

    @Test
    public void geoIpGivesTheServersAnswerOrAnError() {
        AtomicReference<MRGSGeoIpInfo> info = new AtomicReference<>();
        AtomicReference<MRGSError> error = new AtomicReference<>();
        // The callback gets either info or an error, and both are stored so the wait ends on
        // whichever arrives.
        device.getGeoIpInfo((i, e) -> {
            info.set(i);
            error.set(e);
        });
        TestSdk.waitFor(() -> info.get() != null || error.get() != null, 30000);
        assertNull(error.get());
        // The backend's default answer gives country US and the loopback IP.
        assertEquals("US", info.get().getCountryCode());
        assertEquals("127.0.0.1", info.get().getIp());

        // info is cleared so the assertion below can show that no info came with the error; error
        // is still null from the first call.
        info.set(null);
        // Only the next geoip request answers 404, and that code must come back as the MRGSError's
        // code.
        TestSdk.server().failNext("geoip", 1, 404);
        device.getGeoIpInfo((i, e) -> {
            info.set(i);
            error.set(e);
        });
        TestSdk.waitFor(() -> error.get() != null, 30000);
        assertNull(info.get());
        assertEquals(404, error.get().getErrorCode());
    }

    @Test
    public void googleAccountResultComesThroughOnActivityResult() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<String> account = new AtomicReference<>();
        // The account arrives only through onActivityResult; this call just starts a chooser for
        // result with request code 10012.
        device.getGoogleAccountAsync(activity, account::set);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10012, started.requestCode);

        // Passing the same request code routes the result to the pending callback, which receives
        // the extra's account name.
        MRGService.onActivityResult(activity, 10012, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "player@example.com"));
        assertEquals("player@example.com", account.get());

        // A cancelled chooser answers "".
        device.getGoogleAccountAsync(activity, account::set);
        MRGService.onActivityResult(activity, 10012, Activity.RESULT_CANCELED, null);
        assertEquals("", account.get());
    }

    @Test
    public void applicationDetailsSettingsAreStarted() {
        Application app = RuntimeEnvironment.getApplication();
        // An application context also works; the intent points at this app's details page through
        // a package: URI.
        device.openApplicationDetailsSettings(app);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals("package:" + app.getPackageName(), started.getDataString());
    }

    /**
     * Turns the callback-style getOpenUDID into a blocking call that polls for up to 30 s.
     */
    private String openUdid() {
        AtomicReference<String> id = new AtomicReference<>();
        device.getOpenUDID(id::set);
        TestSdk.waitFor(() -> id.get() != null, 30000);
        return id.get();
    }

    /**
     * Sets the static field named instance to null by reflection, so the next getInstance builds a
     * new object, as happens after a restart. It throws if the class has no field with that name.
     */
    private static void reset(Class<?> singleton) throws Exception {
        Field field = singleton.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
    }
}
