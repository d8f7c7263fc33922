/*
 * Checks AppsFlyer when it is set up from the XML config. The dev key and OneLink id come from the
 * file, and the library waits for a customer user id until a login supplies it. AppsFlyer starts
 * with the first activity, each cumulative session mark is logged once, and game metrics are
 * forwarded as events named by their metric id. Sessions are driven with
 * TestSdk.startActivity().stop(), and the stored session time is set directly through the
 * allSessionKey user default between them.
 */
package games.my.mrgs.analytics;

import static games.my.mrgs.analytics.AppsFlyerTest.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.appsflyer.AppsFlyerLib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSMetrics;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.TestSdk;

/** AppsFlyer from &lt;AppsFlyer .../&gt; in assets/MRGService.xml: start, customer user id, session marks, metrics. */
@RunWith(RobolectricTestRunner.class)
public class AppsFlyerXmlTest {

    /**
     * Prefix of the session-mark event names; the suffix is the threshold in minutes.
     */
    private static final String MARK = "mrgs_cumulative_session_time_";

    @Before
    public void start() {
        TestSdk.server();
        MRGService.service(RuntimeEnvironment.getApplication(), "1", "secret");
    }

    @Test
    public void initialisedFromXmlWaitsForTheCustomerUserId() {
        AppsFlyerLib lib = AppsFlyerLib.getInstance();
        assertEquals("xml-dev-key", lib.getDevKey());
        assertEquals("XmlLink", lib.getAppInviteOneLink());
        // Waits for a customer user id, which setUserId supplies below.
        assertTrue(lib.isWaitingForCustomerUserId());

        MRGSUsers.getInstance().setUserId("player-7");
        assertFalse(lib.isWaitingForCustomerUserId());
        assertEquals("player-7", MRGSAnalytics.getInstance().getAppsFlyer().getCustomerUserId());
    }

    @Test
    public void startedAtAppStartAndEachSessionMarkIsReportedOnce() {
        // One started and stopped activity is enough to start AppsFlyer; with no stored session
        // time, no mark is logged.
        TestSdk.startActivity().stop();
        assertTrue(AppsFlyerLib.getInstance().isStarted());
        assertEquals(0, marks());

        // 40 * 60 = 2400 s is 40 minutes, past the 10min and 30min marks but short of 60min. Two
        // more sessions still log each of those only once.
        MRGS.setUserDefaults("allSessionKey", 40 * 60);
        TestSdk.startActivity().stop();
        TestSdk.startActivity().stop();
        assertEquals(1, values(MARK + "10min").size());
        assertEquals(1, values(MARK + "30min").size());
        assertEquals(2, marks());

        // 3 * 60 * 60 = 10800 s is 180 minutes, reaching the 60, 90 and 180 minute marks. Added to
        // the earlier two, that gives five.
        MRGS.setUserDefaults("allSessionKey", 3 * 60 * 60);
        TestSdk.startActivity().stop();
        assertEquals(1, values(MARK + "60min").size());
        assertEquals(1, values(MARK + "90min").size());
        assertEquals(1, values(MARK + "180min").size());
        assertEquals(5, marks());
    }

    @Test
    public void metricsAreForwardedAlsoBesideTheSdksOwn() {
        // After an app stop has sent what was stored, the next start stores the SDK's own metric
        // (id -1) and the game's one joins it in the batch that the next stop sends.
        TestSdk.startActivity().stop();
        ActivityController<Activity> activity = TestSdk.startActivity();
        MRGSMetrics.addMetric(21, 2, 3, 4);
        // Polls the metrics stored in shared preferences until the SDK's entry and the game's are
        // both there, so the stop below sends them together.
        TestSdk.waitFor(() -> stored().contains("\"metricId\":-1") && stored().contains("\"metricId\":21"), 30000);
        activity.stop();

        TestSdk.waitFor(() -> !values("21").isEmpty(), 30000);
        Map<String, Object> expected = new HashMap<>();
        // The values are forwarded as strings under value, level and objectId, matching
        // addMetric's 2, 3 and 4.
        expected.put("value", "2");
        expected.put("level", "3");
        expected.put("objectId", "4");
        assertEquals(expected, values("21").get(0));
    }

    private static String stored() {
        // Reads the raw JSON text of the stored metrics; it is the empty string when nothing is
        // stored.
        return MRGService.getAppContext().getSharedPreferences("mrgs_metric_event_storage", Context.MODE_PRIVATE)
            .getString("events", "");
    }

    /**
     * Counts session marks of every threshold, so an extra or repeated mark changes the total.
     */
    private static int marks() {
        int count = 0;
        for (AppsFlyerLib.Event e : AppsFlyerLib.getInstance().getLoggedEvents()) {
            count += e.name.startsWith(MARK) ? 1 : 0;
        }
        return count;
    }
}
