/*
 * Describes one HTTP request: its URL, method, media type, header pairs, optional body and a
 * persistent flag. Requests are built only through Builder. Builder defaults to GET with
 * APPLICATION_FORM, checks that the method and body agree, and requires a URL at build time.
 * newBuilder starts a Builder from an existing request for modified copies. Body pairs a content
 * type with the bytes to write to a connection stream.
 */
package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.utils.MRGSPair;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class HttpRequest {
    final URL url;
    final Method method;
    final MediaType mediaType;
    final List<MRGSPair<String, String>> headers;
    final Body body;
    /**
     * TransferManager reads this to decide whether a failed request goes back into its buffer.
     */
    final boolean persistent;

    HttpRequest(Builder builder) {
        this.url = builder.url;
        this.method = builder.method;
        this.mediaType = builder.mediaType;
        // The builder's list is taken as is. A Builder from newBuilder copies it, so edits made
        // through that builder do not reach this request.
        this.headers = builder.headers;
        this.body = builder.body;
        this.persistent = builder.persistent;
    }

    @Nullable
    public Body body() {
        return body;
    }

    @NonNull
    public List<MRGSPair<String, String>> headers() {
        return headers;
    }

    @NonNull
    public MediaType mediaType() {
        return mediaType;
    }

    @NonNull
    public Method method() {
        return method;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public boolean persistent() {
        return persistent;
    }

    @NonNull
    public URL url() {
        return url;
    }

    public enum Method {
        /**
         * HEAD can be built, but CallServerInterceptor.execute rejects it with an IOException.
         */
        GET, POST, DELETE, HEAD
    }

    public static abstract class Body {
        @NonNull
        public static Body create(@NonNull final MediaType type, @NonNull final String content) {
            // Encodes the text as UTF-8 before wrapping it.
            byte[] contentBytes = content.getBytes(Charset.forName("utf-8"));
            return create(type, contentBytes);
        }

        @NonNull
        public static Body create(@NonNull final MediaType type, @NonNull final byte[] content) {
            return create(type, content, 0, content.length);
        }

        @NonNull
        public static Body create(@NonNull final MediaType type, @NonNull final byte[] content, int offset, int byteCount) {
            // Offset and count are validated against the array length by ApiUtils before the body
            // is created. The anonymous body keeps a reference to the array, so later changes to
            // it show up when the body is written.
            Objects.requireNonNull(content, "content == null");
            ApiUtils.checkOffsetAndCount(content.length, offset, byteCount);
            return new Body() {

                @NonNull
                @Override
                public MediaType contentType() {
                    return type;
                }

                @Override
                public long contentLength() {
                    // Reports byteCount, not the array length: for example create(type, bytes, 2,
                    // 5) writes bytes 2 through 6 and reports 5.
                    return byteCount;
                }

                @Override
                public void writeTo(@NonNull OutputStream out) throws IOException {
                    out.write(content, offset, byteCount);
                }
            };

        }

        public abstract void writeTo(@NonNull OutputStream out) throws IOException;

        @Nullable
        public abstract MediaType contentType();

        public long contentLength() throws IOException {
            // -1 means the length is unknown, for subclasses that do not override this.
            return -1;
        }
    }

    public static class Builder {
        private URL url;
        private Method method;
        private MediaType mediaType;
        private Body body;
        private List<MRGSPair<String, String>> headers;
        private boolean persistent;

        /**
         * Defaults are GET, APPLICATION_FORM, no headers and not persistent; only the URL has to
         * be supplied.
         */
        public Builder() {
            this.method = Method.GET;
            this.mediaType = MediaType.APPLICATION_FORM;
            this.headers = new ArrayList<>();
            this.persistent = false;
        }

        Builder(HttpRequest request) {
            this.url = request.url;
            this.method = request.method;
            this.mediaType = request.mediaType;
            // Headers are copied so the new builder can add headers without touching the source
            // request. The body object is shared.
            this.headers = new ArrayList<>(request.headers);
            this.body = request.body;
            this.persistent = request.persistent;
        }

        @NonNull
        public Builder addHeader(@NonNull String key, @NonNull String value) {
            headers.add(new MRGSPair<>(key, value));
            return this;
        }

        public HttpRequest build() {
            if (url == null) throw new IllegalStateException("url == null");
            // The method is never null here, because both constructors set it and method() rejects
            // null.
            if (mediaType == null) throw new IllegalStateException("MediaType == null");
            return new HttpRequest(this);
        }

        @NonNull
        public Builder delete() {
            // DELETE carries ApiUtils.EMPTY_REQUEST rather than null, so it passes the check in
            // method() only if ApiUtils permits a body for DELETE.
            return method(Method.DELETE, ApiUtils.EMPTY_REQUEST);
        }

        @NonNull
        public Builder get() {
            return method(Method.GET, null);
        }

        @NonNull
        public Builder head() {
            return method(Method.HEAD, null);
        }

        @NonNull
        public Builder mediaType(@NonNull MediaType type) {
            this.mediaType = type;
            return this;
        }

        @NonNull
        public Builder method(@NonNull Method method, @Nullable Body body) {
            // ApiUtils decides per method name whether a body is allowed or required. A mismatch
            // throws IllegalArgumentException and leaves the method and body unchanged.
            Objects.requireNonNull(method, "method == null");
            if (method.toString().length() == 0) throw new IllegalArgumentException("method.length() == 0");
            if (body != null && !ApiUtils.permitsRequestBody(method.toString())) {
                throw new IllegalArgumentException("method " + method + " must not have a request body.");
            }
            if (body == null && ApiUtils.requiresRequestBody(method.toString())) {
                throw new IllegalArgumentException("method " + method + " must have a request body.");
            }
            this.method = method;
            this.body = body;
            return this;
        }

        @NonNull
        public Builder persistent(boolean value) {
            this.persistent = value;
            return this;
        }

        @NonNull
        public Builder post() {
            // Uses ApiUtils.EMPTY_REQUEST so POST never has a null body.
            return post(ApiUtils.EMPTY_REQUEST);
        }

        @NonNull
        public Builder post(@NonNull Body body) {
            return method(Method.POST, body);
        }

        @NonNull
        public Builder url(@NonNull String url) {
            Objects.requireNonNull(url, "url == null");
            try {
                // URI.create throws IllegalArgumentException on bad syntax, and toURL throws it
                // for a relative URI. An unknown scheme throws MalformedURLException, which is
                // rewrapped as IllegalArgumentException.
                return url(URI.create(url).toURL());
            } catch (IOException e) {
                throw new IllegalArgumentException(e.getMessage(), e.getCause());
            }
        }

        @NonNull
        public Builder url(@NonNull URL url) {
            Objects.requireNonNull(url, "url == null");
            this.url = url;
            return this;
        }
    }
}
