// Stand-in for the Facebook cloud gaming in-app purchase API: a store with an empty catalogue that takes no payment unless a test sets one.
package com.facebook.gamingservices.cloudgaming;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.facebook.FacebookRequestError;
import com.facebook.GraphResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Answers on the main thread. By default the catalogue is empty, nothing is owned and a purchase
 * ends unpaid (error 1); only the static test hooks below change that, a purchase result set by a
 * test holding for the next purchase only.
 */
public final class InAppPurchaseLibrary {

    private static final int NONE = 0;
    private static final int FAILED = 1;

    private static final Map<String, JSONObject> catalogue = new LinkedHashMap<>();
    private static final List<JSONObject> owned = new ArrayList<>();
    private static int nextPurchaseResult = FAILED;

    private InAppPurchaseLibrary() {
    }

    public static void onReady(Context context, JSONObject parameters, DaemonRequest.Callback callback) {
        answer(callback, new GraphResponse(new JSONObject(), null, null));
    }

    public static synchronized void getCatalog(Context context, JSONObject parameters, DaemonRequest.Callback callback) {
        answer(callback, new GraphResponse(null, copy(new ArrayList<>(catalogue.values())), null));
    }

    /** Unconsumed purchases. */
    public static synchronized void getPurchases(Context context, JSONObject parameters, DaemonRequest.Callback callback) {
        answer(callback, new GraphResponse(null, copy(owned), null));
    }

    /** parameters: {"productID", "developerPayload"?}. */
    public static synchronized void purchase(Context context, JSONObject parameters, DaemonRequest.Callback callback) {
        final String productId = parameters.optString("productID");
        final JSONObject product = catalogue.get(productId);
        if (product == null || findOwned(productId) != null) {
            answer(callback, error(FAILED, product == null ? "Product not found: " + productId : "Product already owned: " + productId));
            return;
        }
        final int result = nextPurchaseResult;
        nextPurchaseResult = FAILED;
        if (result != NONE) {
            answer(callback, error(result, "Payment not completed"));
            return;
        }
        JSONObject purchase = own(product, parameters.optString("developerPayload", null));
        answer(callback, new GraphResponse(copy(purchase), null, null));
    }

    /** parameters: {"purchaseToken"}. */
    public static synchronized void consumePurchase(Context context, JSONObject parameters, DaemonRequest.Callback callback) {
        final String token = parameters.optString("purchaseToken");
        for (Iterator<JSONObject> it = owned.iterator(); it.hasNext(); ) {
            if (it.next().optString("purchaseToken").equals(token)) {
                it.remove();
                answer(callback, new GraphResponse(new JSONObject(), null, null));
                return;
            }
        }
        answer(callback, error(FAILED, "Purchase not found"));
    }

    // Test hooks.

    public static synchronized void addProduct(String productId, String title, String description, double priceAmount, String currency) {
        NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setCurrency(Currency.getInstance(currency));
        try {
            catalogue.put(productId, new JSONObject()
                    .put("productID", productId)
                    .put("title", title)
                    .put("description", description)
                    .put("price", format.format(priceAmount))
                    .put("priceCurrencyCode", currency)
                    .put("priceAmount", priceAmount));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Error code of the next purchase only: 0 paid, 2581004 cancelled by the user, other codes failed. */
    public static synchronized void setNextPurchaseResult(int errorCode) {
        nextPurchaseResult = errorCode;
    }

    /** Makes a catalogue product owned and unconsumed, as if bought earlier; returns its purchase token. */
    public static synchronized String addOwned(String productId, String developerPayload) {
        JSONObject product = catalogue.get(productId);
        if (product == null) {
            throw new IllegalArgumentException("Not in the catalogue: " + productId);
        }
        return own(product, developerPayload).optString("purchaseToken");
    }

    public static synchronized void reset() {
        catalogue.clear();
        owned.clear();
        nextPurchaseResult = FAILED;
    }

    private static JSONObject own(JSONObject product, String developerPayload) {
        try {
            JSONObject purchase = new JSONObject()
                    .put("productID", product.getString("productID"))
                    .put("paymentID", UUID.randomUUID().toString())
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("purchaseTime", System.currentTimeMillis() / 1000)
                    .put("isConsumed", false)
                    .put("purchasePrice", new JSONObject()
                            .put("amount", String.valueOf(product.getDouble("priceAmount")))
                            .put("currency", product.getString("priceCurrencyCode")))
                    .putOpt("developerPayload", developerPayload);
            purchase.put("signedRequest", sign(purchase.toString()));
            owned.add(purchase);
            return purchase;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject findOwned(String productId) {
        for (JSONObject purchase : owned) {
            if (purchase.optString("productID").equals(productId)) {
                return purchase;
            }
        }
        return null;
    }

    /** Stands for the store's signed request: "signature.payload", both base64url. */
    private static String sign(String payload) {
        try {
            byte[] data = payload.getBytes(StandardCharsets.UTF_8);
            // An unkeyed SHA-256 of the payload, whereas the store signs with HMAC-SHA256 keyed by
            // the app secret, so a check against that secret would not match.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
            int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
            return Base64.encodeToString(digest, flags) + "." + Base64.encodeToString(data, flags);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static GraphResponse error(int code, String message) {
        return new GraphResponse(null, null, new FacebookRequestError(code, message));
    }

    private static JSONObject copy(JSONObject json) {
        try {
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONArray copy(List<JSONObject> list) {
        JSONArray array = new JSONArray();
        for (JSONObject json : list) {
            array.put(copy(json));
        }
        return array;
    }

    private static void answer(DaemonRequest.Callback callback, GraphResponse response) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(response));
    }
}
