// Stand-in for the Play Billing library's client: a store with an empty catalogue that takes no payment unless a test sets one.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Answers as the store does, with callbacks on the main thread. By default the catalogue is empty,
 * nothing is owned and a purchase flow ends without payment (code ERROR); only the static test
 * hooks below change that, and a purchase result set by a test holds for the next flow only.
 */
public abstract class BillingClient {

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }

    /**
     * Only three codes are public here; the library's class names every code, including the four
     * kept private below with the same values.
     */
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;

        private BillingResponseCode() {
        }
    }

    // Other codes the store answers with.
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int ERROR = 6;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;

    private static final Map<String, SkuDetails> catalogue = new LinkedHashMap<>();
    private static final Map<String, List<Purchase>> owned = new HashMap<>();
    private static int nextResponseCode = ERROR;
    private static int nextPurchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE;
    private static int orders;

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public abstract void startConnection(BillingClientStateListener listener);

    public abstract boolean isReady();

    public abstract void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener);

    /** Synchronous, as in the library: the owned purchases of one type. */
    public abstract Purchase.PurchasesResult queryPurchases(String skuType);

    public abstract BillingResult launchBillingFlow(Activity activity, BillingFlowParams params);

    public abstract void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener);

    public abstract void consumeAsync(ConsumeParams params, ConsumeResponseListener listener);

    // Test hooks.

    /** Puts a product into the catalogue, from the store's JSON (productId, type, price, ...). */
    public static synchronized void addProduct(String skuDetailsJson) throws JSONException {
        SkuDetails details = new SkuDetails(skuDetailsJson);
        catalogue.put(details.getSku(), details);
    }

    /** Makes a purchase owned, as queryPurchases(skuType) will list it. */
    public static synchronized void addOwnedPurchase(String skuType, String purchaseJson, String signature) throws JSONException {
        ownedOf(skuType).add(new Purchase(purchaseJson, signature));
    }

    /**
     * Outcome of the next purchase flow only: OK with PURCHASED or PENDING, USER_CANCELED, or any
     * error code.
     */
    public static synchronized void setNextPurchaseResult(int responseCode, int purchaseState) {
        nextResponseCode = responseCode;
        nextPurchaseState = purchaseState;
    }

    public static synchronized void reset() {
        catalogue.clear();
        owned.clear();
        nextResponseCode = ERROR;
        nextPurchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE;
    }

    private static List<Purchase> ownedOf(String skuType) {
        List<Purchase> list = owned.get(skuType);
        if (list == null) {
            list = new ArrayList<>();
            owned.put(skuType, list);
        }
        return list;
    }

    private static Purchase findOwned(String sku, String token) {
        for (List<Purchase> list : owned.values()) {
            for (Purchase purchase : list) {
                if (purchase.getSkus().contains(sku) || purchase.getPurchaseToken().equals(token)) {
                    return purchase;
                }
            }
        }
        return null;
    }

    private static void removeOwned(Purchase purchase) {
        for (List<Purchase> list : owned.values()) {
            list.remove(purchase);
        }
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchases;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder enablePendingPurchases() {
            pendingPurchases = true;
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            // The library's build() also throws unless enablePendingPurchases() was called; this
            // stub builds without it, and launchBillingFlow turns a PENDING result into ERROR
            // instead.
            if (context == null || listener == null) {
                throw new IllegalArgumentException("A context and a PurchasesUpdatedListener are required");
            }
            return new Client(context, listener, pendingPurchases);
        }
    }

    private static final class Client extends BillingClient {
        private final Context context;
        private final PurchasesUpdatedListener listener;
        private final boolean pendingPurchases;
        private volatile boolean ready;

        Client(Context context, PurchasesUpdatedListener listener, boolean pendingPurchases) {
            this.context = context;
            this.listener = listener;
            this.pendingPurchases = pendingPurchases;
        }

        @Override
        public void startConnection(BillingClientStateListener stateListener) {
            // The connection always succeeds, onBillingServiceDisconnected is never called and
            // there is no endConnection(); the library binds to the Play Store service, and that
            // binding can fail or drop.
            post(() -> {
                ready = true;
                stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
            });
        }

        @Override
        public boolean isReady() {
            return ready;
        }

        @Override
        public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
            if (!ready) {
                post(() -> detailsListener.onSkuDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected"), null));
                return;
            }
            List<SkuDetails> found = new ArrayList<>();
            synchronized (BillingClient.class) {
                for (String sku : params.skus) {
                    SkuDetails details = catalogue.get(sku);
                    if (details != null && details.getType().equals(params.type)) {
                        found.add(details);
                    }
                }
            }
            post(() -> detailsListener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), found));
        }

        @Override
        public Purchase.PurchasesResult queryPurchases(String skuType) {
            if (!ready) {
                return new Purchase.PurchasesResult(result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected"), null);
            }
            synchronized (BillingClient.class) {
                return new Purchase.PurchasesResult(result(BillingResponseCode.OK, ""), new ArrayList<>(ownedOf(skuType)));
            }
        }

        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            if (!ready) {
                return result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected");
            }
            // The activity is not used and no purchase screen appears, unlike the library; the
            // result set by setNextPurchaseResult decides the outcome.
            final SkuDetails details = params.skuDetails;
            final int code;
            final List<Purchase> purchases;
            synchronized (BillingClient.class) {
                if (details == null || !catalogue.containsKey(details.getSku())) {
                    return result(ITEM_UNAVAILABLE, "Item is not available for purchase");
                }
                if (findOwned(details.getSku(), null) != null) {
                    code = ITEM_ALREADY_OWNED;
                    purchases = null;
                } else {
                    final int state = nextPurchaseState;
                    code = state == Purchase.PurchaseState.PENDING && !pendingPurchases ? ERROR : nextResponseCode;
                    nextResponseCode = ERROR;
                    nextPurchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE;
                    purchases = code == BillingResponseCode.OK ? Collections.singletonList(newPurchase(details, state, params)) : null;
                }
            }
            final String message = code == BillingResponseCode.OK ? "" : code == ERROR ? "No payment was made" : "Purchase not completed";
            post(() -> listener.onPurchasesUpdated(result(code, message), purchases));
            return result(BillingResponseCode.OK, "");
        }

        private Purchase newPurchase(SkuDetails details, int state, BillingFlowParams params) {
            try {
                JSONObject json = new JSONObject()
                        .put("orderId", "GPA." + (++orders))
                        .put("packageName", context.getPackageName())
                        .put("productIds", new JSONArray().put(details.getSku()))
                        .put("purchaseTime", System.currentTimeMillis())
                        .put("purchaseState", state)
                        .put("purchaseToken", UUID.randomUUID().toString())
                        .put("quantity", 1)
                        .put("acknowledged", false)
                        .putOpt("obfuscatedAccountId", params.obfuscatedAccountId)
                        .putOpt("obfuscatedProfileId", params.obfuscatedProfileId);
                Purchase purchase = new Purchase(json.toString(), sign(json.toString()));
                if (state == Purchase.PurchaseState.PURCHASED || state == Purchase.PurchaseState.PENDING) {
                    // The proration mode is never read, so the old subscription is removed at once
                    // whatever the mode; the store applies the mode, for example keeping the old
                    // subscription until renewal under DEFERRED.
                    if (params.subscriptionUpdateParams != null) {
                        Purchase old = findOwned(null, params.subscriptionUpdateParams.oldSkuPurchaseToken);
                        if (old != null) {
                            removeOwned(old);
                        }
                    }
                    ownedOf(details.getType()).add(purchase);
                }
                return purchase;
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        /** Stands for the store's signature: a digest of the purchase data. */
        private static String sign(String data) {
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
                return Base64.encodeToString(digest, Base64.NO_WRAP);
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
            // There is no readiness check here, and consumeAsync below skips it too; the library
            // answers SERVICE_DISCONNECTED when the client is not connected.
            int code = ITEM_NOT_OWNED;
            synchronized (BillingClient.class) {
                Purchase purchase = findOwned(null, params.purchaseToken);
                if (purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    try {
                        String json = new JSONObject(purchase.getOriginalJson()).put("acknowledged", true).toString();
                        for (List<Purchase> list : owned.values()) {
                            int index = list.indexOf(purchase);
                            if (index >= 0) {
                                list.set(index, new Purchase(json, purchase.getSignature()));
                            }
                        }
                        code = BillingResponseCode.OK;
                    } catch (JSONException e) {
                        code = ERROR;
                    }
                }
            }
            final int answer = code;
            post(() -> ackListener.onAcknowledgePurchaseResponse(result(answer, answer == BillingResponseCode.OK ? "" : "Item is not owned")));
        }

        @Override
        public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
            int code = ITEM_NOT_OWNED;
            synchronized (BillingClient.class) {
                Purchase purchase = findOwned(null, params.purchaseToken);
                if (purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    removeOwned(purchase);
                    code = BillingResponseCode.OK;
                }
            }
            final int answer = code;
            post(() -> consumeListener.onConsumeResponse(result(answer, answer == BillingResponseCode.OK ? "" : "Item is not owned"), params.purchaseToken));
        }
    }
}
