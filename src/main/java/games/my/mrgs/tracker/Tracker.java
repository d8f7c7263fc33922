/*
 * Collects tracker events in memory, grouped by normalized endpoint, and sends them in
 * byte-limited chunks. trackEvent passes an event through EventEnrichment and queues the enriched
 * result. trackUserProfile stamps the profile with the current user id and time and queues it as
 * an event on the profile endpoint. Both reject events whose serialized size exceeds the limit.
 * After every append flushIfNeed decides whether to send, and flush splits each endpoint's queue
 * and hands each chunk to TransferManager. The events map and lastSentTime are shared state
 * guarded by locking on the map.
 */
package games.my.mrgs.tracker;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Consumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class Tracker {
    protected static final String TAG = "MRGSTracker";

    /**
     * Upper bound in UTF-8 bytes for a single event's JSON, and also for the summed size of one
     * sent chunk.
     */
    private static final int MAX_EVENTS_BODY_BYTES_SIZE = 131070;
    /**
     * A flush starts once any single endpoint's queue reaches this many events. The count is per
     * list, not the total across endpoints.
     */
    private static final int MAX_SIZE_TO_SENDING = 20;
    /**
     * Sixty seconds. An append also triggers a flush once this long has passed since the last
     * flush.
     */
    private static final int MAX_TIME_TO_SENDING = (int) TimeUnit.MINUTES.toSeconds(1);

    /**
     * Declared volatile so that the double-checked locking in getInstance does not publish a
     * partly built instance.
     */
    private static volatile Tracker instance;

    public static Tracker getInstance() {
        Tracker localInstance = instance;

        if(localInstance == null) {
            synchronized (Tracker.class) {
                localInstance = instance;

                if (localInstance == null) {
                    instance = localInstance = new Tracker();
                }
            }
        }

        return localInstance;
    }

    private final Map<String, List<MRGSTrackerEvent>> events = new HashMap<>();
    /**
     * Seconds from MRGS.timeUnix. Starting at zero makes the first flushIfNeed call flush at once.
     */
    private long lastSentTime = 0;

    /**
     * Returns false both when the event is over the byte limit and when measuring it throws. A
     * failing toJson therefore drops the event instead of propagating the exception.
     */
    private boolean canSendEvent(MRGSTrackerEvent event) {
        boolean isValid = false;

        try {
            //size check
            final int eventSize = TrackerUtils.getEventSize(event);

            if (eventSize > MAX_EVENTS_BODY_BYTES_SIZE) {
                MRGSLog.vp(TAG + " trackEvent, couldn't send event, case event size over 128kb");
                MRGSLog.vp(TAG + " trackEvent, didn't send event: " + event.toJson());
            }
            else {
                isValid = true;
            }
        }
        catch (Throwable ex) {
            MRGSLog.vp(TAG + " trackEvent, couldn't send event, cause: " + ex);
        }

        return isValid;
    }

    private void flushIfNeed(List<MRGSTrackerEvent> updatedEvents) {
        synchronized (this.events) {
            // Example: with lastSentTime 1000, an append at 1030 to a short list waits. Any append
            // at 1060 or later, or a list reaching 20 events, flushes every endpoint, not only the
            // one that grew.
            if ((updatedEvents != null && updatedEvents.size() >= MAX_SIZE_TO_SENDING) || MRGS.timeUnix() >= this.lastSentTime + MAX_TIME_TO_SENDING) {
                flush();
            }
        }
    }

    private void sendSafety(String endpoint, List<MRGSTrackerEvent> events) {
        List<List<MRGSTrackerEvent>> separatedEvents = separateEventsByBytes(events, MAX_EVENTS_BODY_BYTES_SIZE);

        for (final List<MRGSTrackerEvent> eventList : separatedEvents) {
            TransferManager.serviceApi().events(endpoint, eventList);
        }
    }

    /**
     * Packs events in order into consecutive chunks, comparing the limit against the summed bytes
     * plus the number of events already in the chunk. Trace with limit 100 and sizes 40, 50, 30:
     * 0+40 and 1+90 fit, then 2+120 exceeds, so the third event opens a new chunk counted from 30,
     * giving [[40,50],[30]]. Events whose size cannot be computed are logged and left out.
     */
    List<List<MRGSTrackerEvent>> separateEventsByBytes(List<MRGSTrackerEvent> events, int maxBytesSize) {

        List<List<MRGSTrackerEvent>> resultList = new ArrayList<>();
        List<MRGSTrackerEvent> currentEvents = new ArrayList<>();

        resultList.add(currentEvents);

        int currentBytesSize = 0;

        for (final MRGSTrackerEvent event : events) {
            try {
                int eventBytesSize =  TrackerUtils.getEventSize(event);
                currentBytesSize += eventBytesSize;

                if (currentEvents.size() + currentBytesSize > maxBytesSize) {
                    currentEvents = new ArrayList<>();
                    resultList.add(currentEvents);
                    currentBytesSize = eventBytesSize;
                }

                currentEvents.add(event);
            }
            catch (Throwable ex) {
                MRGSLog.vp(TAG + " sendSafety, separate event by limit exception: " + ex);
            }
        }

        return resultList;
    }

    public void flush() {
        // Before the service is initialized nothing is sent and lastSentTime stays unchanged, so
        // queued events remain for a later call.
        if (!MRGService.getInstance().isInitialized()) {
            return;
        }

        synchronized (this.events) {
            this.lastSentTime = MRGS.timeUnix();

            if (!this.events.values().isEmpty()) {
                for (Map.Entry<String, List<MRGSTrackerEvent>> entry : this.events.entrySet()) {
                    final List<MRGSTrackerEvent> events = entry.getValue();
                    if (!events.isEmpty()) {
                        final String key = entry.getKey();

                        // A copy is sent so that clearing the queue next cannot alter what was
                        // handed to sendSafety. The sending happens while the lock is held.
                        sendSafety(key, new ArrayList<>(events));

                        // Emptied lists stay in the map, and later appends for the same endpoint
                        // reuse them.
                        events.clear();
                    }
                }
            }
        }
    }

    public void flushIfNeed() {
        flushIfNeed(null);
    }

    public void trackEvent(final MRGSTrackerEvent event) {
        MRGSLog.vp(TAG + " trackEvent: " + event);

        if (event == null) {
            MRGSLog.vp(TAG + " trackEvent, failed: event cannot be null");
            return;
        } else if (MRGSStringUtils.isEmpty(event.endpoint)) {
            MRGSLog.vp(TAG + " trackEvent, failed: event's endpoint cannot be null or empty");
            return;
        }

        // Queueing runs inside the callback, so it happens whenever EventEnrichment invokes it and
        // uses the enriched event passed in.
        EventEnrichment.enrich(event, new Consumer<MRGSTrackerEvent>() {
            @Override
            public void accept(MRGSTrackerEvent enriched) {
                if (canSendEvent(enriched)) {
                    synchronized (events) {
                        // Normalizing means that, for example, event/x and /event/x/ share one
                        // queue.
                        final String fixedEndpoint = TrackerUtils.fixEndpoint(enriched.endpoint);

                        List<MRGSTrackerEvent> list = events.get(fixedEndpoint);

                        if (list == null) {
                            list = new ArrayList<>();
                            events.put(fixedEndpoint, list);
                        }

                        list.add(enriched);
                        flushIfNeed(list);
                    }
                }
            }
        });
    }

    public void trackUserProfile(MRGSTrackerUserProfile userProfile) {
        MRGSLog.vp(TAG + " trackUserProfile: " + userProfile);

        if (userProfile == null) {
            MRGSLog.vp(TAG + " trackUserProfile, failed: profile cannot be null");
            return;
        }

        // A profile is dropped unless a current user id is set in MRGSUsers.
        final String userId = MRGSUsers.getInstance().getCurrentUserId();

        if (MRGSStringUtils.isEmpty(userId)) {
            MRGSLog.vp(TAG + " trackUserProfile, failed: user id wasn't set with MRGSUsers");
            return;
        }

        // These calls mutate the caller's profile object, so both keys remain set on it
        // afterwards.
        userProfile.setUserId(userId);
        userProfile.setUpdateTime(MRGS.timeUnix());

        try {
            final String data = userProfile.toJson().toString();
            // Unlike trackEvent, the profile event is queued directly without passing through
            // EventEnrichment.
            final MRGSTrackerEvent event = new MRGSTrackerEvent("/event/custom/profile/", data);

            if (canSendEvent(event)) {
                synchronized (this.events) {
                    final String endpoint = TrackerUtils.fixEndpoint(event.endpoint);

                    List<MRGSTrackerEvent> list = this.events.get(endpoint);

                    if (list == null) {
                        list = new ArrayList<>();
                        this.events.put(endpoint, list);
                    }

                    list.add(event);
                    flushIfNeed(list);
                }
            }
        }
        catch (Exception ex) {
            // A JSONException from toJson, such as one caused by a NaN float slot, lands here and
            // the profile is not queued.
            MRGSLog.vp(TAG + " trackUserProfile, failed: " + ex);
        }
    }

    /**
     * Package-private, so code in this package can build instances apart from the shared one.
     */
    Tracker() {}
}
