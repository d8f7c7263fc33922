/*
 * Connects the MRGS billing layer to Amazon in-app purchasing. The instance registers itself as
 * the Amazon listener, so every Amazon response comes back to the callbacks below. Product loads
 * are cached for five minutes. A successful purchase or restored receipt is sent to the server for
 * receipt verification, and the server's answer arrives through requestSuccess or requestFail.
 * Those two methods tell Amazon the order is fulfilled, clear the bookkeeping kept under the
 * receipt id, and report the stored result to the delegate on the UI thread. Restore runs as a
 * chain: purchase updates, then product data tagged with restoreRequestId, then verification of
 * each receipt; the completion callback fires once the restore queue empties.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.internal.BillingDiagnostic;
import games.my.mrgs.billing.internal.MRGSPayLog;
import games.my.mrgs.billing.internal.PayloadStorage;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSSharedPreferences;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Acts as the Amazon listener and also takes the server's verification answers through
 * requestSuccess and requestFail; results reach the delegate through the call*Delegate helpers.
 */
final class AmazonBilling
    extends MRGSBilling
    implements PurchasingListener, OnPurchaseValidationListener
{
    /**
     * Product cache lifetime of 300000 ms, compared against mLastRequestTime in
     * requestProductsInfoInternal.
     */
    private static final long CACHE_EXPIRED_TIME = TimeUnit.MINUTES.toMillis(5L);
    private static final String TAG = "AmazonBilling";
    private static final String PAYLOG_TAG = "AmazonBilling ";
    /**
     * SharedPreferences file mapping each receipt id to the MRGS user id that was current at
     * purchase; written in purchaseComplete, read during restore, and removed when the server
     * answers.
     */
    private static final String RECEIPT_PREFERENCES = "amazon.receipt.preferences";
    private static final String MANAGE_SUBSCRIPTION_URL = "https://www.amazon.com/yourmembershipsandsubscriptions";

    private Optional<MRGSBillingDelegate> delegate = Optional.empty();
    /**
     * Set and cleared from Amazon callbacks, background work and UI-thread callbacks, hence
     * volatile.
     */
    private volatile boolean restoreTransactionRunning;
    /**
     * Zero until the first successful product load, so the expiry test in
     * requestProductsInfoInternal is true at first and forces a fetch.
     */
    private long mLastRequestTime = 0;

    private final Map<String, MRGSBillingProduct> products = new ConcurrentHashMap<>();
    /**
     * Receipts from a restore keyed by receipt id; each is removed when it is dropped or the
     * server answers, and restore completes when the map is empty.
     */
    private final Map<String, RestoreInfo> purchasesToBeRestored = new ConcurrentHashMap<>();
    /**
     * Request id of the product-data request issued by a restore; onProductDataResponse uses it to
     * tell restore responses from ordinary product loads, and null means no restore lookup is
     * pending.
     */
    private RequestId restoreRequestId;
    private boolean autoRestoreTransactions;
    /**
     * Lets purchaseFailed find the product for a failed request; each entry is removed once its
     * response is handled.
     */
    private final Map<RequestId, MRGSBillingProduct> purchaseRequests = new ConcurrentHashMap<>();
    /**
     * Purchase results keyed by receipt id, held while the receipt is on the server and handed to
     * the delegate by requestSuccess.
     */
    private final Map<String, MRGSBillingEntities.MRGSBankPurchaseResult> purchaseResults = new ConcurrentHashMap<>();
    /**
     * Receipt ids currently being verified; sendRequestToServer skips any id already listed, so
     * one receipt is never sent twice at once.
     */
    private final List<String> productsOnVerification = Collections.synchronizedList(new ArrayList<>());
    /**
     * Records verified non-consumable receipts per user so purchaseComplete can report a repeat
     * receipt without another server check.
     */
    private final MRGSBillingTransactions transactions = new MRGSBillingTransactions();
    private final PayloadStorage payloads = new PayloadStorage();

    /**
     * Registering here routes every PurchasingService response for this process to this instance's
     * listener methods.
     */
    private AmazonBilling(Context context)
    {
        PurchasingService.registerListener(context, this);
    }

    private void addProductInfo(MRGSBillingProduct productInfo)
    {
        MRGSLog.function();
        MRGSLog.d("add item " + "sku: " + productInfo.getSku() + "; item: " + productInfo);
        // Keyed by SKU, so reloading a product replaces the earlier entry.
        products.put(productInfo.getSku(), productInfo);
        MRGSLog.d("size: " + products.size());
    }

    /*
        Request Buy Item
     */
    private void buyItemInternal(MRGSBillingEntities.MRGSBankPurchaseRequest request)
    {
        // Checks run in order: unknown SKU, no activity, no logged-in user, payload too long; the
        // first failure is reported and the purchase is not started.
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).buyProduct();

        final Activity activity = MRGService.getInstance().getCurrentActivity();
        MRGSBillingProduct productInfo = getProductInfo(request.getProductId());

        if (productInfo == null) {
            // The SKU is not in the cache, so a product holding only the id is built to give the
            // failure report a product id.
            final BillingProduct pseudoProduct = new BillingProduct(request.getProductId());
            final MRGSError error = MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, "Invalid SKU: " + request.getProductId());
            requestFail(error, pseudoProduct);
            return;
        }

        if (activity == null) {
            requestFail(MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: activity is null"), productInfo);
            return;
        }

        if (!MRGSUsers.getInstance().getCurrentUserIdOptional().isPresent()) {
            requestFail(MRGSBillingError.unknownUser(), productInfo);
            return;
        }

        final String developerPayload = request.getDeveloperPayload().orElse(null);
        // The limit is on encoded bytes, not characters: 200 Cyrillic letters are 400 bytes in
        // UTF-8 and are rejected.
        final byte[] fixedBytes = developerPayload == null ? null : developerPayload.getBytes();
        if (fixedBytes != null && fixedBytes.length > 255) {
            requestFail(MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)"), productInfo);
            return;
        }

        // Stored by product id so purchaseComplete, restore and requestFail can look the payload
        // up by SKU; a later purchase of the same SKU overwrites it.
        payloads.putPayload(request.getProductId(), developerPayload);
        BillingMetrics.logPurchasingEvent();

        // Amazon answers asynchronously through onPurchaseResponse; the returned id is kept so a
        // failed response can be matched back to its product.
        final RequestId requestId = PurchasingService.purchase(productInfo.getSku());
        purchaseRequests.put(requestId, productInfo);
    }

    private void callLoadProductsFinishedDelegate(final MRGSBillingEntities.MRGSBankProductsResponse response)
    {
        // Delegate calls always run on the UI thread.
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsResponse(response);
            }

            // Auto-restore waits for a successful product load because restoreTransaction does
            // nothing while the product cache is empty.
            if (autoRestoreTransactions) {
                restoreTransaction();
            }
        });
    }

    private void callLoadProductsFinishedFailedDelegate(final MRGSBillingEntities.MRGSBankProductsResponse response)
    {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsError(response);
            }
        });
    }

    private void callPurchaseFailedDelegate(final MRGSBillingEntities.MRGSBankPurchaseResult purchaseResult)
    {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveFailedPurchase(purchaseResult);
            }
            // A failure may have emptied the restore queue, so restore completion is checked after
            // each failure.
            callTransactionRestoreCompleteIfNeed();
        });
    }

    private void callPurchaseSuccessfulDelegate(final Optional<MRGSBillingEntities.MRGSBankPurchaseResult> purchase)
    {
        // An empty Optional reports nothing; requestSuccess then checks restore completion itself.
        if (purchase.isPresent()) {
            final MRGSBillingEntities.MRGSBankPurchaseResult purchaseResult = purchase.get();
            MRGSThreadUtil.runOnUiThread(() -> {
                if (delegate.isPresent()) {
                    delegate.get().onReceiveSuccessfulPurchase(purchaseResult);
                }
                callTransactionRestoreCompleteIfNeed();
            });
        }
    }

    private void callTransactionRestoreComplete()
    {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onTransactionsRestoreCompleted();
            }
        });
    }

    private void callTransactionRestoreCompleteIfNeed()
    {
        // The flag is cleared before the callback is posted, so completion is reported once per
        // restore.
        if (restoreTransactionRunning && purchasesToBeRestored.isEmpty()) {
            restoreTransactionRunning = false;
            callTransactionRestoreComplete();
        }
    }

    private static Context getContext()
    {
        return MRGService.getAppContext();
    }

    private static String getReceiptUserInfo(Receipt receipt)
    {
        SharedPreferences sp = getContext().getSharedPreferences(RECEIPT_PREFERENCES, Context.MODE_PRIVATE);
        // Returns an empty string when no user was recorded for the receipt; onRestoreResponse
        // treats that as an unowned receipt.
        return sp.getString(receipt.getReceiptId(), "");
    }

    public static AmazonBilling newInstance()
    {
        return new AmazonBilling(MRGService.getAppContext());
    }

    private void onResponseForProductsInfo(ProductDataResponse productsResponse)
    {
        // On success every returned product is cached and reported; any other status becomes error
        // code 3, with the status ordinal in the text.
        switch (productsResponse.getRequestStatus()) {
            case SUCCESSFUL:
                final Map<String, Product> amazonProducts = productsResponse.getProductData();
                final List<BillingProduct> billingProducts = new ArrayList<>(amazonProducts.size());

                for (Product product : amazonProducts.values()) {
                    final BillingProduct productInfo = productToPurchaseItem(product);
                    billingProducts.add(productInfo);
                    addProductInfo(productInfo);
                }

                final Set<String> unavailableProducts;
                // A null unavailable set is replaced with an empty one, so the delegate never
                // receives null.
                if (productsResponse.getUnavailableSkus() != null) {
                    unavailableProducts = productsResponse.getUnavailableSkus();
                } else {
                    unavailableProducts = new HashSet<>();
                }

                // Only a successful load refreshes the cache timestamp, so after a failed load the
                // next request goes to Amazon while the cache is expired.
                mLastRequestTime = System.currentTimeMillis();

                callLoadProductsFinishedDelegate(BankProductsResponse.newInstance(billingProducts, unavailableProducts));
                break;
            default:
                final String error = "Amazon just return failed status: " + productsResponse.getRequestStatus().ordinal();
                callLoadProductsFinishedFailedDelegate(BankProductsResponse.newInstance(MRGSBillingError.MRGSBillingError(3, error)));
                break;
        }
    }

    /**
     * Runs when product data for restored receipts arrives; it pairs each returned product with
     * the pending receipts for the same SKU.
     */
    private void onRestoreResponse(ProductDataResponse productsResponse)
    {
        // Cleared first so later product-data responses go to the ordinary product-load path.
        restoreRequestId = null;

        if (productsResponse.getRequestStatus() == ProductDataResponse.RequestStatus.SUCCESSFUL) {
            MRGSThreadUtil.invokeInBackground(()->{
                final Map<String, Product> amazonProducts = productsResponse.getProductData();
                for (Product product : amazonProducts.values()) {
                    final BillingProduct productInfo = productToPurchaseItem(product);
                    // Iterates over a snapshot of the pending receipts because receipts without a
                    // user are removed from the map inside the loop; several receipts for one SKU
                    // are each handled.
                    final List<RestoreInfo> tempList = new ArrayList<>(purchasesToBeRestored.values());
                    for (RestoreInfo restoreInfo : tempList) {
                        if (productInfo.sku.equals(restoreInfo.sku)) {
                            final String userId = getReceiptUserInfo(restoreInfo.receipt);
                            // A receipt with no stored user is dropped from the queue instead of
                            // being verified under an unknown account.
                            if (userId.length() > 0) {
                                final String developerPayload = payloads.getPayload(productInfo.sku).orElse("");
                                // Stored under the receipt id so requestSuccess can deliver this
                                // result when the server confirms the receipt.
                                purchaseResults.put(restoreInfo.receipt.getReceiptId(), new BankPurchaseResult(productInfo.sku, productInfo,
                                        BankTransaction.fromPurchase(restoreInfo.receipt), developerPayload));
                                sendRequestToServer(productInfo, restoreInfo.receipt, restoreInfo.userData, userId, developerPayload);
                            } else {
                                MRGSLog.d(TAG + "no user was found for this receipt");
                                purchasesToBeRestored.remove(restoreInfo.receipt.getReceiptId());
                            }
                        }
                    }
                }
                // Restore completes here only if every receipt was dropped; otherwise the server
                // answers empty the queue and completion fires from the delegate helpers.
                callTransactionRestoreCompleteIfNeed();
            });
        } else {
            MRGSLog.d(TAG + "restoreTransaction failed: status" + productsResponse.getRequestStatus().ordinal());
            // A failed lookup drops all pending receipts and clears the flag, so a later
            // restoreTransaction can start again.
            purchasesToBeRestored.clear();
            restoreTransactionRunning = false;
        }
    }

    private BillingProduct productToPurchaseItem(Product product)
    {
        // Builds a fresh BillingProduct, so the caller gets an object that is not the cached one.
        BillingProduct productInfo = new BillingProduct();
        productInfo.sku = product.getSku();
        productInfo.price = product.getPrice();
        productInfo.title = product.getTitle();
        productInfo.type = purchaseItemType(product.getProductType());
        productInfo.description = product.getDescription();
        return productInfo;
    }

    private void purchaseComplete(PurchaseResponse purchaseResponse)
    {
        MRGSLog.function();
        // The user mapping is saved before anything else so a later restore can find the receipt's
        // owner even if verification never finishes.
        saveReceiptUserInfo(purchaseResponse.getReceipt());

        final String sku = purchaseResponse.getReceipt().getSku();
        // Looked up by the receipt's SKU rather than through purchaseRequests, so the product must
        // still be in the cache.
        final BillingProduct productInfo = (BillingProduct) getProductInfo(sku);
        if (productInfo != null) {
            final String developerPayload = payloads.getPayload(sku).orElse("");
            final MRGSBillingEntities.MRGSBankTransaction transaction = BankTransaction.fromPurchase(purchaseResponse.getReceipt());
            // Writes the receipt id and raw data into the cached product object shared with other
            // callers.
            productInfo.transactionId = transaction.getTransactionIdentifier();
            productInfo.rawPurchaseInfo = transaction.getRawPurchaseResult();
            final MRGSBillingEntities.MRGSBankPurchaseResult purchaseResult =
                    new BankPurchaseResult(sku, productInfo, transaction, developerPayload);

            final String currentUserId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
            // A receipt already verified for this user is reported as successful at once, skipping
            // the server.
            if (transactions.isTransactionSent(transaction.getTransactionIdentifier(), currentUserId)) {
                callPurchaseSuccessfulDelegate(Optional.of(purchaseResult));
            } else {
                // requestSuccess delivers this result when the server answers for this receipt.
                purchaseResults.put(transaction.getTransactionIdentifier(), purchaseResult);
                sendRequestToServer(productInfo, purchaseResponse.getReceipt(), purchaseResponse.getUserData(),
                        MRGSUsers.getInstance().getCurrentUserId(), developerPayload);
            }
        } else {
            final String error = "[Billing] MRGSPurchaseItem not found by sku: " + sku;
            // No product is available, so the failure carries an empty product id.
            requestFail(MRGSBillingError.MRGSBillingError(3, error), null);
        }
    }

    private void purchaseFailed(PurchaseResponse purchaseResponse)
    {
        // May be null when the request id is unknown; requestFail accepts a null product.
        final MRGSBillingProduct productInfo = purchaseRequests.get(purchaseResponse.getRequestId());
        final MRGSError error;
        switch (purchaseResponse.getRequestStatus()) {
            case ALREADY_PURCHASED:
                error = MRGSBillingError.MRGSBillingError(1, "[Billing] Already purchased");
                break;
            case INVALID_SKU:
                error = MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, "[Billing] Invalid sku");
                break;
            case NOT_SUPPORTED:
                error = MRGSBillingError.MRGSBillingError(3, "[Billing] Not supported");
                break;
            case FAILED:
                error = MRGSBillingError.MRGSBillingError(3, "[Billing] Failed");
                break;
            default:
                error = MRGSBillingError.MRGSBillingError(3, "[Billing] Unknown error");
                break;
        }

        requestFail(error, productInfo);
    }

    /**
     * Maps Amazon product types to the short type strings; requestSuccess checks for "cons" to
     * decide whether a receipt is recorded as a verified transaction.
     */
    private String purchaseItemType(ProductType amazonProductType)
    {
        String productType;
        switch (amazonProductType) {
            case CONSUMABLE:
                productType = "cons";
                break;
            case ENTITLED:
                productType = "noncons";
                break;
            case SUBSCRIPTION:
                productType = "subs";
                break;
            default:
                productType = "Unknown";
                break;
        }
        return productType;
    }

    private static void removeReceiptUserInfo(final String receiptId)
    {
        // apply() writes asynchronously; the removal is visible at once to readers of the same
        // preferences.
        final SharedPreferences prefs = MRGSSharedPreferences.newInstance(RECEIPT_PREFERENCES);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.remove(receiptId);
        editor.apply();
    }

    /**
     * Notifies that billing request was fail
     *
     * @param error Billing error response
     */
    private void requestFail(final MRGSError error, MRGSBillingProduct productInfo)
    {
        // With a null product the result has an empty product id and an empty payload.
        MRGSLog.function(true);
        MRGSPayLog.log("requestFail", "Answer from server " + error.getErrorText(), productInfo);

        String productId = productInfo != null ? productInfo.getSku() : "";
        MRGSBillingEntities.MRGSBankTransaction transaction = BillingUtils.toTransaction(productInfo);
        callPurchaseFailedDelegate(new BankPurchaseResult(productId, productInfo, transaction, error,
                payloads.getPayload(productInfo != null ? productInfo.getSku() : null).orElse("")));
    }

    /**
     * Fetches from Amazon when the cache is empty or older than five minutes; otherwise answers
     * from the cache only if every requested SKU is in it.
     */
    private void requestProductsInfoInternal(final Set<String> productsId)
    {
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).loadProducts();
        if (products.isEmpty() || (System.currentTimeMillis() > (mLastRequestTime + CACHE_EXPIRED_TIME))) {
            PurchasingService.getProductData(productsId);
        } else {
            // Just use skus that just buffered
            boolean isAllProductsCached = true;
            // Example: the last load was three minutes ago, {a, b} is requested and the cache
            // holds a, b and c, so the cache is used; a request for {a, d} goes to Amazon.
            for (String sku : productsId) {
                if (!products.containsKey(sku)) {
                    isAllProductsCached = false;
                    break;
                }
            }

            if (isAllProductsCached) {
                // Answers with the whole cache, not only the requested SKUs, and with no
                // unavailable SKUs.
                callLoadProductsFinishedDelegate(BankProductsResponse.newInstance(new ArrayList<>(products.values()), Collections.emptyList()));
            } else {
                PurchasingService.getProductData(productsId);
            }
        }
    }

    private static void saveReceiptUserInfo(Receipt receipt)
    {
        final SharedPreferences preferences = MRGSSharedPreferences.newInstance(RECEIPT_PREFERENCES);
        final SharedPreferences.Editor editor = preferences.edit();
        // Records whoever is the current user at the time of the purchase response.
        final String userId = MRGSUsers.getInstance().getCurrentUserId();
        editor.putString(receipt.getReceiptId(), userId);
        editor.apply();
    }

    private void sendRequestToServer(BillingProduct productInfo, Receipt receipt, UserData userData, String userId, String developerPayload)
    {
        // Receipts already being verified are ignored, so a restore and a purchase for the same
        // receipt produce one server request.
        if (!productsOnVerification.contains(receipt.getReceiptId())) {
            MRGSPayLog.log(PAYLOG_TAG, "verify purchase on server");

            final MRGSMap product = new MRGSMap();
            product.put("localizedDescription", productInfo.description);
            product.put("localizedTitle", productInfo.title);
            product.put("price", productInfo.price);
            product.put("productIdentifier", productInfo.sku);

            final MRGSMap params2Send = new MRGSMap();
            final MRGSMap getParams = new MRGSMap();
            // The GET part carries the action and the SKU; requestSuccess and requestFail later
            // read the receipt id back from POST.transactionId.
            getParams.put("action", "BankCheckReceipt");
            getParams.put("sq", productInfo.sku);
            params2Send.put("GET", getParams);

            final MRGSMap postParams = new MRGSMap();
            // The SKU goes under transactionIdentifier and the receipt id under transactionId.
            postParams.put("transactionIdentifier", productInfo.sku);
            postParams.put("transactionId", receipt.getReceiptId());
            postParams.put("transactionUser", userData.getUserId());
            postParams.put("product", product);
            postParams.put("platform", "Android");
            postParams.put("billing", getBillingName());
            postParams.put("userId", userId);
            postParams.put("sandbox", PurchasingService.IS_SANDBOX_MODE);
            postParams.put("developerPayload", developerPayload);
            params2Send.put("POST", postParams);

            final MRGSMap serviceParams = new MRGSMap();
            serviceParams.put("SEND_NOW", true);
            serviceParams.put("SECURE", true);
            params2Send.put("SENDING_PARAMS", serviceParams);

            MRGSLog.vp("billing params2Send = " + params2Send);
            // Marked before sending, so the sandbox path below, which calls requestSuccess at
            // once, finds the mark and clears it.
            productsOnVerification.add(receipt.getReceiptId());

            if (PurchasingService.IS_SANDBOX_MODE) {
                // Sandbox purchases are not sent for server verification
                requestSuccess("[SANDBOX_MODE] Everything is OK", productInfo.sku, params2Send);
            } else {
                // Queued for sending; the answer comes back later through requestSuccess or
                // requestFail.
                MRGSTransferManager.addToSendingBuffer(params2Send);
            }
        }
    }

    @Override
    public void autoRestoreTransactions(boolean enable)
    {
        MRGSLog.d(TAG + " autoRestoreTransactions is " + (enable ? "enabled" : "disabled"));
        // Only read after a successful product load, in callLoadProductsFinishedDelegate.
        autoRestoreTransactions = enable;
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request)
    {
        if (request == null) {
            // A null request is reported as a failure with no product instead of throwing.
            requestFail(MRGSBillingError.MRGSBillingError(3, "MRGSBankPurchaseRequest can not be null"), null);
        } else {
            buyItemInternal(request);
        }
    }

    @Override
    public void buyItem(String productId)
    {
        MRGSLog.function();
        // An empty payload is stored as an empty string rather than null.
        buyItem(productId, "");
    }

    @Override
    public void buyItem(String productId, String developerPayload)
    {
        MRGSLog.function();
        if (productId == null) {
            // A null SKU is reported as an invalid product identifier.
            requestFail(MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, "Sku can not be null"), null);
        } else {
            buyItemInternal(new MRGSBillingEntities.MRGSBankPurchaseRequest(productId, developerPayload));
        }
    }

    @Override
    public String getBillingName()
    {
        return "amazon";
    }

    @Override
    public MRGSBillingProduct getProductInfo(String sku)
    {
        // Returns null for a null, empty or uncached SKU.
        return sku != null && sku.length() != 0 && products.containsKey(sku) ? products.get(sku) : null;
    }

    @Override
    public void isBillingAvailable(final Context context, final MRGSBillingAvailableCallback callback)
    {
        if (callback != null) {
            callback.onAvailable(isBillingAvailable(context));
        }
    }

    @Override
    public boolean isBillingAvailable(Context context)
    {
        boolean result = false;
        try {
            // Availability means only that the Amazon IAP classes are on the classpath; the
            // context is not used.
            Class.forName("com.amazon.device.iap.PurchasingService");
            result = true;
        } catch (ClassNotFoundException ignored) {}

        return result;
    }

    @Override
    public void onProductDataResponse(ProductDataResponse productDataResponse)
    {
        // RequestId.equals returns false against a null restoreRequestId, so with no restore
        // pending every response is treated as a product load.
        if (productDataResponse.getRequestId().equals(restoreRequestId)) {
            onRestoreResponse(productDataResponse);
        } else {
            onResponseForProductsInfo(productDataResponse);
        }
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse purchaseResponse)
    {
        if (purchaseResponse.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL) {
            purchaseComplete(purchaseResponse);
        } else {
            purchaseFailed(purchaseResponse);
        }

        // Removed only after handling, because purchaseFailed still reads this entry.
        purchaseRequests.remove(purchaseResponse.getRequestId());
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse)
    {
        if (purchaseUpdatesResponse.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
            // Each receipt is queued under its receipt id, so a receipt that appears twice is
            // queued once.
            for (Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
                final RestoreInfo restoreInfo = new RestoreInfo(receipt, purchaseUpdatesResponse.getUserData());
                purchasesToBeRestored.put(receipt.getReceiptId(), restoreInfo);
            }
        } else {
            MRGSLog.d("restoreTransaction failed: status" + purchaseUpdatesResponse.getRequestStatus().ordinal());
        }

        // With no receipts, including after a failed status, restore completes at once; otherwise
        // a product lookup for their SKUs is issued and tagged as a restore.
        if (purchasesToBeRestored.isEmpty()) {
            MRGSLog.d("restoreTransaction list is empty");
            restoreRequestId = null;
            restoreTransactionRunning = false;
            callTransactionRestoreComplete();
        } else {
            final Set<String> productsId = new HashSet<>();
            for (RestoreInfo restoreInfo : purchasesToBeRestored.values()) {
                productsId.add(restoreInfo.sku);
            }

            restoreRequestId = PurchasingService.getProductData(productsId);
        }
    }

    @Override
    public void onUserDataResponse(UserDataResponse userDataResponse)
    {
        // User data arrives with purchase and update responses instead, so this callback only logs
        // a warning.
        Log.w(PAYLOG_TAG, "PurchasingListener.onUserDataResponse not implemented");
    }

    @Override
    public void openSubscriptionManager(Activity activity)
    {
        // Opens Amazon's subscription management page.
        final Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        // Opens the store's subscription management page in whatever app handles the link.
        viewIntent.setData(Uri.parse(MANAGE_SUBSCRIPTION_URL));
        activity.startActivity(viewIntent);
    }

    @Override
    public void redeemPromoCode(String code)
    {
        // Amazon not support it
    }

    @Override
    public void requestFail(int errorCode, String message, String sku, MRGSMap params2Send)
    {
        MRGSPayLog.log(PAYLOG_TAG, "request fail for item: " + sku);
        // The receipt id is read back from the POST parameters built in sendRequestToServer, and
        // may be null if the parameters are missing.
        final Object transactionId = params2Send != null ? params2Send.getFromPath("POST", "transactionId") : null;
        final String receiptId = transactionId != null ? transactionId.toString() : null;
        // A server answer ("[SrvAns]") with a receipt forgets that receipt's user and verification
        // mark; any other failure clears every verification mark so all receipts can be sent
        // again.
        if (message.startsWith("[SrvAns]") && receiptId != null) {
            removeReceiptUserInfo(receiptId);
            productsOnVerification.remove(receiptId);
        } else {
            productsOnVerification.clear();
        }
        if (receiptId != null) {
            // Removing the receipt from the restore queue lets callPurchaseFailedDelegate report
            // restore completion when this was the last receipt.
            purchasesToBeRestored.remove(receiptId);
        }

        MRGSPayLog.instance().sendToServer(message);
        final BillingProduct productInfo = (BillingProduct) getProductInfo(sku);
        if (productInfo != null) {
            // Puts the receipt id into the cached product so the failure result can carry it.
            productInfo.transactionId = receiptId;
        }
        requestFail(MRGSBillingError.MRGSBillingError(errorCode, message), productInfo);
    }

    @Override
    public void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest request)
    {
        MRGSLog.function();
        // An empty or null request is reported as a failed product load without contacting Amazon.
        if (request == null || request.isEmpty()) {
            final MRGSError error = MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, "productsRequest with empty products");
            callLoadProductsFinishedFailedDelegate(BankProductsResponse.newInstance(error));
            return;
        }

        final Set<String> skus = new HashSet<>();
        // Only the first element of each pair, the SKU, is used, and duplicate SKUs collapse into
        // one.
        for (MRGSPair<String, String> pair : request.getItems()) {
            skus.add(pair.first);
        }
        requestProductsInfoInternal(skus);
    }

    @Override
    public void requestSuccess(String result, String paramItem, MRGSMap params2Send)
    {
        MRGSPayLog.log(PAYLOG_TAG, "request success for item: " + paramItem);
        MRGSPayLog.instance().clear();
        // Unlike requestFail, this reads the parameters without a null check, so params2Send must
        // not be null.
        final Object value = params2Send.getFromPath("POST", "transactionId");
        final String receiptId = value != null ? value.toString() : null;
        if (receiptId != null) {
            // Marks the order fulfilled with Amazon only after the server or sandbox path accepts
            // it, then clears every record kept for the receipt.
            PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED);
            removeReceiptUserInfo(receiptId);
            productsOnVerification.remove(receiptId);
            purchasesToBeRestored.remove(receiptId);
            final BillingProduct billingProduct = (BillingProduct) getProductInfo(paramItem);
            // Only non-consumables are recorded, so a repeated consumable receipt is still sent to
            // the server.
            if (billingProduct != null && !billingProduct.getType().equals("cons")) {
                final String userId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
                transactions.saveTransaction(receiptId, userId);
            }

            // Removing the result while reading it means a second success for the same receipt
            // finds nothing and reports no purchase twice.
            final Optional<MRGSBillingEntities.MRGSBankPurchaseResult> purchaseResult = Optional.ofNullable(purchaseResults.remove(receiptId));
            callPurchaseSuccessfulDelegate(purchaseResult);
            // With no stored result no delegate call runs, so restore completion is checked here
            // instead.
            if (!purchaseResult.isPresent()) {
                callTransactionRestoreCompleteIfNeed();
            }
        } else {
            // Without a receipt id the answer cannot be matched, so all verification marks are
            // cleared and a failure is reported.
            productsOnVerification.clear();
            final MRGSError error = MRGSBillingError.MRGSBillingError(3, "Unknown receiptId");
            requestFail(error, getProductInfo(paramItem));
        }
    }

    @Override
    public void restoreTransaction()
    {
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).restoreTransactions();
        // Restore is ignored, with only a log message, until products are loaded, or while another
        // restore is still running.
        if (products.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty");
        } else if (restoreTransactionRunning) {
            MRGSLog.d("restoreTransaction is already running");
        } else {
            restoreTransactionRunning = true;
            // The queue is cleared before the request so receipts from an earlier restore cannot
            // mix in; true asks Amazon for the full purchase history.
            purchasesToBeRestored.clear();
            PurchasingService.getPurchaseUpdates(true);
        }
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate)
    {
        MRGSLog.function();
        // A null delegate is stored as empty, which silences every callback.
        this.delegate = Optional.ofNullable(delegate);
    }

    /*
        Receipt waiting to be restored, with the user it belongs to
     */
    private static class RestoreInfo
    {
        /**
         * Copied from the receipt so onRestoreResponse can match the receipt against the returned
         * product data by SKU.
         */
        final String sku;
        final Receipt receipt;
        final UserData userData;

        RestoreInfo(Receipt receipt, UserData userData)
        {
            this.sku = receipt.getSku();
            this.receipt = receipt;
            // The Amazon user from the purchase updates response; its id is sent to the server as
            // transactionUser.
            this.userData = userData;
        }
    }
}
