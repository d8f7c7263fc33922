// Stand-in for the Amazon In-App Purchasing service: an Appstore with an empty catalogue that takes no payment unless a test sets one.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Every request returns its RequestId at once; the response reaches the registered listener
 * later, on the main thread. By default the catalogue is empty, nothing is owned and a purchase
 * answers FAILED; only the static test hooks below change that, a purchase result set by a test
 * holding for the next purchase only.
 */
public final class PurchasingService {

    /** True only when a test sets it. */
    public static boolean IS_SANDBOX_MODE = false;

    private static final UserData USER = new UserData(UUID.randomUUID().toString());
    private static final Map<String, Product> catalogue = new LinkedHashMap<>();
    private static final Map<String, Receipt> owned = new LinkedHashMap<>();
    private static PurchasingListener listener;
    private static PurchaseResponse.RequestStatus nextPurchaseResult = PurchaseResponse.RequestStatus.FAILED;

    private PurchasingService() {
    }

    public static synchronized void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static synchronized RequestId getProductData(Set<String> skus) {
        final RequestId requestId = new RequestId();
        final Map<String, Product> found = new HashMap<>();
        final Set<String> unavailable = new HashSet<>();
        for (String sku : skus) {
            if (catalogue.containsKey(sku)) {
                found.put(sku, catalogue.get(sku));
            } else {
                unavailable.add(sku);
            }
        }
        deliver(l -> l.onProductDataResponse(new ProductDataResponse(requestId, ProductDataResponse.RequestStatus.SUCCESSFUL, found, unavailable)));
        return requestId;
    }

    /**
     * No purchase screen is shown: the library opens the Appstore purchase dialog, while this stub
     * answers at once from the result set by setNextPurchaseResult.
     */
    public static synchronized RequestId purchase(String sku) {
        final RequestId requestId = new RequestId();
        final Product product = catalogue.get(sku);
        PurchaseResponse.RequestStatus status;
        Receipt receipt = null;
        if (product == null) {
            status = PurchaseResponse.RequestStatus.INVALID_SKU;
        } else if (product.getProductType() != ProductType.CONSUMABLE && ownedSku(sku)) {
            status = PurchaseResponse.RequestStatus.ALREADY_PURCHASED;
        } else {
            status = nextPurchaseResult;
            nextPurchaseResult = PurchaseResponse.RequestStatus.FAILED;
            if (status == PurchaseResponse.RequestStatus.SUCCESSFUL) {
                receipt = own(product);
            }
        }
        final PurchaseResponse response = new PurchaseResponse(requestId, status, receipt, USER);
        deliver(l -> l.onPurchaseResponse(response));
        return requestId;
    }

    /** Lists every owned receipt: entitlements, subscriptions and consumables not yet fulfilled. */
    public static synchronized RequestId getPurchaseUpdates(boolean reset) {
        // The reset argument is ignored and every owned receipt comes in one response; in the
        // library, false asks only for changes since the last call, and results come in pages
        // marked by hasMore.
        final RequestId requestId = new RequestId();
        final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(
                PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, new ArrayList<>(owned.values()), USER);
        deliver(l -> l.onPurchaseUpdatesResponse(response));
        return requestId;
    }

    /** A fulfilled consumable is used up; entitlements and subscriptions stay owned. */
    public static synchronized void notifyFulfillment(String receiptId, FulfillmentResult result) {
        Receipt receipt = owned.get(receiptId);
        Product product = receipt != null ? catalogue.get(receipt.getSku()) : null;
        if (product != null && product.getProductType() == ProductType.CONSUMABLE && result == FulfillmentResult.FULFILLED) {
            owned.remove(receiptId);
        }
    }

    // Test hooks.

    public static synchronized void addProduct(String sku, ProductType type, String price, String title, String description) {
        catalogue.put(sku, new Product(sku, type, price, title, description));
    }

    /** Outcome of the next purchase of a known, not yet owned product (SUCCESSFUL, FAILED, ...). */
    public static synchronized void setNextPurchaseResult(PurchaseResponse.RequestStatus status) {
        nextPurchaseResult = status;
    }

    /** Makes a catalogue product owned, as if bought earlier; returns the receipt id. */
    public static synchronized String addOwned(String sku) {
        Product product = catalogue.get(sku);
        if (product == null) {
            throw new IllegalArgumentException("Not in the catalogue: " + sku);
        }
        return own(product).getReceiptId();
    }

    /** Whether a receipt is still owned: a fulfilled consumable is not. */
    public static synchronized boolean isOwned(String receiptId) {
        return owned.containsKey(receiptId);
    }

    public static synchronized void reset() {
        catalogue.clear();
        owned.clear();
        nextPurchaseResult = PurchaseResponse.RequestStatus.FAILED;
        IS_SANDBOX_MODE = false;
    }

    private static Receipt own(Product product) {
        Receipt receipt = new Receipt(UUID.randomUUID().toString(), product.getSku(), product.getProductType(), System.currentTimeMillis());
        owned.put(receipt.getReceiptId(), receipt);
        return receipt;
    }

    private static boolean ownedSku(String sku) {
        for (Receipt receipt : owned.values()) {
            if (receipt.getSku().equals(sku)) {
                return true;
            }
        }
        return false;
    }

    private interface Delivery {
        void to(PurchasingListener listener);
    }

    private static void deliver(Delivery delivery) {
        final PurchasingListener target = listener;
        if (target != null) {
            new Handler(Looper.getMainLooper()).post(() -> delivery.to(target));
        }
    }
}
