// Stand-in for the SDK's backend server: a small local HTTP server on 127.0.0.1 for tests and the example.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * Answers the SDK's requests from what they carry. URL layout (B = {@link #url()}):
 * legacy API B/api/ (GET params in the query, the multipart part "POST" holds the POST string),
 * OAuth B/oauth/token/, REST B/api/&lt;appId&gt;/&lt;path&gt;/ (config, event/metrics/add, event/..., mygames/products),
 * geo-ip B/geoip/, market page B/market/.
 * Every request is recorded under its action: the GET "action" of the legacy API, else the path
 * after /api/&lt;appId&gt;/ joined with "_" (e.g. "config", "event_metrics_add", "mygames_products"),
 * or "oauth", "geoip", "market".
 */
public final class BackendServer {

    /** One request as the server got it. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String action;
        /** Header names in lower case, first value each. */
        public final Map<String, String> headers;
        /** Decoded query; "a[b]=v" nests as a map, "a[]=v" as a list. */
        public final Map<String, Object> get;
        /** Decoded form: the legacy "POST" part or a url-encoded body, nested like {@link #get}. */
        public final Map<String, Object> post;
        /** A JSON body (JSONObject or JSONArray), else null. */
        public final Object json;
        public final String body;

        Request(String method, String path, String action, Map<String, String> headers,
                Map<String, Object> get, Map<String, Object> post, Object json, String body) {
            this.method = method;
            this.path = path;
            this.action = action;
            this.headers = headers;
            this.get = get;
            this.post = post;
            this.json = json;
            this.body = body;
        }

        /** The value at a path of nested POST keys, e.g. post("product", "price"); null when absent. */
        public Object post(String... keys) {
            return dig(post, keys);
        }

        /** The value at a path of nested GET keys; null when absent. */
        public Object get(String... keys) {
            return dig(get, keys);
        }

        private static Object dig(Map<String, Object> map, String[] keys) {
            Object value = map;
            for (String key : keys) {
                if (!(value instanceof Map)) return null;
                value = ((Map<?, ?>) value).get(key);
            }
            return value;
        }

