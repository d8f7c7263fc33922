// Stand-in for the Huawei IAP entry point: an AppGallery store with an empty catalogue that takes no payment unless a test sets one.
package com.huawei.hms.iap;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.iap.entity.StartIapActivityReq;
import com.huawei.hms.iap.entity.StartIapActivityResult;
import com.huawei.hms.support.api.client.Status;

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
 * Tasks complete on the main thread. A purchase answers with a status whose intent opens the
 * payment screen; the screen's result data comes from {@link #purchaseResultData(Intent)}. By
 * default the catalogue is empty, nothing is owned and the payment screen ends unpaid (return code
 * -1); only the static test hooks below change that, a result set by a test holding for the next
 * payment only.
 */
public final class Iap {

    private static final int OK = 0;
    private static final int FAILED = -1;
    private static final int ALREADY_OWNED = 60051;
    private static final int NOT_OWNED = 60052;
    private static final String ACTION_PAY = Iap.class.getName() + ".PAY";
    private static final String ACTION_IAP_ACTIVITY = Iap.class.getName() + ".IAP_ACTIVITY";

    private static final Map<String, ProductInfo> catalogue = new LinkedHashMap<>();
    private static final List<Owned> owned = new ArrayList<>();
    private static int nextReturnCode = FAILED;
    private static int nextPurchaseState = Integer.MIN_VALUE;
    private static int nextOwnedPurchasesError = OK;

    private Iap() {
    }

    public static IapClient getIapClient(Context context) {
        return new Client(context);
    }

    // Test hooks.

    /** priceType: one of {@link IapClient.PriceType}. */
    public static synchronized void addProduct(String productId, int priceType, String name, String description, long microsPrice, String currency) {
        NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setCurrency(Currency.getInstance(currency));
        catalogue.put(productId, new ProductInfo(productId, priceType, name, description,
                format.format(microsPrice / 1e6), microsPrice, currency));
    }

    /**
     * Outcome of the next payment screen only: return code 0 with purchase state 0 (purchased),
     * 1 (cancelled), 2 (refunded) or Integer.MIN_VALUE (pending); 60000 cancelled by the user; any
     * other code failed.
     */
    public static synchronized void setNextPurchaseResult(int returnCode, int purchaseState) {
        nextReturnCode = returnCode;
        nextPurchaseState = purchaseState;
    }

    /** The next owned-purchases query fails with this code, e.g. 60050: no Huawei account signed in. */
    public static synchronized void failNextOwnedPurchases(int returnCode) {
        nextOwnedPurchasesError = returnCode;
    }

    /** Makes a catalogue product owned, as if bought earlier; returns its purchase token. */
    public static synchronized String addOwned(String productId) {
        ProductInfo product = catalogue.get(productId);
        if (product == null) {
            throw new IllegalArgumentException("Not in the catalogue: " + productId);
        }
        return own(newPurchase(product, 0, null)).token;
    }

    /**
     * Plays the payment screen that a purchase's status intent opens: returns the result data the
     * screen gives back.
     */
    public static synchronized Intent purchaseResultData(Intent purchaseIntent) {
        final int returnCode = nextReturnCode;
        final int state = nextPurchaseState;
        nextReturnCode = FAILED;
        nextPurchaseState = Integer.MIN_VALUE;
        ProductInfo product = catalogue.get(purchaseIntent.getStringExtra("productId"));
        if (returnCode != OK || product == null) {
            return new Intent().putExtra("returnCode", product == null ? FAILED : returnCode)
                    .putExtra("errMsg", product == null ? "Product not found" : "Payment not completed");
        }
        Owned purchase = newPurchase(product, state, purchaseIntent.getStringExtra("developerPayload"));
        if (state == 0) {
            own(purchase);
        }
        return new Intent().putExtra("returnCode", OK)
                .putExtra("inAppPurchaseData", purchase.data).putExtra("inAppDataSignature", purchase.signature);
    }

    public static synchronized void reset() {
        catalogue.clear();
        owned.clear();
        nextReturnCode = FAILED;
        nextPurchaseState = Integer.MIN_VALUE;
        nextOwnedPurchasesError = OK;
    }

