/*
 * Holds an HTTP reply: the request that caused it, the status code, the status message, header
 * pairs and the body text. CallServerInterceptor fills it through Builder. build() requires a
 * request, a code of at least 0 and a message. It allows a null body, which ChainImpl then
 * rejects.
 */
package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.utils.MRGSPair;

import java.util.ArrayList;
import java.util.List;

public class HttpResponse {
    final HttpRequest request;
    final int code;
    final String message;
    final List<MRGSPair<String, String>> headers;
    final String body;

    HttpResponse(Builder builder) {
        this.request = builder.request;
        this.code = builder.code;
        this.message = builder.message;
        // The builder's list is taken as is; newBuilder copies it instead.
        this.headers = builder.headers;
        this.body = builder.body;
    }

    @NonNull
    public String body() {
        return body;
    }

    public int code() {
        return code;
    }

    @NonNull
    public List<MRGSPair<String, String>> headers() {
        return headers;
    }

    /**
     * Covers every 2xx code, while TransferManager.requestRestClient treats only exactly 200 as
     * success.
     */
    public boolean isSuccessful() {
        return code >= 200 && code < 300;
    }

    @NonNull
    public String message() {
        return message;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    @NonNull
    public HttpRequest request() {
        return request;
    }

    public static class Builder {
        HttpRequest request;
        /**
         * Starts at -1 so build() fails when code() was never called.
         */
        int code = -1;
        String message;
        List<MRGSPair<String, String>> headers;
        String body;

        public Builder() {
            this.headers = new ArrayList<>();
        }

        Builder(HttpResponse response) {
            this.request = response.request;
            this.code = response.code;
            this.message = response.message;
            // Copies the headers so a derived response can add headers without changing this one.
            this.headers = new ArrayList<>(response.headers());
            this.body = response.body;
        }

        @NonNull
        public Builder addHeader(@NonNull String key, @NonNull String value) {
            headers.add(new MRGSPair<>(key, value));
            return this;
        }

        @NonNull
        public Builder body(@Nullable String body) {
            this.body = body;
            return this;
        }

        @NonNull
        public HttpResponse build() {
            if (request == null) throw new IllegalStateException("request == null");
            if (code < 0) throw new IllegalStateException("code < 0: " + code);
            if (message == null) throw new IllegalStateException("message == null");
            return new HttpResponse(this);
        }

        @NonNull
        public Builder code(int code) {
            this.code = code;
            return this;
        }

        @NonNull
        public Builder message(@NonNull String message) {
            this.message = message;
            return this;
        }

        @NonNull
        public Builder request(@NonNull HttpRequest request) {
            this.request = request;
            return this;
        }
    }
}