        @Override
        public String toString() {
            return method + " " + path + " [" + action + "] get=" + get + " post=" + post
                + (json != null ? " json=" + json : "");
        }
    }

    private static final Pattern SLASHES = Pattern.compile("/+");

    private final List<Request> requests = new ArrayList<>();
    private final Map<String, Object> responses = new HashMap<>();
    private final Map<String, int[]> failures = new HashMap<>();
    private final Map<String, JSONObject> myGamesProducts = new LinkedHashMap<>();
    private final Set<String> validatedTransactions = new HashSet<>();
    private boolean acceptReceipts;
    private String isTest;
    private long timeOffset;
    private HttpServer server;
    private ExecutorService executor;

    /** Starts on a free port of 127.0.0.1. */
    public synchronized BackendServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** The base URL, e.g. for the system property mrgs.host. */
    public synchronized String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    // Test hooks.

    /** Receipt checks are rejected (errorText) and the market page declines until this is set. */
    public synchronized void setAcceptReceipts(boolean accept) {
        acceptReceipts = accept;
    }

    /**
     * The next {@code times} replies to {@code action} fail: HTTP {@code httpCode}, or with 200 a
     * reply carrying errorText and no response.
     */
    public synchronized void failNext(String action, int times, int httpCode) {
        failures.put(action, new int[]{times, httpCode});
    }

    /** The "isTest" string put into every reply ("1"/"0"); null leaves it out. */
    public synchronized void setIsTest(String value) {
        isTest = value;
    }

    /** Seconds added to this machine's clock for "currentTime". */
    public synchronized void setTimeOffset(long seconds) {
        timeOffset = seconds;
    }

    /**
     * The "response" of an action's replies instead of the one built from the request, e.g.
     * ("ServerData", {"client":{...}}), ("PromoBanners", {"client":{...}}) or ("checkIntegration", {...}).
     */
    public synchronized void setResponse(String action, Object response) {
        responses.put(action, response);
    }

    /** A product the MyGames products API lists as valid; other skus asked for are left out. */
    public synchronized void addMyGamesProduct(String sku, String title, double price, String currency) {
        try {
            myGamesProducts.put(sku, new JSONObject()
                .put("productId", sku)
                .put("title", title)
                .put("description", title)
                .put("priceAmount", price)
                .put("priceCurrency", currency)
                .put("localizedPrice", String.format(Locale.US, "%.2f %s", price, currency))
                .put("linkToMarket", url() + "/market/?sku=" + URLEncoder.encode(sku, "UTF-8")));
        } catch (JSONException | IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    // Recorded requests.

    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void clearRequests() {
        synchronized (requests) {
            requests.clear();
        }
    }

    /** The first request with this action, waiting up to timeoutMs; fails the test when none comes. */
    public Request await(String action, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (requests) {
            while (true) {
                for (Request request : requests) {
                    if (action.equals(request.action)) return request;
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new AssertionError("No request '" + action + "' within " + timeoutMs + " ms; got " + requests);
                }
                requests.wait(left);
            }
        }
    }

    // Handling.

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String contentType = "application/json; charset=utf-8";
        String reply;
        try {
            Request request = parse(exchange);
            synchronized (requests) {
                requests.add(request);
                requests.notifyAll();
            }
            synchronized (this) {
                int[] failure = failures.get(request.action);
                if (failure != null && failure[0] > 0) {
                    failure[0]--;
                    code = failure[1];
                    reply = reply(request.action).put("errorText", "Stand-in failure").toString();
                } else if (request.action.equals("market")) {
                    contentType = "text/html; charset=utf-8";
                    reply = marketPage(request);
                } else {
                    reply = answer(request);
                }
            }
        } catch (JSONException | RuntimeException e) {
            code = 500;
            reply = "{\"errorText\":\"" + e.getClass().getSimpleName() + "\"}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Request parse(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> headers = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
            headers.put(h.getKey().toLowerCase(Locale.US), h.getValue().isEmpty() ? "" : h.getValue().get(0));
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String type = headers.getOrDefault("content-type", "");
        Map<String, Object> get = decode(exchange.getRequestURI().getRawQuery());
        Map<String, Object> post = Collections.emptyMap();
        Object json = null;
        if (type.startsWith("multipart/form-data")) {
            post = decode(multipartField(body, type, "POST"));
        } else if (type.startsWith("application/x-www-form-urlencoded")) {
            post = decode(body);
        } else if (body.trim().startsWith("{") || body.trim().startsWith("[")) {
            json = new JSONTokener(body).nextValue();
        }
        return new Request(exchange.getRequestMethod(), path, action(path, get), headers, get, post, json, body);
    }

    private static String action(String path, Map<String, Object> get) {
        List<String> segments = new ArrayList<>();
        for (String s : SLASHES.split(path)) {
            if (!s.isEmpty()) segments.add(s);
        }
        if (segments.isEmpty()) return "";
        if (segments.get(0).equals("api")) {
            return segments.size() == 1 ? String.valueOf(get.get("action"))
                : String.join("_", segments.subList(Math.min(2, segments.size()), segments.size()));
        }
        return segments.get(0);
    }

    private JSONObject reply(String action) throws JSONException {
        JSONObject reply = new JSONObject().put("action", action)
            .put("currentTime", (int) (System.currentTimeMillis() / 1000 + timeOffset));
        if (isTest != null) reply.put("isTest", isTest);
        return reply;
    }

    private String answer(Request request) throws JSONException {
        String action = request.action;
        switch (action) {
            case "oauth":
                return new JSONObject().put("access_token", UUID.randomUUID().toString().replace("-", ""))
                    .put("expires_in", 3600).toString();
            case "geoip":
                return new JSONObject().put("country", "US").put("ip", "127.0.0.1").toString();
            case "BankCheckReceipt":
                return bankCheckReceipt(request).toString();
            default:
        }
        JSONObject reply = reply(action);
        Object response = responses.containsKey(action) ? responses.get(action) : defaultResponse(request);
        if (response != null) reply.put("response", response);
        return reply.toString();
    }

    private Object defaultResponse(Request request) throws JSONException {
        switch (request.action) {
            case "Tracking":
            case "HandleException":
                return "OK";
            case "ServerData":
            case "PromoBanners":
                return new JSONObject().put("client", new JSONObject());
            case "checkIntegration":
                Object platform = request.post("platform");
                return new JSONObject()
                    .put("ivalid_platform", platform == null || platform.toString().isEmpty() ? 1 : 0)
                    .put("empty_payments_secret", 0)
                    .put("invalid_payments_settings", "");
            case "config":
                // The config is what the SDK sent (e.g. mobTrackingEnabled), never empty.
                JSONObject config = request.json instanceof JSONObject
                    ? new JSONObject(request.json.toString()) : new JSONObject();
                return config.length() > 0 ? config : config.put("mobTrackingEnabled", 0);
            case "mygames_products":
                JSONArray products = new JSONArray();
                Object skus = request.post("productIds");
                if (skus instanceof List) {
                    for (Object sku : (List<?>) skus) {
                        JSONObject product = myGamesProducts.get(sku.toString());
                        if (product != null) products.put(product);
                    }
                }
                return new JSONObject().put("products", products).put("windowTitle", "Market");
            default:
                return null;
        }
    }

    /** Rejected unless a test accepts; an accepted transaction is "first validation" only once. */
    private JSONObject bankCheckReceipt(Request request) throws JSONException {
        Object sq = request.get("sq");
        JSONObject reply = reply("BankCheckReceipt").put("sq", sq != null ? sq.toString() : "");
        if (!acceptReceipts) {
            return reply.put("errorText", "Receipt not accepted");
        }
        boolean first = validatedTransactions.add(String.valueOf(request.post("transactionId")));
        return reply.put("response", responses.containsKey("BankCheckReceipt") ? responses.get("BankCheckReceipt") : "OK")
            .put("status", first ? 0 : 1)
            .put("isFirstClientValidation", first);
    }

    /** The web market page: it reports a purchase through the SDK's JavaScript callback. */
    private String marketPage(Request request) throws JSONException {
        Object sku = request.get("sku");
        JSONObject product = sku != null ? myGamesProducts.get(sku.toString()) : null;
        JSONObject result = acceptReceipts
            ? new JSONObject().put("status", "successfulPurchase").put("orderId", UUID.randomUUID().toString())
            : new JSONObject().put("status", "failedPurchase").put("detail", "Payment not accepted");
        String callback = JSONObject.quote(result.toString()).replace("</", "<\\/");
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Market</title></head><body>"
            + "<p>" + (product != null ? escapeHtml(product.optString("title") + " " + product.optString("localizedPrice"))
                : "Unknown product") + "</p>"
            + "<script>if (window.MRGSBilling) MRGSBilling.mrgsMarketPaymentCallback(" + callback + ");</script>"
            + "</body></html>";
    }

    // Decoding.

    private static String multipartField(String body, String contentType, String name) {
        int at = contentType.indexOf("boundary=");
        if (at < 0) return "";
        String boundary = contentType.substring(at + "boundary=".length()).split(";")[0].trim();
        for (String part : body.split(Pattern.quote("--" + boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0 || !part.substring(0, split).contains("name=\"" + name + "\"")) continue;
            String content = part.substring(split + 4);
            return content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content;
        }
        return "";
    }

    /** "a=1&b[c]=2&d[]=3" → {a=1, b={c=2}, d=[3]}. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> decode(String query) {
        Map<String, Object> root = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) return root;
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = urlDecode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : urlDecode(pair.substring(eq + 1));
            List<String> keys = new ArrayList<>();
            int open = key.indexOf('[');
            keys.add(open < 0 ? key : key.substring(0, open));
            while (open >= 0) {
                int close = key.indexOf(']', open);
                if (close < 0) break;
                keys.add(key.substring(open + 1, close));
                open = key.indexOf('[', close);
            }
            Map<String, Object> map = root;
            for (int i = 0; i < keys.size() - 1; i++) {
                if (keys.get(i + 1).isEmpty()) {
                    Object list = map.get(keys.get(i));
                    if (!(list instanceof List)) map.put(keys.get(i), list = new ArrayList<>());
                    ((List<Object>) list).add(value);
                    map = null;
                    break;
                }
                Object child = map.get(keys.get(i));
                if (!(child instanceof Map)) map.put(keys.get(i), child = new LinkedHashMap<String, Object>());
                map = (Map<String, Object>) child;
            }
            if (map != null) map.put(keys.get(keys.size() - 1), value);
        }
        return root;
    }

    private static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException | IllegalArgumentException e) {
            return s;
        }
    }

    private static String escapeHtml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
