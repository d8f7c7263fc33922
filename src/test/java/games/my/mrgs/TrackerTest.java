/*
 * Checks that Tracker events reach the local backend grouped by endpoint and enriched with device
 * data. setUp starts the SDK, waits for the device id, flushes what earlier starts queued and
 * clears the recorded requests, so each test sees only its own sends. Events are read back through
 * TestSdk.await by an action derived from the endpoint with slashes turned into underscores. Each
 * request body is a JSON array of events.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import backend.BackendServer;
import games.my.mrgs.tracker.MRGSTrackerChatMessageEvent;
import games.my.mrgs.tracker.MRGSTrackerEvent;
import games.my.mrgs.tracker.MRGSTrackerUserProfile;
import games.my.mrgs.tracker.Tracker;

@RunWith(RobolectricTestRunner.class)
public class TrackerTest {
    /**
     * The id from getOpenUDID, compared against the deviceId field of sent events.
     */
    private String deviceId;

    /** Starts the SDK and waits for the device id, after which enrichment runs at once. */
    @Before
    public void setUp() {
        TestSdk.start();
        String[] id = new String[1];
        // The callback may run later on the main looper, so the waitFor below drives the looper
        // until it fills the slot.
        MRGSDevice.getInstance().getOpenUDID(result -> id[0] = result);
        TestSdk.waitFor(() -> id[0] != null, 30000);
        deviceId = id[0];
        // Flushing before clearing sends the events queued before this test and then drops them
        // from the record, so they never mix into this test's requests.
        Tracker.getInstance().flush();
        TestSdk.server().clearRequests();
    }

    @Test
    public void chatAndCustomEventsAreEnrichedAndSentPerEndpoint() throws Exception {
        Tracker.getInstance().trackEvent(new MRGSTrackerChatMessageEvent("hello",
            Collections.singletonList(new MRGSTrackerChatMessageEvent.Recipient("friend"))));
        // The endpoint event/custom/level becomes path /api/1/event/custom/level/ and action
        // event_custom_level: slashes turn into underscores and the path gets a trailing slash.
        Tracker.getInstance().trackEvent(new MRGSTrackerEvent("event/custom/level", "{\"level\":5}"));
        Tracker.getInstance().flush();

        JSONObject chat = single(TestSdk.await("event_chat_add", 30000));
        assertEquals("chat", chat.getString("eventName"));
        assertEquals("hello", chat.getString("message"));
        assertEquals("friend", chat.getJSONArray("recipients").getJSONObject(0).getString("userId"));
        assertEquals(deviceId, chat.getString("deviceId"));
        assertTrue(chat.has("eventTime") && chat.has("mrgsSDKVersion"));

        BackendServer.Request custom = TestSdk.await("event_custom_level", 30000);
        assertEquals("/api/1/event/custom/level/", custom.path);
        assertEquals(5, single(custom).getInt("level"));
        assertEquals(deviceId, single(custom).getString("deviceId"));
    }

    @Test
    public void eventsOfOneEndpointAreSentAtTwenty() {
        for (int i = 0; i < 20; i++) {
            // There is no flush: twenty events for one endpoint send the batch by themselves, in
            // one request of 20. Leading and trailing slashes still give the action
            // event_custom_batch.
            Tracker.getInstance().trackEvent(new MRGSTrackerEvent("/event/custom/batch/", "{\"n\":" + i + "}"));
        }
        assertEquals(20, ((JSONArray) TestSdk.await("event_custom_batch", 30000).json).length());
    }

    @Test
    public void userProfileIsSentOnlyForCurrentUser() throws Exception {
        // With no current user the profile is dropped, so the only profile request is player1's,
        // which single() checks is alone.
        MRGSUsers.getInstance().logoutCurrentUser();
        MRGSTrackerUserProfile refused = new MRGSTrackerUserProfile();
        refused.setProfileString1("nobody");
        Tracker.getInstance().trackUserProfile(refused);

        MRGSUsers.getInstance().setUserId("player1");
        MRGSTrackerUserProfile profile = new MRGSTrackerUserProfile();
        profile.setProfileInt1(5);
        Tracker.getInstance().trackUserProfile(profile);
        Tracker.getInstance().flush();

        JSONObject sent = single(TestSdk.await("event_custom_profile", 30000));
        assertEquals("player1", sent.getString("userId"));
        assertEquals(5, sent.getInt("profileInt_1"));
        assertTrue(sent.has("updateTime"));
        // A profile carries userId and updateTime, but not the deviceId that other events get.
        assertFalse(sent.has("deviceId"));
    }

    /**
     * Asserts that the request body is a JSON array of exactly one event and returns that event; a
     * ClassCastException means the body was not an array.
     */
    private static JSONObject single(BackendServer.Request request) throws Exception {
        JSONArray events = (JSONArray) request.json;
        assertEquals(1, events.length());
        return events.getJSONObject(0);
    }
}