    private static Owned newPurchase(ProductInfo product, int state, String developerPayload) {
        try {
            JSONObject json = new JSONObject()
                    .put("orderId", UUID.randomUUID().toString())
                    .put("productId", product.getProductId())
                    .put("kind", product.getPriceType())
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", state)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("price", product.getMicrosPrice())
                    .put("currency", product.getCurrency())
                    .putOpt("developerPayload", developerPayload);
            return new Owned(product, json.getString("purchaseToken"), json.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Owned own(Owned purchase) {
        owned.add(purchase);
        return purchase;
    }

    private static Owned findOwned(String productId, String token) {
        for (Owned purchase : owned) {
            if (purchase.productId.equals(productId) || purchase.token.equals(token)) {
                return purchase;
            }
        }
        return null;
    }

    private static <T> Task<T> answer(T result) {
        final Task<T> task = new Task<>();
        new Handler(Looper.getMainLooper()).post(() -> task.setResult(result));
        return task;
    }

    private static <T> Task<T> fail(int code, String message) {
        final Task<T> task = new Task<>();
        new Handler(Looper.getMainLooper()).post(() -> task.setException(new IapApiException(new Status(code, message))));
        return task;
    }

    private static final class Owned {
        final String productId;
        final int priceType;
        final String token;
        final String data;
        final String signature;

        Owned(ProductInfo product, String token, String data) {
            this.productId = product.getProductId();
            this.priceType = product.getPriceType();
            this.token = token;
            this.data = data;
            this.signature = sign(data);
        }

        /** Stands for the store's signature: a digest of the purchase data. */
        private static String sign(String data) {
            try {
                // A plain SHA-256 digest in Base64 takes the place of the store's SHA256WithRSA
                // signature, so checking this data against the app's IAP public key fails.
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
                return Base64.encodeToString(digest, Base64.NO_WRAP);
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static final class Client implements IapClient {
        private final Context context;

        Client(Context context) {
            this.context = context;
        }

        @Override
        public Task<IsEnvReadyResult> isEnvReady(boolean showLoginPage) {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String carrierId = telephony != null ? telephony.getSimOperator() : null;
            // Always reports ready here and ignores showLoginPage, unlike HMS, where the check
            // fails (for example with 60050) when no Huawei account is signed in.
            return answer(new IsEnvReadyResult(OK, new Status(OK, "success"), carrierId));
        }

        @Override
        public Task<ProductInfoResult> obtainProductInfo(ProductInfoReq req) {
            List<ProductInfo> found = new ArrayList<>();
            synchronized (Iap.class) {
                for (String productId : req.getProductIds()) {
                    ProductInfo product = catalogue.get(productId);
                    if (product != null && product.getPriceType() == req.getPriceType()) {
                        found.add(product);
                    }
                }
            }
            return answer(new ProductInfoResult(new Status(OK, "success"), found));
        }

        @Override
        public Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req) {
            synchronized (Iap.class) {
                ProductInfo product = catalogue.get(req.getProductId());
                if (product == null || product.getPriceType() != req.getPriceType()) {
                    return fail(FAILED, "Product not found: " + req.getProductId());
                }
                if (findOwned(req.getProductId(), null) != null) {
                    return fail(ALREADY_OWNED, "Product already owned: " + req.getProductId());
                }
            }
            Intent pay = new Intent(ACTION_PAY)
                    .putExtra("productId", req.getProductId())
                    .putExtra("developerPayload", req.getDeveloperPayload());
            return answer(new PurchaseIntentResult(new Status(OK, "success", pay)));
        }

        @Override
        public Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq req) {
            List<String> items = new ArrayList<>();
            List<String> data = new ArrayList<>();
            List<String> signatures = new ArrayList<>();
            synchronized (Iap.class) {
                if (nextOwnedPurchasesError != OK) {
                    final int code = nextOwnedPurchasesError;
                    nextOwnedPurchasesError = OK;
                    return fail(code, "Owned purchases are not available");
                }
                for (Owned purchase : owned) {
                    if (purchase.priceType == req.getPriceType()) {
                        items.add(purchase.productId);
                        data.add(purchase.data);
                        signatures.add(purchase.signature);
                    }
                }
            }
            return answer(new OwnedPurchasesResult(new Status(OK, "success"), items, data, signatures));
        }

        @Override
        public Task<ConsumeOwnedPurchaseResult> consumeOwnedPurchase(ConsumeOwnedPurchaseReq req) {
            synchronized (Iap.class) {
                for (Iterator<Owned> it = owned.iterator(); it.hasNext(); ) {
                    Owned purchase = it.next();
                    if (purchase.token.equals(req.getPurchaseToken()) && purchase.priceType == IapClient.PriceType.IN_APP_CONSUMABLE) {
                        it.remove();
                        return answer(new ConsumeOwnedPurchaseResult(new Status(OK, "success")));
                    }
                }
            }
            return fail(NOT_OWNED, "No owned consumable with this token");
        }

        @Override
        public Task<StartIapActivityResult> startIapActivity(StartIapActivityReq req) {
            Intent screen = new Intent(ACTION_IAP_ACTIVITY).putExtra("type", req.getType());
            return answer(new StartIapActivityResult(new Status(OK, "success"), screen));
        }

        @Override
        public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data) {
            if (data == null) {
                return new PurchaseResultInfo(null, null, "No result data");
            }
            return new PurchaseResultInfo(data.getStringExtra("inAppPurchaseData"),
                    data.getStringExtra("inAppDataSignature"), data.getStringExtra("errMsg"));
        }
    }
}
