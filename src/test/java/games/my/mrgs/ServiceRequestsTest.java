/*
 * Starts the SDK once per JVM with a UTM source, a server data delegate and a remote config
 * listener. It then checks single requests and replies: cookies, activity result dispatch, tamper
 * detection in MRGSSafeData, server data and promo banners, raw REST replies and query parsing,
 * the remote config at start and the one UTM Tracking request. The static lists collect what the
 * callbacks deliver, because all tests share one started SDK and may run in any order.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.OnActivityResultListener;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.RestClient;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.utils.TransferUtils;

/** Jobs 7, 8, 9 (UTM source) and 10 of the start issue: requests and replies of one started SDK. */
@RunWith(RobolectricTestRunner.class)
public class ServiceRequestsTest {

    /**
     * Configs handed to the listener, in the order they arrived; the config test reads the first.
     */
    private static final List<MRGSConfig> configs = new ArrayList<>();
    /**
     * Filled by the delegate. The list is static because the delegate is registered only at the
     * first start.
     */
    private static final List<MRGSMap> serverData = new ArrayList<>();
    private static final List<MRGSMap> promoBanners = new ArrayList<>();

    /** Starts once per JVM, with a UTM source, a delegate and a config listener registered first. */
    @Before
    public void startOnce() {
        // Later tests reuse the running SDK, so the listener and the delegate are registered only
        // once.
        if (MRGService.getInstance().isInitialized()) {
            return;
        }
        // Registered before start, so the config fetched at start reaches it.
        MRGSRemoteConfig.getInstance().addOnUpdateConfigListener(configs::add);
        MRGServiceParams params = TestSdk.params();
        params.setUtmSource("vendor_src");
        TestSdk.start(params, null, new MRGSServerData.MRGSServerDataDelegate() {
            @Override
            public void loadServerDataDidFinished(MRGSMap data) {
                serverData.add(data);
            }

            @Override
            public void loadPromoBannersDidFinished(MRGSMap data) {
                promoBanners.add(data);
            }
        });
    }

    @Test
    public void mmCookieSendReachesServer() {
        MRGService.mmCookieSend(new String[]{"a=1", "b=2"});
        BackendServer.Request request = TestSdk.await("mmCookieSend", 30000);
        // Each array item is sent under its index within cookie.
        assertEquals("a=1", request.post("cookie", "0"));
        assertEquals("b=2", request.post("cookie", "1"));
    }

    @Test
    public void activityResultReachesRegisteredListeners() {
        List<Object[]> results = new ArrayList<>();
        OnActivityResultListener listener = (activity, requestCode, resultCode, data) ->
            results.add(new Object[]{activity, requestCode, resultCode, data});
        MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();
        service.registerResultListener(listener);
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        Intent data = new Intent();

        // 10012 serves here only as a code to pass through, and the listener must get it
        // unchanged.
        MRGService.onActivityResult(activity, 10012, Activity.RESULT_OK, data);
        service.unregisterResultListener(listener);
        // After unregistering, this second result must not reach the listener, so exactly one
        // entry is recorded.
        MRGService.onActivityResult(activity, 1, Activity.RESULT_CANCELED, null);

        assertEquals(1, results.size());
        assertSame(activity, results.get(0)[0]);
        assertEquals(10012, results.get(0)[1]);
        assertEquals(Activity.RESULT_OK, results.get(0)[2]);
        assertSame(data, results.get(0)[3]);
    }

    @Test
    public void tamperedSafeDataIsReportedAsCheater() throws Exception {
        MRGSSafeData safeData = new MRGSSafeData();
        safeData.setInt(5);
        // addInt returns the new value: 5 + 2 = 7.
        assertEquals(7, safeData.addInt(2));
        Field data = MRGSSafeData.class.getDeclaredField("_data");
        data.setAccessible(true);
        // Writing 99 ^ 3936 into _data behind the object's back makes the next read see 99 while 7
        // was expected, as the have and want assertions confirm.
        data.setInt(safeData, 99 ^ 3936);

        // The read is what triggers the userCheater report.
        safeData.intValue();
        BackendServer.Request request = TestSdk.await("userCheater", 30000);
        assertEquals("7", request.post("params", "want"));
        assertEquals("99", request.post("params", "have"));
    }

