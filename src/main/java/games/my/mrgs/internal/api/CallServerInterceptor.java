/*
 * Ends the interceptor chain by doing the real network exchange with HttpURLConnection; it never
 * calls proceed. intercept opens a connection with the chain's timeouts and copies the request
 * headers, then adds Connection: close. execute picks a media type from the method. performRequest
 * writes any body, then reads the status, headers and body into an HttpResponse. Errors during the
 * exchange are rethrown as IOException, and the connection is disconnected in every case.
 */
package games.my.mrgs.internal.api;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStreamUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

final class CallServerInterceptor implements Interceptor {
    private static final String HEADER_CONTENT_TYPE = "Content-Type";
    private static final String twoHyphens = "--";
    private static final String lineEnd = "\r\n";
    /**
     * Computed once when the class loads, so every multipart request in the process uses the same
     * boundary.
     */
    private static final String boundary = "mrgsclient-" + System.currentTimeMillis();

    /**
     * Content-Type must be set before getOutputStream, because HttpURLConnection rejects request
     * property changes once connected. A write failure is only logged, and performRequest still
     * goes on to read the response code.
     */
    private void addBodyIfExists(@NonNull HttpURLConnection connection, @NonNull HttpRequest request, @NonNull MediaType type) {
        if (request.body() != null) {
            connection.setDoOutput(true);
            connection.addRequestProperty(HEADER_CONTENT_TYPE, getBodyContentType(type));
            try {
                request.body().writeTo(connection.getOutputStream());
                MRGSStreamUtils.closeSilently(connection.getOutputStream());
            } catch (IOException ex) {
                MRGSLog.error("Error adding POST body", ex);
            }
        }
    }

    private void addHeaders(@NonNull HttpURLConnection connection, @NonNull HttpRequest request) {
        // addRequestProperty appends, so several pairs with the same key are all sent.
        for (MRGSPair<String, String> pair : request.headers()) {
            connection.addRequestProperty(pair.first, pair.second);
        }
        connection.addRequestProperty("Connection", "close");
    }

    @NonNull
    private static String convertStreamToString(@NonNull InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            Log.e("MRGService", e.getMessage(), e);
        } finally {
            MRGSStreamUtils.closeSilently(reader);
            MRGSStreamUtils.closeSilently(is);
        }
        return sb.toString().trim();
    }

    @NonNull
    private String getBodyContentType(@NonNull MediaType type) {
        // Only multipart form types get a ";boundary=" parameter with the class boundary; every
        // other type is sent as its toString.
        return (type == MediaType.MULTIPART_FORM) ? type.toString() + ";boundary=" + boundary : type.toString();
    }

    @NonNull
    private HttpURLConnection openConnection(@NonNull HttpRequest request, int connectTimeout, int readTimeout) throws IOException {
        // This does not connect yet, so headers can still be added. Timeouts are in milliseconds,
        // taken from the chain, and redirects follow the global HttpURLConnection default.
        HttpURLConnection conn = (HttpURLConnection) request.url().openConnection();

        conn.setInstanceFollowRedirects(HttpURLConnection.getFollowRedirects());
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        conn.setUseCaches(false);
        conn.setRequestMethod(request.method().toString());

        return conn;
    }

    @NonNull
    private HttpResponse performRequest(@NonNull HttpURLConnection connection, @NonNull HttpRequest request, @NonNull MediaType type) throws IOException {
        MRGSLog.vp("MRGSRestClient performRequest: " + connection.getURL());
        InputStream input = null;
        try {
            addBodyIfExists(connection, request, type);

            final int responseCode = connection.getResponseCode();
            if (responseCode == -1) {
                throw new IOException("Could not retrieve response code from HttpUrlConnection.");
            }
            final HttpResponse.Builder responseBuilder = new HttpResponse.Builder()
                    .request(request)
                    .code(responseCode)
                    .message(connection.getResponseMessage());
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                // HttpURLConnection reports the status line under a null key, so it is skipped.
                // Only the first value of each header is kept.
                if (header.getKey() != null) {
                    responseBuilder.addHeader(header.getKey(), header.getValue().get(0));
                }
            }
            // error responses (400 and above) carry their body in the error stream
            if (responseCode < HttpURLConnection.HTTP_BAD_REQUEST) {
                input = connection.getInputStream();
            } else {
                input = connection.getErrorStream();
            }
            // A missing stream, such as an error reply with no body, gives an empty body so that
            // ChainImpl's non-null body check passes.
            final String body = input == null ? "" : convertStreamToString(input);
            return responseBuilder.body(body).build();
        } catch (Throwable e) {
            MRGSLog.error(e.getMessage(), e);
            throw new IOException(e.getMessage(), e);
        } finally {
            try {
                MRGSStreamUtils.closeSilently(input);
                connection.disconnect();
            } catch (Exception ignore) {
                MRGSLog.error(ignore.getMessage(), ignore);
            }
        }
    }

    @Nullable
    private MediaType postMediaType(@NonNull HttpRequest request) {
        final HttpRequest.Body body = request.body();
        return (body != null && body.contentType() != null) ? body.contentType() : request.mediaType();
    }

    @NonNull
    public HttpResponse execute(@NonNull final HttpURLConnection connection, @NonNull HttpRequest request) throws IOException {
        final MediaType type;
        switch (request.method()) {
            case POST:
                type = postMediaType(request);
                break;
            case GET:
            case DELETE:
                type = MediaType.TEXT_PLAIN;
                break;
            default:
                throw new IOException("Unknown request method: " + request.method());
        }

        return performRequest(connection, request, type);
    }

    @NonNull
    @WorkerThread
    @Override
    public HttpResponse intercept(@NonNull Chain chain) throws IOException {
        final HttpRequest request = chain.request();
        final HttpURLConnection connection = openConnection(request, chain.connectTimeoutMillis(), chain.readTimeoutMillis());
        // Headers are added before execute, because they must be set before the body write
        // connects.
        addHeaders(connection, request);
        return execute(connection, request);
    }
}
