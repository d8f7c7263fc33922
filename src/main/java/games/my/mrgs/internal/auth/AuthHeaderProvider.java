/*
 * Interceptor that adds a Bearer Authorization header, using the shared AuthCenter's token, before
 * passing a request down the chain. If the token is missing, expired or inside the expiry margin,
 * it may call authorize first, then sends the request with whatever token is current. A 405
 * response clears the token so the next request authorizes again.
 */
package games.my.mrgs.internal.auth;

import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.Interceptor;

import java.io.IOException;

public final class AuthHeaderProvider implements Interceptor {

    private static final String AUTH_HEADER = "Authorization";

    private final AuthCenter authCenter;

    public AuthHeaderProvider(AuthCenter authCenter) {
        this.authCenter = authCenter;
    }

    private HttpResponse continueWithAuth(Chain chain) throws IOException {
        HttpRequest originalRequest = chain.request();

        HttpRequest.Builder newBuilder = originalRequest.newBuilder();

        newBuilder.addHeader(AUTH_HEADER, "Bearer " + authCenter.getAccessToken());

        HttpRequest newReq = newBuilder.build();

        return chain.proceed(newReq);
    }

    @Override
    public HttpResponse intercept(Chain chain) throws IOException {

        HttpResponse response;
        // A token close to expiry is treated like a missing one, which sends the request down the
        // slower path.
        boolean isAuthorized = authCenter.isAuthorized() && !authCenter.isSoonExpired();

        if (isAuthorized) {
            response = continueWithAuth(chain);
        } else {
            synchronized (authCenter) {
                // Checked again under the lock so threads waiting behind a successful authorize do
                // not fetch another token; only isAuthorized is tested here, so a token that is
                // still valid but soon expiring is not refreshed and the request goes out with it.
                if (!authCenter.isAuthorized()) {
                    authCenter.authorize();
                }
            }

            if (authCenter.isAuthorized()) {
                response = continueWithAuth(chain);
                // The 405 response is still returned to the caller; only the cached token is
                // dropped.
                if (response.code() == 405) {
                    authCenter.reset();
                }
            } else {
                throw new IOException("token is null");
            }
        }

        return response;
    }
}
