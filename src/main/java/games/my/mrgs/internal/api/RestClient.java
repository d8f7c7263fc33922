/*
 * Holds an ordered list of interceptors and two timeouts, and turns each HttpRequest into a Call
 * bound to this client. A Builder collects the settings, and build() freezes them into a client
 * that never changes afterward. Timeouts given in any TimeUnit are stored as int milliseconds.
 */
package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Makes Calls for HttpRequests. Timeouts are kept in milliseconds; a client made with the no-arg
 * constructor has no interceptors and 30-second timeouts.
 */
public class RestClient {
    private static final int DEFAULT_TIMEOUT_MS = 30000;

    /**
     * Fixed at construction and read by the Call; the order is the order of addInterceptor calls.
     */
    final List<Interceptor> interceptors;
    final int connectTimeout;
    final int readTimeout;

    public RestClient() {
        this(new Builder());
    }

    RestClient(Builder builder) {
        // Copying first means later addInterceptor calls on the same Builder do not reach an
        // already built client, and wrapping it makes the client's list read-only.
        this.interceptors = Collections.unmodifiableList(new ArrayList<>(builder.interceptors));
        this.connectTimeout = builder.connectTimeout;
        this.readTimeout = builder.readTimeout;
    }

    @NonNull
    public Call newCall(@NonNull HttpRequest request) {
        // Each call makes a new Call, so one client can serve many requests at once.
        return new Call(this, request);
    }

    public static class Builder {
        private final List<Interceptor> interceptors = new ArrayList<>();
        private int connectTimeout = DEFAULT_TIMEOUT_MS;
        private int readTimeout = DEFAULT_TIMEOUT_MS;

        public Builder() {
        }

        @NonNull
        public Builder addInterceptor(@NonNull Interceptor interceptor) {
            interceptors.add(interceptor);
            return this;
        }

        @NonNull
        public Builder connectTimeout(long timeout, @NonNull TimeUnit unit) {
            // Converts to milliseconds before narrowing to int: 15 seconds becomes 15000, and 2
            // minutes becomes 120000.
            this.connectTimeout = (int) unit.toMillis(timeout);
            return this;
        }

        @NonNull
        public Builder readTimeout(long timeout, @NonNull TimeUnit unit) {
            this.readTimeout = (int) unit.toMillis(timeout);
            return this;
        }

        @NonNull
        public RestClient build() {
            return new RestClient(this);
        }
    }
}
