/*
 * Defines one link in a chain of request steps. Each interceptor gets a Chain, reads request(),
 * and usually calls proceed() to hand a request on and get back the response that the later steps
 * produce.
 */
package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;

import java.io.IOException;

/**
 * One step of a RestClient call. An interceptor may change the request, pass it on with
 * chain.proceed, and change the response on its way back.
 */
public interface Interceptor {

    @NonNull
    HttpResponse intercept(@NonNull Chain chain) throws IOException;

    /**
     * Gives an interceptor the current request, the Call it belongs to and the timeouts in
     * milliseconds; proceed() runs the rest of the chain.
     */
    interface Chain {
        @NonNull
        HttpRequest request();

        @NonNull
        HttpResponse proceed(@NonNull HttpRequest request) throws IOException;

        @NonNull
        Call call();

        int connectTimeoutMillis();

        int readTimeoutMillis();
    }
}
