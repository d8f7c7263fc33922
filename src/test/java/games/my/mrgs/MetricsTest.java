/*
 * Checks that metrics added while the app runs are kept in shared preferences or sent, flushed
 * together at app stop, and afterwards sent in batches of five. It also checks that the REST auth
 * token expires once the uptime clock passes the int range of milliseconds. The helpers scan the
 * recorded event_metrics_add requests and the stored events array for a metric id.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import backend.BackendServer;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.auth.AuthCenterImpl;

@RunWith(RobolectricTestRunner.class)
public class MetricsTest {

    @Test
    public void metricsAreStoredThenSentAtAppStopOrByFive() throws Exception {
        TestSdk.start();
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // The arguments are id 7, value 2, level 3 and objectId 4, as the assertions below read
        // them back.
        MRGSMetrics.addMetric(7, 2, 3, 4);
        // -1 is the registration metric added at start; both must be stored or already sent before
        // the stop, or the flush could miss them.
        TestSdk.waitFor(() -> storedOrSent(-1) && storedOrSent(7), 30000);

        activity.pause().stop();
        // 7 and -1 can arrive in different requests, so each one is awaited on its own.
        JSONArray sentAtStop = awaitMetrics(7);
        JSONObject metric = sentAtStop.getJSONObject(indexOf(sentAtStop, 7));
        assertEquals(2, metric.getInt("value"));
        assertEquals(3, metric.getInt("level"));
        assertEquals(4, metric.getInt("objectId"));
        assertFalse(metric.getString("deviceId").isEmpty());
        awaitMetrics(-1);

        // The app stop flushed, so the next metrics wait until five are stored.
        TestSdk.server().clearRequests();
        for (int id = 11; id <= 15; id++) {
            MRGSMetrics.addMetric(id, 1, 0, 0);
        }
        // The batch holding 15 must hold exactly 11 to 15, with 11 first.
        JSONArray sent = awaitMetrics(15);
        assertEquals(5, sent.length());
        assertEquals(11, sent.getJSONObject(0).getInt("metricId"));
    }

    /** The REST channel's token; the SDK isn't started here, so the clock jump touches no other step. */
    @Test
    public void tokenExpiresAfterTwentyFiveDaysOfUptime() throws Exception {
        TestSdk.server();
        // Built directly from the service instance's host, which is available without a start.
        AuthCenterImpl auth = new AuthCenterImpl("1", "secret", ((MRGServiceImpl) MRGService.getInstance()).getHost());
        // Integer.MAX_VALUE milliseconds is about 24.8 days; starting a minute below it means the
        // later check runs past the int range.
        SystemClock.setCurrentTimeMillis(Integer.MAX_VALUE - 60_000L);
        auth.authorize();
        assertTrue(auth.isAuthorized());
        // The stand-in's token lives 3600 s; two hours later it has expired.
        SystemClock.setCurrentTimeMillis(Integer.MAX_VALUE + 7_200_000L);
        assertFalse(auth.isAuthorized());
    }

    private static JSONArray awaitMetrics(int metricId) {
        JSONArray[] found = new JSONArray[1];
        // found carries the match out of the lambda, which can assign to an array slot but not to
        // a local variable.
        TestSdk.waitFor(() -> (found[0] = sent(metricId)) != null, 30000);
        return found[0];
    }

    private static JSONArray sent(int metricId) {
        for (BackendServer.Request request : TestSdk.server().requests()) {
            // Matches the metric id anywhere in a request's JSON array.
            if ("event_metrics_add".equals(request.action) && indexOf((JSONArray) request.json, metricId) >= 0) {
                return (JSONArray) request.json;
            }
        }
        return null;
    }

    private static boolean storedOrSent(int metricId) throws Exception {
        String stored = MRGService.getAppContext()
            .getSharedPreferences("mrgs_metric_event_storage", Context.MODE_PRIVATE).getString("events", "[]");
        return indexOf(new JSONArray(stored), metricId) >= 0 || sent(metricId) != null;
    }

    private static int indexOf(JSONArray metrics, int metricId) {
        for (int i = 0; i < metrics.length(); i++) {
            // The Integer.MIN_VALUE default keeps an object that has no metricId from matching any
            // real id.
            if (metrics.optJSONObject(i).optInt("metricId", Integer.MIN_VALUE) == metricId) {
                return i;
            }
        }
        return -1;
    }
}
