/*
 * Turns SDK calls into JSON POST requests and hands them to TransferManager instead of sending
 * them directly. config posts one object holding the mob tracking flag. events and metrics turn
 * each item into JSON, drop any item whose conversion throws, and post the array only if at least
 * one item is left. Event and metric requests are marked persistent and queued with
 * addRequestFirst, while the config request goes through addRequestToBuffer. The app id and host
 * are fixed at construction and choose the endpoint URL for every request.
 */
package games.my.mrgs.internal.api;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.metrics.MetricEvent;
import games.my.mrgs.tracker.MRGSTrackerEvent;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MRGServiceApiImpl implements MRGServiceApi {

    final String appId;
    final MRGSHost host;

    public MRGServiceApiImpl(String appId, MRGSHost host) {
        this.appId = appId;
        this.host = host;
    }

    @Override
    public void config(boolean mobTrackingEnabled) {
        // Any failure while building or queueing is logged and swallowed, so the caller gets no
        // sign that the config request was never queued.
        try {
            JSONObject configJson = new JSONObject();
            // The flag goes out as an integer, 1 for true and 0 for false, not as a JSON boolean.
            configJson.put("mobTrackingEnabled", mobTrackingEnabled ? 1 : 0);

            HttpRequest req = new HttpRequest.Builder()
                    .url(host.getConfig(appId))
                    .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, configJson.toString()))
                    .build();
            TransferManager.addRequestToBuffer(req);
        } catch (Exception e) {
            MRGSLog.error("MRGServiceApi#config, exception: " + e);
        }
    }

    @Override
    public void events(String actionSubdomain, List<MRGSTrackerEvent> events) {
        JSONArray jsonArray = new JSONArray();

        for (MRGSTrackerEvent ev : events) {
            // A bad event is dropped on its own and the rest of the batch is still sent; for
            // example, 3 events with one throwing give a 2-element array.
            try {
                jsonArray.put(ev.toJson());
            } catch (JSONException e) {
                MRGSLog.error("MRGServiceApi#cusomLogs, exception: " + e);
            }
        }

        // An empty input list, or one where every event failed to convert, produces no request,
        // only an error log.
        if (jsonArray.length() > 0) {
            // The URL comes from the app id plus the caller's action subdomain, so one method
            // serves several event endpoints; unlike config, the request is marked persistent.
            HttpRequest req = new HttpRequest.Builder()
                    .url(host.makeEndpoint(appId, actionSubdomain))
                    .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, jsonArray.toString()))
                    .persistent(true)
                    .build();
            // Queued at the front with addRequestFirst, whereas config uses addRequestToBuffer.
            TransferManager.addRequestFirst(req);
        } else {
            MRGSLog.error("MRGServiceApi#customLogs, wasn't sent, because events size is 0: ");
        }
    }

    /**
     * Same flow as events, but always to the host's metrics endpoint for this app id.
     */
    @Override
    public void metrics(List<MetricEvent> events) {
        JSONArray jsonArray = new JSONArray();

        for (MetricEvent ev : events) {
            try {
                jsonArray.put(ev.toJson());
            } catch (JSONException e) {
                MRGSLog.error("MRGServiceApi#metrics, exception: " + e);
            }
        }

        if (jsonArray.length() > 0) {
            HttpRequest req = new HttpRequest.Builder()
                    .url(host.getMetrics(appId))
                    .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, jsonArray.toString()))
                    .persistent(true)
                    .build();
            TransferManager.addRequestFirst(req);
        } else {
            MRGSLog.error("MRGServiceApi#metrics, wasn't sent, because events size is 0: ");
        }
    }
}
