/*
 * Runs one GET to the host's geo-ip endpoint on a background thread and turns the reply into
 * MRGSGeoIpInfo or an MRGSError. The host comes from the running MRGServiceImpl, and the call goes
 * through TransferManager's shared client.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSGeoIpInfo;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;

/**
 * Asks the backend for the geo-ip info of this device through the shared REST client. The callback
 * runs on the UI thread with either the info or an error.
 */
final class GeoIpInfoFetcher {
    /**
     * Stateless, so one shared instance serves all callers.
     */
    private static final GeoIpInfoFetcher DEFAULT = new GeoIpInfoFetcher();

    static GeoIpInfoFetcher getDefault() {
        return DEFAULT;
    }

    /**
     * A reply other than 200 gives an error with the HTTP code; a failed call or an unreadable
     * reply gives code -1.
     */
    void fetchGeoIpInfo(@NonNull final BiConsumer<MRGSGeoIpInfo, MRGSError> callback) {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                MRGSGeoIpInfo info = null;
                MRGSError error = null;
                try {
                    // Any exception here, including a failed cast when the instance is not an
                    // MRGServiceImpl, is caught below and reported as code -1.
                    final MRGSHost host = ((MRGServiceImpl) MRGService.getInstance()).getHost();
                    final HttpRequest request = new HttpRequest.Builder()
                            .url(host.getGeoIp())
                            .get()
                            .build();
                    final HttpResponse response = TransferManager.getClient().newCall(request).execute();
                    // Only 200 counts as success; a 204 or 301 becomes an error carrying that
                    // code.
                    if (response.code() == 200) {
                        info = MRGSGeoIpInfo.fromJson(response.body());
                    } else {
                        error = new MRGSError(response.code(), "GeoIp request failed: " + response.message());
                    }
                } catch (Exception e) {
                    MRGSLog.error("GeoIpInfoFetcher failed, cause: " + e);
                    error = new MRGSError(-1, "GeoIp request failed: " + e.getMessage());
                }
                // Copied into final locals because the UI-thread Runnable can only capture
                // effectively final variables.
                final MRGSGeoIpInfo result = info;
                final MRGSError resultError = error;
                // The callback is invoked once per fetch, on the UI thread, whatever the outcome.
                MRGSThreadUtil.invokeInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.accept(result, resultError);
                    }
                });
            }
        });
    }
}
