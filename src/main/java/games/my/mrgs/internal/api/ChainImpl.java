/*
 * Walks a request through an ordered interceptor list. Each proceed builds the next chain at index
 * + 1 and hands it to the interceptor at the current index. That interceptor can call proceed on
 * it to pass the request on, or return a response itself. The call, the interceptor list and the
 * timeouts are shared by every link, and each response is checked to be non-null and to have a
 * body before it is returned.
 */
package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.util.List;

public final class ChainImpl implements Interceptor.Chain {
    /**
     * Position in the interceptor list of the interceptor that this chain's proceed runs.
     */
    private final int index;
    private final HttpRequest request;
    private final Call call;
    private final List<Interceptor> interceptors;
    private final int connectTimeout;
    private final int readTimeout;

    public ChainImpl(@NonNull HttpRequest request, @NonNull Call call, @NonNull List<Interceptor> interceptors, int connectTimeout, int readTimeout, int index) {
        this.request = request;
        this.call = call;
        this.interceptors = interceptors;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.index = index;
    }

    @NonNull
    @Override
    public Call call() {
        return call;
    }

    @Override
    public int connectTimeoutMillis() {
        return connectTimeout;
    }

    @NonNull
    @Override
    public HttpResponse proceed(@NonNull HttpRequest request) throws IOException {
        // Proceeding past the end throws, so the last interceptor has to produce the response
        // itself, as CallServerInterceptor does.
        if (index >= interceptors.size()) throw new IndexOutOfBoundsException();

        // Only the request and index change between links, so an interceptor may pass a modified
        // request further down.
        final Interceptor.Chain next = new ChainImpl(request, call, interceptors, connectTimeout, readTimeout, index + 1);
        final Interceptor interceptor = interceptors.get(index);

        final HttpResponse response = interceptor.intercept(next);

        if (response == null) {
            throw new NullPointerException("interceptor " + interceptor + " returned null");
        }

        if (response.body() == null) {
            throw new IllegalStateException(
                    "interceptor " + interceptor + " returned a response with no body");
        }

        return response;
    }

    @Override
    public int readTimeoutMillis() {
        return readTimeout;
    }

    @NonNull
    @Override
    public HttpRequest request() {
        return request;
    }
}
