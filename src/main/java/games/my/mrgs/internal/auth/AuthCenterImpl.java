/*
 * Gets and caches an OAuth client-credentials token for the app. authorize posts the client id,
 * secret and grant type as a form to the host's OAuth URL, parses the response body into an
 * AuthToken and keeps it, replacing any earlier token; the other methods only read or clear that
 * cached token. Expiry is judged against SystemClock.elapsedRealtime in whole seconds, so
 * AuthToken.timestamp must come from the same boot-relative clock. The field has no locking here;
 * AuthHeaderProvider locks on this object around authorize.
 */
package games.my.mrgs.internal.auth;

import android.os.SystemClock;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.internal.api.RestClient;

import java.io.IOException;

public class AuthCenterImpl implements AuthCenter {

    /**
     * Margin in seconds (five minutes) used by isSoonExpired.
     */
    private static final int LESS_THAN_5_MINUTES = 300;

    private static final String GRANT_TYPE_DEFAULT = "client_credentials";

    private static final String PARAM_CLIENT_ID = "client_id";
    private static final String PARAM_CLIENT_SECRET = "client_secret";
    private static final String PARAM_GRANT_TYPE = "grant_type";

    private final RestClient client;

    private final String appId;
    private final String appSecret;
    private final MRGSHost host;

    /**
     * Null until authorize succeeds, and again after reset.
     */
    private AuthToken authToken;

    public AuthCenterImpl(String appId, String appSecret, MRGSHost host) {
        this.client = new RestClient();
        this.authToken = null;

        this.appId = appId;
        this.appSecret = appSecret;
        this.host = host;
    }

    @Override
    public AuthToken authorize() throws IOException {

        MRGSMap formData = new MRGSMap();
        formData.put(PARAM_CLIENT_ID, appId);
        formData.put(PARAM_CLIENT_SECRET, appSecret);
        formData.put(PARAM_GRANT_TYPE, GRANT_TYPE_DEFAULT);

        HttpRequest.Body body = HttpRequest.Body.create(MediaType.APPLICATION_FORM, MRGS.formatForHTTP(formData, null));
        HttpRequest authRequest = new HttpRequest.Builder()
                .url(host.getOauth())
                .post(body)
                .build();

        // Network failures come out of execute as IOException; the response status is not checked
        // before the body is parsed.
        HttpResponse response = client.newCall(authRequest).execute();

        try {
            // create or update the existing one
            authToken = new AuthToken(response.body());
        } catch (Exception e) {
            // Parse errors are rewrapped as IOException so callers deal with one exception type;
            // after a failure the previous token stays in place.
            throw new IOException(e.getMessage(), e);
        }

        return authToken;
    }

    @Override
    public String getAccessToken() {
        return authToken != null ? authToken.accessToken : null;
    }

    @Override
    public boolean isAuthorized() {
        boolean isAuthorized = false;

        if (authToken != null) {
            // the time since device boot, in sec.
            int currSec = (int) (SystemClock.elapsedRealtime() / 1000);
            // Example: timestamp 1000, expireInSeconds 3600 and now 4600 give 0, still authorized;
            // at 4601 the result is -1 and the token counts as expired.
            isAuthorized = authToken.timestamp + authToken.expireInSeconds - currSec >= 0;
        }

        return isAuthorized;
    }

    @Override
    public boolean isSoonExpired() {
        // Starts true so that having no token counts as expiring soon.
        boolean soonExpired = true;

        if (authToken != null) {
            // the time since device boot, in sec.
            int currSec = (int) (SystemClock.elapsedRealtime() / 1000);
            // With timestamp 1000 and expireInSeconds 3600 this becomes true once now reaches
            // 4300, when 300 seconds or fewer remain.
            soonExpired = authToken.timestamp + authToken.expireInSeconds - currSec <= LESS_THAN_5_MINUTES;
        }

        return soonExpired;
    }

    /**
     * Makes isAuthorized fail, so AuthHeaderProvider fetches a fresh token for the next request.
     */
    @Override
    public void reset() {
        authToken = null;
    }
}
