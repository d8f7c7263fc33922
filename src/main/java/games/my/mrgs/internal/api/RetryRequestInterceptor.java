package games.my.mrgs.internal.api;

import games.my.mrgs.MRGS;
import games.my.mrgs.utils.MRGSPair;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Tags each request with a unique id and a User-Agent, then retries failed calls, linking each
 * retry to the attempt it replaces.
 */
public class RetryRequestInterceptor implements Interceptor {

    private static final String HEADER_PARAM_PREVIOUS_REQUEST_ID = "mrgs-previous-request-identifier";
    private static final String HEADER_PARAM_REQUEST_ID = "mrgs-request-unique-id";
    private static final String HEADER_PARAM_FAILED_REASON = "mrgs-previous-request-fail-reason";
    private static final String HEADER_PARAM_USER_AGENT = "User-Agent";

    private static final int MAX_TRIES = 3;
    private static final long RETRY_DELAY = TimeUnit.SECONDS.toMillis(3);

    /**
     * A null response counts as retryable. Only 200, 400 and 404 stop the retries; every other
     * code, including other 2xx codes, is retried.
     */
    private boolean canRetry(HttpResponse response) {
        boolean retry = true;

        if (response != null) {
            int code = response.code();
            switch (code) {
                case 200: // ok
                case 400: // bad request
                case 404: // not found
                    retry = false;
                    break;
                default:
                    retry = true;
            }
        }

        return retry;
    }

    /**
     * Replaces the request id with a fresh one and records the old id and the failure code and
     * message ("no response" when there is none), so attempts can be chained. A missing old id is
     * sent as an empty string.
     */
    private HttpRequest swapRequestId(HttpRequest request, HttpResponse response) {
        // get previous custom header
        MRGSPair<String, String> prevRequestId = null;
        for (MRGSPair<String, String> header : request.headers()) {
            if (header.first.equals(HEADER_PARAM_REQUEST_ID)) {
                prevRequestId = header;
                break;
            }
        }

        // remove previous request header
        if (prevRequestId != null) {
            request.headers.remove(prevRequestId);
        }

        // description why previous request failed
        String reason = response != null ? "code: " + response.code() + " message: " + response.message() : "no response";

        // build new request
        return request.newBuilder()
                .addHeader(HEADER_PARAM_REQUEST_ID, MRGS.generateUniqueId())
                .addHeader(HEADER_PARAM_PREVIOUS_REQUEST_ID, prevRequestId != null ? prevRequestId.second : "")
                .addHeader(HEADER_PARAM_FAILED_REASON, reason)
                .build();
    }

    private HttpRequest withRequestId(HttpRequest request) {
        return request.newBuilder().addHeader(HEADER_PARAM_REQUEST_ID, MRGS.generateUniqueId()).build();
    }

    private HttpRequest withUserAgent(HttpRequest request) {
        return request.newBuilder().addHeader(HEADER_PARAM_USER_AGENT, "MRGSHTTPRequest").build();
    }

    @Override
    public HttpResponse intercept(Chain chain) throws IOException {
        // The User-Agent header is added first, then the request id.
        HttpRequest request = withRequestId(withUserAgent(chain.request()));

        // initial request
        HttpResponse response = chain.proceed(request);

        // Allows up to MAX_TRIES retries after the first call, so at most 4 calls. The wait grows
        // linearly: 3 s, 6 s, then 9 s, 18 s in total.
        int tries = 0;
        while (tries < MAX_TRIES && canRetry(response)) {
            tries++;

            // wait before the request retry
            try {
                // An interrupt only cuts the wait short. The retry still runs, and the interrupt
                // flag is not restored.
                Thread.sleep(RETRY_DELAY * tries);
            } catch (InterruptedException ignored) {
            }

            // build a new request with a new request id
            request = swapRequestId(request, response);

            // new request
            response = chain.proceed(request);
        }

        // Once the retries are used up, the last response is returned whatever its code.
        return response;
    }
}
