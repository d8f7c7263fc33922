/*
 * Binds a request to the client that made it. execute builds an interceptor chain from the
 * client's list plus a final CallServerInterceptor, then starts it at index 0 with the client's
 * timeouts.
 */
package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One request prepared by a RestClient. execute() runs the client's interceptors in the order
 * they were added, then CallServerInterceptor, which performs the request.
 */
public final class Call {
    private final RestClient client;
    private final HttpRequest request;

    Call(@NonNull RestClient client, @NonNull HttpRequest request) {
        this.client = client;
        this.request = request;
    }

    @NonNull
    public HttpRequest request() {
        return request;
    }

    @NonNull
    @WorkerThread
    public HttpResponse execute() throws IOException {
        // A copy, so adding the server interceptor never changes the client's list, and each
        // execute builds its own chain.
        final List<Interceptor> interceptors = new ArrayList<>(client.interceptors);
        interceptors.add(new CallServerInterceptor());
        final Interceptor.Chain chain = new ChainImpl(request, this, interceptors, client.connectTimeout, client.readTimeout, 0);
        return chain.proceed(request);
    }
}
