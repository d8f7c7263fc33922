/*
 * Packs the four ints into a MetricEvent under the keys metricId, value, level and objectId, then
 * hands it to the MetricsCenter singleton.
 */
package games.my.mrgs;

import games.my.mrgs.metrics.MetricEvent;
import games.my.mrgs.metrics.MetricsCenter;

/**
 * Adds metrics, which MetricsCenter sends to the metrics endpoint.
 */
public final class MRGSMetrics {

    private MRGSMetrics() {
    }

    public static void addMetric(int metricId, int value, int level, int objectId) {
        MetricEvent event = new MetricEvent.Builder()
            .putOpt("metricId", metricId)
            .putOpt("value", value)
            .putOpt("level", level)
            .putOpt("objectId", objectId)
            .build();
        MetricsCenter.getInstance().addEvent(event);
    }
}
