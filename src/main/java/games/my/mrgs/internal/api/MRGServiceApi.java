/*
 * Lists the service calls made over the REST channel: the config fetch, a batch of tracker events
 * sent to a subdomain, and a batch of metric events.
 */
package games.my.mrgs.internal.api;

import games.my.mrgs.metrics.MetricEvent;
import games.my.mrgs.tracker.MRGSTrackerEvent;

import java.util.List;

/**
 * Service endpoints of the REST channel. Each call only queues a request.
 */
public interface MRGServiceApi {
    void config(boolean mobTrackingEnabled);

    void events(String actionSubdomain, List<MRGSTrackerEvent> events);

    void metrics(List<MetricEvent> events);
}
