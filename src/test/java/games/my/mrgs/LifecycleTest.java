/*
 * Starts the SDK and then a Robolectric activity, which makes the app active with that activity
 * current and a session id. Once the registration metric is stored or sent, stopping the activity
 * makes the app inactive, writes a non-negative allSessionKey and flushes the metrics. The first
 * metric sent has metricId -1 and objectId 1.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import backend.BackendServer;
import games.my.mrgs.internal.MRGSApplicationImpl;

/** App and session lifecycle from an activity's start and stop. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {

    @Test
    public void activityStartAndStopMakeAnAppSessionAndTheRegistrationMetric() throws Exception {
        TestSdk.start();
        MRGService service = MRGService.getInstance();
        MRGSApplicationImpl application = (MRGSApplicationImpl) MRGSApplication.getInstance();
        // The SDK is running, but with no activity started the app is not active.
        assertFalse(service.isAppActive());

        // setup runs create, start and resume, which the SDK sees as the app coming to the
        // foreground.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(service.isAppActive());
        assertSame(activity.get(), service.getCurrentActivity());
        assertNotNull(application.getSessionId());
        // The registration metric is stored (or already sent) before the stop flushes the metrics.
        TestSdk.waitFor(() -> !RuntimeEnvironment.getApplication()
            .getSharedPreferences("mrgs_metric_event_storage", Context.MODE_PRIVATE).getAll().isEmpty()
            || TestSdk.server().requests().stream().anyMatch(r -> "event_metrics_add".equals(r.action)), 30000);

        // Stopping the only activity sends the app to the background and clears the current
        // activity.
        activity.stop();
        assertFalse(service.isAppActive());
        assertNull(service.getCurrentActivity());
        // The default of -1 shows whether the key was written at all.
        assertTrue(MRGS.getUserDefaults("allSessionKey", -1) >= 0);

        BackendServer.Request metrics = TestSdk.await("event_metrics_add", 30000);
        JSONObject metric = ((JSONArray) metrics.json).getJSONObject(0);
        assertEquals(-1, metric.getInt("metricId"));
        assertEquals(1, metric.getInt("objectId"));
    }
}
