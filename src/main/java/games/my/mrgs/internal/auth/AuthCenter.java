/*
 * Obtains, checks, reports expiry of and clears the OAuth access token.
 */
package games.my.mrgs.internal.auth;

import java.io.IOException;

/**
 * Source of the bearer token that AuthHeaderProvider puts on each request.
 */
public interface AuthCenter {
    AuthToken authorize() throws IOException;

    String getAccessToken();

    boolean isAuthorized();

    boolean isSoonExpired();

    void reset();
}
