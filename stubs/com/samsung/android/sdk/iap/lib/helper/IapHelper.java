// Stand-in for the Samsung IAP helper: a Galaxy Store with an empty catalogue that takes no payment unless a test sets one.
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Answers on the main thread. By default the catalogue is empty, nothing is owned and a payment
 * ends unpaid (error -1000); only the static test hooks below change that, a payment result set by
 * a test holding for the next payment only. OPERATION_MODE_TEST_FAILURE makes every call fail.
 */
public class IapHelper {

    private static final int NONE = 0;
    private static final int CANCELED = 1;
    private static final int FAILED = -1000;
    private static final int ITEM_NOT_FOUND = -1002;

    private static IapHelper instance;
    private static final Map<String, ProductVo> catalogue = new LinkedHashMap<>();
    private static final Map<String, OwnedProductVo> owned = new LinkedHashMap<>();
    private static int nextPaymentResult = FAILED;

    private HelperDefine.OperationMode mode = HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION;

    private IapHelper() {
    }

    public static synchronized IapHelper getInstance(Context context) {
        if (instance == null) {
            instance = new IapHelper();
        }
        return instance;
    }

    /**
     * Only TEST_FAILURE changes anything here, and OPERATION_MODE_TEST acts like production. In
     * the Samsung library, test mode makes purchases succeed without a charge.
     */
    public void setOperationMode(HelperDefine.OperationMode mode) {
        this.mode = mode;
    }

    /** productIds: comma-separated item ids, "" for the whole catalogue. */
    public void getProductsDetails(String productIds, OnGetProductsDetailsListener listener) {
        final ArrayList<ProductVo> products = new ArrayList<>();
        synchronized (IapHelper.class) {
            for (ProductVo product : catalogue.values()) {
                if (productIds.isEmpty() || ids(productIds).contains(product.getItemId())) {
                    products.add(product);
                }
            }
        }
        final ErrorVo error = error(NONE, "");
        post(() -> listener.onGetProducts(error, error.getErrorCode() == NONE ? products : new ArrayList<>()));
    }

    /**
     * showSuccessDialog is ignored here, and the answer comes without any store screen. The
     * Samsung library opens the Galaxy Store payment screen and uses this flag to decide whether
     * to show its success dialog.
     */
    public boolean startPayment(String itemId, String passThroughParam, boolean showSuccessDialog, OnPaymentListener listener) {
        ErrorVo error;
        PurchaseVo purchase = null;
        synchronized (IapHelper.class) {
            final ProductVo product = catalogue.get(itemId);
            final int result = product != null ? nextPaymentResult : ITEM_NOT_FOUND;
            if (product != null) {
                nextPaymentResult = FAILED;
            }
            if (result != NONE) {
                error = error(result, result == CANCELED ? "Payment cancelled"
                        : result == ITEM_NOT_FOUND ? "Item not found: " + itemId : "Payment not completed");
            } else {
                error = error(NONE, "");
                if (error.getErrorCode() == NONE) {
                    // No verification address: the store's verify server is not part of the stand-in.
                    purchase = new PurchaseVo(itemId, UUID.randomUUID().toString(), UUID.randomUUID().toString(), null);
                    // Every "item" counts as consumable here. The Samsung library reports
                    // consumability separately from the type, so it also has non-consumable items.
                    boolean item = "item".equals(product.getType());
                    owned.put(purchase.getPurchaseId(), new OwnedProductVo(itemId, product.getType(), item,
                            purchase.getPaymentId(), purchase.getPurchaseId(), passThroughParam));
                }
            }
        }
        final ErrorVo answer = error;
        final PurchaseVo answerPurchase = purchase;
        post(() -> listener.onPayment(answer, answerPurchase));
        return true;
    }

    /** productType: "item", "subscription" or "all". */
    public void getOwnedList(String productType, OnGetOwnedListListener listener) {
        final ArrayList<OwnedProductVo> list = new ArrayList<>();
        synchronized (IapHelper.class) {
            for (OwnedProductVo product : owned.values()) {
                if ("all".equals(productType) || product.getType().equals(productType)) {
                    list.add(product);
                }
            }
        }
        final ErrorVo error = error(NONE, "");
        post(() -> listener.onGetOwnedProducts(error, error.getErrorCode() == NONE ? list : new ArrayList<>()));
    }

    /** purchaseIds: comma-separated. Only owned consumable items are consumed. */
    public void consumePurchasedItems(String purchaseIds, OnConsumePurchasedItemsListener listener) {
        final ArrayList<ConsumeVo> consumed = new ArrayList<>();
        synchronized (IapHelper.class) {
            for (String purchaseId : ids(purchaseIds)) {
                OwnedProductVo product = owned.get(purchaseId);
                if (product != null && product.getIsConsumable()) {
                    owned.remove(purchaseId);
                    consumed.add(new ConsumeVo(purchaseId, NONE, "Consumed"));
                } else {
                    consumed.add(new ConsumeVo(purchaseId, ITEM_NOT_FOUND, "Not an owned consumable item"));
                }
            }
        }
        final ErrorVo error = error(NONE, "");
        post(() -> listener.onConsumePurchasedItems(error, error.getErrorCode() == NONE ? consumed : new ArrayList<>()));
    }

    // Test hooks.

    /** type: "item" (consumable) or "subscription". */
    public static synchronized void addProduct(String itemId, String name, String description, double price, String currencyCode, String type) {
        NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setCurrency(Currency.getInstance(currencyCode));
        catalogue.put(itemId, new ProductVo(itemId, name, description, price, format.format(price), currencyCode, type));
    }

    /** Error code of the next payment only: 0 paid, 1 cancelled by the user, other codes failed. */
    public static synchronized void setNextPaymentResult(int errorCode) {
        nextPaymentResult = errorCode;
    }

    /** Makes a catalogue item owned, as if bought earlier; returns its purchase id. */
    public static synchronized String addOwned(String itemId, String passThroughParam) {
        ProductVo product = catalogue.get(itemId);
        if (product == null) {
            throw new IllegalArgumentException("Not in the catalogue: " + itemId);
        }
        String purchaseId = UUID.randomUUID().toString();
        owned.put(purchaseId, new OwnedProductVo(itemId, product.getType(), "item".equals(product.getType()),
                UUID.randomUUID().toString(), purchaseId, passThroughParam));
        return purchaseId;
    }

    public static synchronized void reset() {
        catalogue.clear();
        owned.clear();
        nextPaymentResult = FAILED;
        if (instance != null) {
            instance.mode = HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION;
        }
    }

    private ErrorVo error(int code, String message) {
        return mode == HelperDefine.OperationMode.OPERATION_MODE_TEST_FAILURE
                ? new ErrorVo(FAILED, "Operation mode TEST_FAILURE") : new ErrorVo(code, message);
    }

    private static List<String> ids(String commaSeparated) {
        return Arrays.asList(commaSeparated.split("\\s*,\\s*"));
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
