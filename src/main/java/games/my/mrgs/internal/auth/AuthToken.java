/*
 * Parses a token reply and stamps it with whole seconds of uptime at parse time.
 */
package games.my.mrgs.internal.auth;

import android.os.SystemClock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A client-credentials token parsed from the OAuth reply. timestamp is the time since device boot
 * when the token was made, in seconds, as AuthCenterImpl measures it.
 */
public class AuthToken {
    final String accessToken;
    final int timestamp;
    final int expireInSeconds;

    /**
     * Throws JSONException when the reply is not JSON or has no access_token.
     */
    AuthToken(String responseBody) throws JSONException {
        JSONObject json = new JSONObject(responseBody);
        this.accessToken = json.getString("access_token");
        // A missing expires_in gives 0 rather than an error.
        this.expireInSeconds = json.optInt("expires_in");
        // Uses boot-relative time, so changing the wall clock does not affect expiry checks; for
        // example, 125500 ms of uptime stores 125.
        this.timestamp = (int) (SystemClock.elapsedRealtime() / 1000);
    }
}
