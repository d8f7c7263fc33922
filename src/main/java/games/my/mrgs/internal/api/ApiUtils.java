/*
 * Static helpers for HttpRequest: range and method checks, an empty text body, and a JSON form of
 * a request so it can be stored and rebuilt. toJson and fromJson mirror each other: url, method
 * and media type by name, the persistent flag, headers in order, and the body as Base64.
 */
package games.my.mrgs.internal.api;

import android.util.Base64;

import androidx.annotation.NonNull;

import games.my.mrgs.utils.MRGSPair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request helpers shared by HttpRequest and RequestStorage.
 */
public final class ApiUtils {
    private static final String KEY_URL = "url";
    private static final String KEY_METHOD = "method";
    private static final String KEY_MEDIA_TYPE = "mediaType";
    private static final String KEY_HEADERS = "headers";
    private static final String KEY_PERSISTENT = "persistent";
    private static final String KEY_BODY = "body";
    private static final String KEY_BODY_TYPE = "bodyType";

    /**
     * A zero-length TEXT_PLAIN body, shared by callers that need a body but have no content.
     */
    static final HttpRequest.Body EMPTY_REQUEST = HttpRequest.Body.create(MediaType.TEXT_PLAIN, new byte[0]);

    private ApiUtils() {
    }

    static void checkOffsetAndCount(long arrayLength, long offset, long count) {
        // Also rejects ranges past the end: length 10, offset 8, count 3 gives 11 > 10 and throws.
        if (offset < 0 || count < 0 || offset + count > arrayLength) {
            throw new ArrayIndexOutOfBoundsException("length=" + arrayLength + ", offset=" + offset + ", count=" + count);
        }
    }

    static boolean permitsRequestBody(@NonNull String method) {
        // Every method except GET and HEAD may carry a body; only POST, PUT and PATCH must, per
        // the next check.
        return !(method.equals("GET") || method.equals("HEAD"));
    }

    static boolean requiresRequestBody(@NonNull String method) {
        return method.equals("POST") || method.equals("PUT") || method.equals("PATCH");
    }

    /**
     * The body is stored as Base64 together with the name of its media type, so any body survives
     * the round trip through fromJson.
     */
    @NonNull
    static JSONObject toJson(@NonNull HttpRequest request) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(KEY_URL, request.url().toString());
        json.put(KEY_METHOD, request.method().name());
        json.put(KEY_MEDIA_TYPE, request.mediaType().name());
        json.put(KEY_PERSISTENT, request.persistent());

        JSONArray headers = new JSONArray();
        for (MRGSPair<String, String> header : request.headers()) {
            // Each header becomes a two-element array, so order and repeated names survive.
            headers.put(new JSONArray().put(header.first).put(header.second));
        }
        json.put(KEY_HEADERS, headers);

        HttpRequest.Body body = request.body();
        if (body != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                body.writeTo(out);
            } catch (IOException e) {
                // A body that fails to write aborts the whole conversion as a JSONException.
                throw new JSONException("Can't write request body: " + e);
            }
            json.put(KEY_BODY, Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
            if (body.contentType() != null) {
                json.put(KEY_BODY_TYPE, body.contentType().name());
            }
        }
        return json;
    }

    @NonNull
    static HttpRequest fromJson(@NonNull JSONObject json) throws JSONException {
        // Both valueOf calls throw IllegalArgumentException, not JSONException, for a name no
        // constant has.
        HttpRequest.Method method = HttpRequest.Method.valueOf(json.getString(KEY_METHOD));
        MediaType mediaType = MediaType.valueOf(json.getString(KEY_MEDIA_TYPE));

        HttpRequest.Body body = null;
        if (json.has(KEY_BODY)) {
            byte[] content = Base64.decode(json.getString(KEY_BODY), Base64.NO_WRAP);
            // Without a stored body type, the body takes the request's media type.
            MediaType bodyType = json.has(KEY_BODY_TYPE) ? MediaType.valueOf(json.getString(KEY_BODY_TYPE)) : mediaType;
            body = HttpRequest.Body.create(bodyType, content);
        }

        HttpRequest.Builder builder = new HttpRequest.Builder()
                .url(json.getString(KEY_URL))
                .method(method, body)
                .mediaType(mediaType)
                .persistent(json.optBoolean(KEY_PERSISTENT));

        JSONArray headers = json.optJSONArray(KEY_HEADERS);
        if (headers != null) {
            for (int i = 0; i < headers.length(); i++) {
                // A header entry with fewer than two elements throws JSONException.
                JSONArray header = headers.getJSONArray(i);
                builder.addHeader(header.getString(0), header.getString(1));
            }
        }
        return builder.build();
    }
}