    @Test
    public void serverDataAndPromoBannersReachDelegate() throws Exception {
        // A promo reply without a response delivers nothing, and the requests after it still go out.
        TestSdk.server().setResponse("PromoBanners", null);
        // The request is queued twice; the second one going out shows that the empty reply did not
        // stall the sending buffer.
        MRGSTransferManager.addToSendingBuffer(new MRGSMap("GET", new MRGSMap("action", "PromoBanners")));
        MRGSTransferManager.addToSendingBuffer(new MRGSMap("GET", new MRGSMap("action", "PromoBanners")));
        TestSdk.waitFor(() -> TestSdk.server().requests().stream()
            .filter(r -> "PromoBanners".equals(r.action)).count() >= 2, 30000);

        // The replies are set before loadData, so the real requests receive them.
        TestSdk.server().setResponse("ServerData",
            new JSONObject().put("client", new JSONObject().put("motd", "hello")));
        TestSdk.server().setResponse("PromoBanners",
            new JSONObject().put("client", new JSONObject().put("banner", "b1")));

        MRGSServerData.getInstance().loadData();
        // Nothing in the SDK asks for promo banners; their reply is dispatched by its action.
        MRGSTransferManager.addToSendingBuffer(new MRGSMap("GET", new MRGSMap("action", "PromoBanners")));

        // Both delegate lists fill from the client objects of the replies.
        TestSdk.waitFor(() -> !serverData.isEmpty() && !promoBanners.isEmpty(), 30000);
        assertEquals("hello", serverData.get(0).get("motd"));
        assertEquals("b1", promoBanners.get(0).get("banner"));
    }

    @Test
    public void restRepliesKeepTheirBodyAndQueryFlagsConvert() throws Exception {
        // failNext with 201 gives the next geoip reply that code and a failure body, which
        // RestClient must hand back as it is.
        TestSdk.server().failNext("geoip", 1, 201);
        String geoIp = ((MRGServiceImpl) MRGService.getInstance()).getHost().getGeoIp();
        HttpResponse response = new RestClient().newCall(new HttpRequest.Builder().url(geoIp).get().build()).execute();
        assertEquals(201, response.code());
        assertTrue(response.body().contains("Stand-in failure"));

        // A flag with no = and a key with an empty value both become empty strings under params,
        // GET.
        MRGSMap converted = TransferUtils.toMRGSMap(new HttpRequest.Builder().url(geoIp + "?flag&empty=").get().build());
        assertEquals("", converted.getFromPath("params", "GET", "flag"));
        assertEquals("", converted.getFromPath("params", "GET", "empty"));
    }

    @Test
    public void remoteConfigIsRequestedAtStartStoredAndHandedToListeners() throws Exception {
        BackendServer.Request request = TestSdk.await("config", 30000);
        // The config request reports mobTrackingEnabled as 0.
        assertEquals(0, ((JSONObject) request.json).getInt("mobTrackingEnabled"));

        TestSdk.waitFor(() -> !configs.isEmpty(), 30000);
        MRGSRemoteConfig remoteConfig = MRGSRemoteConfig.getInstance();
        assertTrue(remoteConfig.hasConfig());
        // The listener gets the same object that the remote config keeps.
        assertSame(configs.get(0), remoteConfig.getConfig());
        // getOriginalJson returns the raw text, which still holds the same flag.
        assertEquals(0, new JSONObject(configs.get(0).getOriginalJson()).getInt("mobTrackingEnabled"));
    }

    @Test
    public void utmSourceIsSentOnceAsTracking() {
        BackendServer.Request request = TestSdk.await("Tracking", 30000);
        assertEquals("vendor_src", request.post("tracking", "utm_source"));
        // The sent flag and the stored source are written after the request, so they are polled
        // for.
        TestSdk.waitFor(() -> MRGS.<Boolean>getUserDefaults("MRGSIsSourceSent", false), 30000);
        assertEquals("vendor_src", MRGS.getUserDefaults("MRGSUtmSource", ""));
        long trackings = TestSdk.server().requests().stream().filter(r -> "Tracking".equals(r.action)).count();
        // Counts every Tracking request recorded so far, and the source must have gone out exactly
        // once.
        assertEquals(1, trackings);
    }
}
