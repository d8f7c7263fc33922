/*
 * Sells products through the Facebook cloud gaming InAppPurchaseLibrary and reports every outcome
 * to an optional delegate on the UI thread. Loaded products sit in a sku-keyed map, and every
 * lookup goes through that map. A purchase first passes local checks in buyItemInternal, then goes
 * through onPurchasesUpdated to purchaseComplete. purchaseComplete either reports at once for an
 * already recorded transaction, or parks the result per sku and queues a receipt. The validation
 * outcome comes back through the overridden requestSuccess or requestFail. Success starts a
 * consume step that takes out the parked result and reports it. A restore queues the owned
 * purchases, and each success or failure report drains one entry until the completion callback
 * fires.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.FacebookRequestError;
import com.facebook.GraphResponse;
import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsResponse;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult;
import games.my.mrgs.billing.internal.BillingDiagnostic;
import games.my.mrgs.billing.internal.Collector;
import games.my.mrgs.billing.internal.MRGSPayLog;
import games.my.mrgs.billing.internal.PayloadStorage;
import games.my.mrgs.billing.internal.facebook.OwnedPurchasesCollector;
import games.my.mrgs.billing.internal.facebook.Product;
import games.my.mrgs.billing.internal.facebook.ProductCollector;
import games.my.mrgs.billing.internal.facebook.Purchase;
import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its fields are touched from SDK callbacks, background runnables and UI-thread runnables, which
 * is why most of them are concurrent collections, synchronized lists or volatile flags.
 */
final class FacebookCloudBilling extends MRGSBilling implements OnPurchaseValidationListener {

    private static final String TAG = "FacebookCloudBilling";

    /**
     * Compared with the Facebook error code of a purchase response. A match sends the result to
     * the cancel delegate and logs a cancel metric instead of a failure.
     */
    private static final int CODE_USER_CANCEL = 2581004;

    /**
     * Passed to every InAppPurchaseLibrary call and to the product and purchase collectors;
     * newInstance supplies the application context.
     */
    private final Context context;

    /**
     * Empty until setDelegate gets a non-null value. Every call* helper checks presence, so
     * results produced while it is empty are not delivered anywhere.
     */
    private Optional<MRGSBillingDelegate> delegate = Optional.empty();

    /**
     * Filled by requestProductsInfo and addProductInfo. A purchase or restore of a sku missing
     * here fails, and restoreTransaction does nothing while the map is empty.
     */
    private final Map<String, Product> products = new ConcurrentHashMap<>();
    
    /**
     * Holds one entry per owned purchase of a running restore.
     * callTransactionRestoreCompleteIfNeed removes one entry per reported outcome and ends the
     * restore when the queue is empty.
     */
    final ConcurrentLinkedQueue<Purchase> purchasesToBeRestored = new ConcurrentLinkedQueue<>();

    /**
     * Overwritten by each buyItemInternal call. It is read only when the public requestFail gets a
     * null sku, so it resolves to the most recent request.
     */
    private Optional<MRGSBankPurchaseRequest> currentPurchaseRequest = Optional.empty();
    /**
     * One pending result per sku; the consume step takes out and reports the one of its sku.
     */
    private final Map<String, MRGSBankPurchaseResult> purchaseResults = new ConcurrentHashMap<>();

    /**
     * When true, each successful product load starts restoreTransaction right after the delegate
     * hears about the products.
     */
    private boolean autoRestoreTransactions;

    /**
     * Records transaction id and user pairs for non-consumables once they are consumed.
     * purchaseComplete and restoreItem check it so that an already recorded transaction is
     * reported without a new receipt.
     */
    private final MRGSBillingTransactions transactions = new MRGSBillingTransactions();

    /**
     * Set from the start of restoreTransaction until the queue drains. It blocks a second restore,
     * and while it is set, success and failure reports drain the queue.
     */
    volatile boolean isRestoreTransactionRunning;

    /**
     * Callbacks waiting for the one outstanding onReady query. All of them get the same answer,
     * and the list is emptied when the answer arrives.
     */
    private final List<MRGSBillingAvailableCallback> checkBillingCallbacks = new ArrayList<>();
    private volatile boolean isBillingAvailableRunning = false;

    /**
     * Skus whose receipt is already queued. sendRequestToServer skips a sku listed here.
     * requestSuccess and requestFail remove the sku, or clear the whole list when the sku is
     * unknown.
     */
    private final List<String> productsOnVerification =
            Collections.synchronizedList(new ArrayList<String>());

    /**
     * Developer payload per sku, stored before a purchase starts. It is read back into failure and
     * cancel results, with "" when none is stored.
     */
    private final PayloadStorage payloads = new PayloadStorage();

    FacebookCloudBilling(@NonNull final Context context) {
        this.context = context;
    }

    @NonNull
    public static FacebookCloudBilling newInstance() {
        // Binds to the application context from MRGService rather than to an activity.
        return new FacebookCloudBilling(MRGService.getAppContext());
    }

    @Override
    public void setDelegate(@Nullable final MRGSBillingDelegate delegate) {
        MRGSLog.function();
        // Passing null clears the delegate, so later results are dropped.
        this.delegate = Optional.ofNullable(delegate);
    }

    @Override
    public void isBillingAvailable(@NonNull Context context,
                                   @Nullable final MRGSBillingAvailableCallback callback) {
        MRGSLog.function();
        // A null callback makes the call a no-op, with no query started.
        if (callback != null) {
            synchronized (checkBillingCallbacks) {
                checkBillingCallbacks.add(callback);
            }
            // Only the caller that finds the flag clear starts onReady. Later callers only add
            // themselves to the list and are answered by that same response.
            if (!isBillingAvailableRunning) {
                isBillingAvailableRunning = true;
                InAppPurchaseLibrary.onReady(context, null, response -> {
                    boolean isAvailable = false;
                    MRGSLog.d(TAG + " isBillingAvailable response: " + response);
                    List<MRGSBillingAvailableCallback> callbacks;
                    // The snapshot, clear and flag reset happen under one lock. A callback added
                    // after this point starts a fresh query, and the callbacks themselves run
                    // outside the lock.
                    synchronized (checkBillingCallbacks) {
                        callbacks = new ArrayList<>(checkBillingCallbacks);
                        checkBillingCallbacks.clear();
                        isBillingAvailableRunning = false;
                    }
                    // Any error in the response answers false to every waiting callback.
                    if (response.getError() != null) {
                        for (MRGSBillingAvailableCallback eachCallback : callbacks) {
                            eachCallback.onAvailable(false);
                        }
                    } else {
                        JSONObject jsonObject = response.getJSONObject();
                        // Available only when the response carries a JSON object with no keys. For
                        // example, {} yields true, while a null object or one with any key yields
                        // false.
                        if (jsonObject != null && jsonObject.length() == 0) {
                            isAvailable = true;
                        }
                        for (MRGSBillingAvailableCallback eachCallback : callbacks) {
                            eachCallback.onAvailable(isAvailable);
                        }
                    }
                });
            }
        }
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        boolean isAvailable = false;
        try {
            // Checks only that the Facebook class is on the classpath. The service itself is never
            // contacted, unlike the callback variant.
            Class.forName("com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary");
            isAvailable = true;
        } catch (ClassNotFoundException e) {
        }
        return isAvailable;
    }

    @Override
    public void autoRestoreTransactions(boolean restore) {
        MRGSLog.d(TAG + " autoRestoreTransactions is " + (restore ? "enabled" : "disabled"));
        // Only sets the flag. It takes effect on the next successful product load, in
        // callLoadProductsFinishedDelegate.
        autoRestoreTransactions = restore;
    }


    @NonNull
    @Override
    public String getBillingName() {
        // Also written into every receipt as its billing field and used in the
        // unsupported-operation log.
        return "facebook-cloud";
    }

    @Override
    public void requestProductsInfo(@NonNull final MRGSBankProductsRequest productsRequest) {
        MRGSLog.function();
        // Counted before any check, so empty requests are counted as well.
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).loadProducts();
        // An empty request fails at once with InvalidProductIdentifier and never triggers the
        // availability query.
        if (!productsRequest.isEmpty()) {
            isBillingAvailable(context, new MRGSBillingAvailableCallback() {
                @Override
                public void onAvailable(boolean isAvailable) {
                    if (!isAvailable) {
                        callLoadProductsFinishedFailedDelegate(BankProductsResponse.newInstance(
                                MRGSBillingError.MRGSBillingError(
                                        1,
                                        "requestProductsInfoWithRequest failed, case service unavailable")));
                    } else {
                        new ProductCollector(context, productsRequest)
                                .collect(new OnCollectProductsListener() {
                                    @Override
                                    public void onCollect(@NonNull Map<String, Product> requestedProducts) {
                                        MRGSLog.function();
                                        // Merges into the shared map: products of other skus
                                        // loaded earlier stay, and a product with the same sku is
                                        // replaced.
                                        products.putAll(requestedProducts);
                                        ArrayList<MRGSBillingProduct> productsList =
                                                new ArrayList<>(requestedProducts.values());
                                        MRGSBillingEntities.MRGSBankProductsResponse response = BankProductsResponse.newInstance(productsList);
                                        callLoadProductsFinishedDelegate(response);
                                    }

                                    @Override
                                    public void onError(final int code, final String message) {
                                        MRGSLog.function();
                                        MRGSLog.d(TAG + " queryProductDetailsAsync failed: " + new MRGSError(code, message));
                                        callLoadProductsFinishedFailedDelegate(BankProductsResponse.newInstance(
                                                MRGSBillingError.MRGSBillingError(code, message)));
                                    }
                                });
                    }
                }
            });
        } else {
            callLoadProductsFinishedFailedDelegate(BankProductsResponse.newInstance(
                    MRGSBillingError.MRGSBillingError(
                            MRGSBillingError.InvalidProductIdentifier,
                            "productsRequest with empty products")));
        }
    }

    @Nullable
    @Override
    public MRGSBillingProduct getProductInfo(@NonNull final String sku) {
        // Returns null for a null or unknown sku, turning the Optional lookup into the nullable
        // public form.
        return getProductInfoInternal(sku).orElse(null);
    }

    private void buyItemInternal(@NonNull final MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).buyProduct();
        // Stored before any check, so a later public requestFail without a sku resolves to this
        // request even if validation fails here.
        currentPurchaseRequest = Optional.of(request);
        // The activity is used only for the null check below; the purchase call itself receives
        // the stored context.
        Activity activity = MRGService.getInstance().getCurrentActivity();
        final Optional<Product> productInfoOptional = getProductInfoInternal(request.getProductId());
        // The checks run in order: known sku, current activity, known user, payload size. The
        // first one that fails reports through requestFail and stops the purchase.
        if (!productInfoOptional.isPresent()) {
            requestFail(MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier,
                            "Invalid SKU: " + request.getProductId()),
                    new BillingProduct(request.getProductId()));
        } else {
            final Product product = productInfoOptional.get();

            if (activity == null) {
                requestFail(MRGSBillingError.MRGSBillingError(1,
                                "[MRGS] BuyItem: activity is null"), product);
            } else if (!MRGSUsers.getInstance().getCurrentUserIdOptional().isPresent()) {
                requestFail(MRGSBillingError.MRGSBillingError(MRGSBillingError.PurchasesAreUnavailableForUser,
                                "[MRGS] BuyItem: current user is unknown! Payment is not available!"), product);
            } else {
                final String developerPayload = request.getDeveloperPayload().orElse(null);

                // The size counts bytes in the platform default charset, not characters. For
                // example, 255 ASCII characters pass, but 128 two-byte characters (256 bytes)
                // fail.
                if (developerPayload != null && developerPayload.getBytes().length > 255) {
                    requestFail(MRGSBillingError.MRGSBillingError(1,
                                    "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)"), product);
                } else {
                    // Stored per sku before the asynchronous steps so that failure and cancel
                    // results for this sku can carry it. A second purchase of the same sku
                    // overwrites it.
                    payloads.putPayload(request.getProductId(), developerPayload);
                    isBillingAvailable(context, new MRGSBillingAvailableCallback() {
                        @Override
                        public void onAvailable(boolean isAvailable) {
                            if (!isAvailable) {
                                isRestoreTransactionRunning = false;
                                requestFail(MRGSBillingError.MRGSBillingError(1,
                                        "buyItem failed, case service unavailable"), product);
                            } else {
                                // The purchasing metric is logged only after the service has
                                // confirmed it is available.
                                BillingMetrics.logPurchasingEvent();
                                JSONObject params = new JSONObject();
                                try {
                                    params.put("productID", product.getSku());
                                    // The developerPayload key is added only when the request
                                    // reports having a payload; productID is always present.
                                    if (request.hasDeveloperPayload())
                                        params.put("developerPayload", request.getDeveloperPayload().get());
                                } catch (JSONException e) {
                                    requestFail(MRGSBillingError.MRGSBillingError(1,
                                            "buyItem failed, can't create request: " + e), product);
                                    return;
                                }
                                // The response handler passes the product captured here into
                                // onPurchasesUpdated, which does all result handling.
                                InAppPurchaseLibrary.purchase(context, params, response -> {
                                    MRGSLog.d(TAG + " InAppPurchaseLibrary.purchase, onCompleted");
                                    onPurchasesUpdated(product, response);
                                });
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public void buyItem(@NonNull final MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        if (request == null)
            requestFail(MRGSBillingError.MRGSBillingError(3,
                            "MRGSBankPurchaseRequest can not be null"), null);
        else
            buyItemInternal(request);
    }

    @Override
    public void buyItem(@NonNull String sku) {
        MRGSLog.function();
        // Forwards with an empty payload string.
        buyItem(sku, "");
    }

    @Override
    public void buyItem(@NonNull final String productId, String developerPayload) {
        MRGSLog.function();
        if (productId == null) {
            // A null id fails with InvalidProductIdentifier before any request is built.
            requestFail(MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier,
                            "Sku can not be null"), null);
        } else {
            MRGSBankPurchaseRequest purchaseRequest = new MRGSBankPurchaseRequest(productId, developerPayload);
            buyItemInternal(purchaseRequest);
        }
    }

    @Override
    public void requestFail(final int code, final String message, @Nullable final String sku,
                            final MRGSMap responseMap) {
        // The product id comes from the sku argument if given, otherwise from the last purchase
        // request, otherwise it is null. For example, a null sku after a request for "gold"
        // resolves to "gold".
        final String productId;
        if (sku == null) {
            productId = currentPurchaseRequest.isPresent()
                    ? currentPurchaseRequest.get().getProductId()
                    : null;
        } else {
            productId = sku;
        }
        Optional<Product> productInfoOptional = getProductInfoInternal(productId);
        // A known product removes just its sku from verification. An unknown one clears the whole
        // list, so any sku can be sent again.
        if (productInfoOptional.isPresent()) {
            productsOnVerification.remove(productId);
        } else {
            productsOnVerification.clear();
        }
        requestFail(MRGSBillingError.MRGSBillingError(code, message),
                productInfoOptional.isPresent() ? productInfoOptional.get() : null);
    }

    @Override
    public void requestSuccess(final String answerToServerOrNull, String sku, MRGSMap params) {
        // Validation succeeded for this sku. The delegate is not told yet; the success report
        // waits for the consume step.
        MRGSLog.function(true);
        MRGSLog.d(TAG + " requestSuccess answer: " + answerToServerOrNull);
        Optional<Product> productInfoOptional = getProductInfoInternal(sku);
        // An unknown sku fails with code 3 and clears the whole verification list, the same way
        // the unknown case in requestFail does.
        if (!productInfoOptional.isPresent()) {
            final MRGSError error = MRGSBillingError.MRGSBillingError(
                    3,
                    "Unknown sku: " + sku);
            productsOnVerification.clear();
            requestFail(error, new BillingProduct(sku));
        } else {
            productsOnVerification.remove(sku);
            requestSuccess(productInfoOptional.get());
        }
    }

    @Override
    public void restoreTransaction() {
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).restoreTransactions();
        // With no products loaded the method returns without any delegate call, not even the
        // restore-completed one.
        if (products.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty");
            return;
        }
        if (isRestoreTransactionRunning) {
            MRGSLog.d("restoreTransaction is already running");
            return;
        }
        // Set before the asynchronous availability check, so a second call made meanwhile returns
        // at the guard above.
        isRestoreTransactionRunning = true;
        isBillingAvailable(context, new MRGSBillingAvailableCallback() {
            @Override
            public void onAvailable(boolean isAvailable) {
                if (!isAvailable) {
                    isRestoreTransactionRunning = false;
                    MRGSLog.d("restoreTransaction failed, case service unavailable");
                } else {
                    // The queue is emptied before collecting, so only purchases found by this
                    // restore are counted.
                    purchasesToBeRestored.clear();
                    // The collector receives a read-only view of the live product map.
                    new OwnedPurchasesCollector(context, Collections.unmodifiableMap(products))
                            .collect(new OnRestorePurchasesListener());
                }
            }
        });
    }

    @Override
    public void redeemPromoCode(@NotNull String productId) {
    }

    @Override
    public void openSubscriptionManager(@NotNull Activity activity) {
        // Only logs; the activity is not used.
        MRGSLog.d("Not supported yet for " + getBillingName() + " billing");
    }

    /**
     * Package-private entry into the same completion path that a purchase response takes.
     */
    void proceedPurchase(@NonNull Purchase purchase) {
        MRGSLog.function();

        purchaseComplete(purchase);
    }

    final void addProductInfo(@NonNull Product product) {
        MRGSLog.function();
        MRGSLog.d("add item sku: " + product.getSku() + "; item: " + product);
        // Replaces any product already stored under the same sku.
        products.put(product.getSku(), product);
        MRGSLog.d("size: " + products.size());
    }

    public void onPurchasesUpdated(Product product, @Nullable GraphResponse response) {
        MRGSLog.function();

        // The branches are: null response fails with code 1; a cancel error goes to the cancel
        // delegate; any other error fails with the Facebook code; an empty body fails with code 0.
        // Otherwise the body is parsed into a Purchase and completed.
        if (response == null) {
            MRGSLog.d(TAG + " Purchase response is null");
            requestFail(MRGSBillingError.facebookError(
                    1,
                    "Purchase response is null"), product);
        } else {
            FacebookRequestError error = response.getError();
            if (error != null) {
                switch (error.getErrorCode()) {
                    case CODE_USER_CANCEL:
                        BillingMetrics.logCanceledEvent();
                        userCanceledPurchases(product, error);
                        break;

                    default:
                        MRGSLog.d(TAG + " InAppPurchaseLibrary.purchase, failed: " + error);
                        BillingMetrics.logFailedEvent();
                        requestFail(MRGSBillingError.facebookError(
                                error.getErrorCode(), error.getErrorMessage()), product);
                        break;
                }

            } else {
                JSONObject purchaseJson = response.getJSONObject();

                if (purchaseJson == null) {
                    MRGSLog.d(TAG + " InAppPurchaseLibrary.purchase, jPurchase is null");
                    requestFail(MRGSBillingError.facebookError(0, "purchase response is null"), product);
                } else {
                    // The purchased metric is logged before server validation and consumption
                    // happen.
                    BillingMetrics.logPurchasedEvent();
                    proceedPurchase(Purchase.from(purchaseJson));
                }
            }
        }
    }

    private void callPurchaseCanceledDelegate(@NonNull final MRGSBankPurchaseResult result) {
        // Unlike the failed and successful paths, a cancel does not drain the restore queue.
        MRGSThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegate.isPresent()) {
                    delegate.get().onReceiveCancelledPurchase(result);
                }
            }
        });
    }

    private void callPurchaseFailedDelegate(@NonNull final MRGSBankPurchaseResult result) {
        MRGSThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegate.isPresent()) {
                    delegate.get().onReceiveFailedPurchase(result);
                }

                // A failure counts as one reported outcome of a running restore.
                callTransactionRestoreCompleteIfNeed();
            }
        });
    }

    private void callPurchaseSuccessfulDelegate(@NonNull final Optional<MRGSBankPurchaseResult> resultOptional) {
        // An empty Optional posts nothing, so no delegate call and no restore queue drain happen.
        if (resultOptional.isPresent()) {
            final MRGSBankPurchaseResult result = resultOptional.get();
            MRGSThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (delegate.isPresent()) {
                        delegate.get().onReceiveSuccessfulPurchase(result);
                    }

                    // A success counts as one reported outcome of a running restore.
                    callTransactionRestoreCompleteIfNeed();
                }
            });
        }
    }

    final void callTransactionRestoreComplete() {
        // Posted to the UI thread, so it arrives after any delegate runnables posted earlier from
        // the same thread.
        MRGSThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegate.isPresent()) {
                    delegate.get().onTransactionsRestoreCompleted();
                }
            }
        });
    }

    private void callTransactionRestoreCompleteIfNeed() {
        // Each call removes one entry, whichever purchase the report belongs to. For example, with
        // three queued purchases the third report empties the queue, clears the flag and posts
        // completion. An already empty queue completes on the first call.
        if (isRestoreTransactionRunning) {
            purchasesToBeRestored.poll();
            if (purchasesToBeRestored.isEmpty()) {
                isRestoreTransactionRunning = false;
                callTransactionRestoreComplete();
            }
        }
    }

    final void callLoadProductsFinishedDelegate(@NonNull final MRGSBankProductsResponse response) {
        MRGSThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The delegate sees the products before an auto restore starts, and both happen
                // inside the same UI-thread runnable.
                if (delegate.isPresent()) {
                    delegate.get().onReceiveProductsResponse(response);
                }

                if (autoRestoreTransactions) {
                    restoreTransaction();
                }
            }
        });
    }

    /**
     * A failed load never starts the auto restore.
     */
    final void callLoadProductsFinishedFailedDelegate(@NonNull final MRGSBankProductsResponse response) {
        MRGSThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (delegate.isPresent()) {
                    delegate.get().onReceiveProductsError(response);
                }
            }
        });
    }

    private void requestFail(@NonNull final MRGSError mrgsError, @Nullable final MRGSBillingProduct product) {
        MRGSLog.function(true);
        // Each failure is logged locally and its error text is also passed to the pay log sender.
        MRGSPayLog.log("requestFail", "Answer from server " + mrgsError.getErrorText(), product);
        MRGSPayLog.instance().sendToServer(mrgsError.getErrorText());
        // A null product gives an empty product id and an empty payload in the result.
        String productId = (product != null) ? product.getSku() : "";
        MRGSBillingEntities.MRGSBankTransaction transaction = BillingUtils.toTransaction(product);
        callPurchaseFailedDelegate(
                new BankPurchaseResult(productId, product, transaction, mrgsError,
                        payloads.getPayload(product != null ? product.getSku() : null).orElse("")));
    }

    private void requestSuccess(@NonNull final Product product) {
        MRGSLog.function(true);
        // Consumption runs only after validation succeeded. The delegate hears of the success from
        // the consume step.
        consumeBoughtItemAsync(product);
    }

    private void userCanceledPurchases(@NonNull final Product product, @NonNull FacebookRequestError error) {
        MRGSLog.function();
        // The Facebook code is kept, but the text is always the fixed cancel message; the result
        // has no transaction.
        MRGSError mrgsError = MRGSBillingError.facebookError(error.getErrorCode(), "User canceled purchase");
        MRGSBankPurchaseResult result = new BankPurchaseResult(
                product.getSku(),
                product,
                mrgsError,
                payloads.getPayload(product.getSku()).orElse(""));
        callPurchaseCanceledDelegate(result);
    }

    private void sendRequestToServer(@NonNull final Product product,
                                     @NonNull final Purchase purchase,
                                     @Nullable String developerPayload) {
        // A sku already waiting for verification sends no second receipt. Both callers look the
        // product up by the purchase sku, so the sku checked here matches the one added below.
        if (!productsOnVerification.contains(product.getSku())) {
            MRGSRequest.BankCheckReceipt receipt = new MRGSRequest.BankCheckReceipt(false);

            final String priceStr = purchase.getPrice();
            // The price is set only when the purchase carries a non-empty price string, parsed as
            // a double together with the purchase currency.
            if (MRGSStringUtils.isNotEmpty(priceStr)) {
                receipt.setPrice(Double.parseDouble(priceStr), purchase.getCurrency());
            }

            receipt.setProductDescription(product.getDescription())
                    .setProductTitle(product.getTitle())
                    .setProductSku(product.getSku())
                    .setTransactionReceipt(purchase.getSignedRequest())
                    .setTransactionId(purchase.getPaymentId())
                    .setDeveloperPayload(developerPayload)
                    .setBilling(getBillingName());

            Optional<String> userId;
            // Consumables ("cons") take the user saved with the payload of that sku, then the
            // current user, then "". Other types take the current user or "".
            if (product.type.equals("cons")) {
                userId = payloads.retrieveUserFromPayload(purchase.getSku());
            } else {
                userId = MRGSUsers.getInstance().getCurrentUserIdOptional();
            }

            receipt.setUserId(userId.orElse(
                    product.type.equals("cons")
                            ? MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("")
                            : ""
            ));
            receipt.setProductType(product.getType());
            MRGSLog.vp("billing params2Send = " + receipt.build());
            // Marked before queuing, so a repeat call for the same sku is skipped until
            // requestSuccess or requestFail removes it.
            productsOnVerification.add(purchase.getSku());
            // The receipt is only put into the transfer manager buffer here; sending happens
            // elsewhere.
            MRGSTransferManager.addToSendingBuffer(receipt);
            MRGSLog.d("Product info was send");
        }
    }

    private void purchaseComplete(@NonNull final Purchase purchase) {
        MRGSLog.function();

        final String sku = purchase.getSku();
        final Optional<Product> productInfoOptional = getProductInfoInternal(sku);
        if (productInfoOptional.isPresent()) {
            final Product product = productInfoOptional.get();
            // These fields are stored on the shared product. The purchase token saved here is what
            // the consume call later sends.
            product.transactionId = purchase.getPaymentId();
            product.rawPurchaseInfo = purchase.getOriginalPurchase().toString();
            product.purchaseToken = purchase.getPurchaseToken();

            final String dataSignature = purchase.getSignedRequest();
            final String payload = purchase.getDeveloperPayload();

            logPurchase(dataSignature, payload);

            BankTransaction transaction = new BankTransaction();
            transaction.setTransactionId(purchase.getPaymentId());
            transaction.setRawPurchaseResult(purchase.getOriginalPurchase().toString());
            transaction.setSignature(dataSignature);

            final Optional<MRGSBankPurchaseResult> preparedPurchase = Optional.of(
                    new BankPurchaseResult(
                            product.getSku(),
                            product,
                            transaction,
                            payload));

            String transactionId = transaction.getTransactionIdentifier();
            String userId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");

            // A transaction already recorded for this user is reported at once, with no receipt
            // and no consumption.
            if (transactions.isTransactionSent(transactionId, userId)) {
                callPurchaseSuccessfulDelegate(preparedPurchase);
            } else {
                // Kept until consumption of this sku finishes.
                purchaseResults.put(sku, preparedPurchase.get());
                sendRequestToServer(product, purchase, payload);
            }
        } else {
            // The lookup just failed, so getProductInfo also returns null, and the failure carries
            // an empty product id.
            requestFail(
                    MRGSBillingError.MRGSBillingError(3,
                            "[MRGS] purchaseComplete failed, case product item is null"),
                    getProductInfo(sku));
        }
    }

    private void consumeBoughtItemAsync(@NonNull final Product product) {
        MRGSLog.function();
        // Fetches the current purchases on a background thread, then looks for the one matching
        // this product.
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                InAppPurchaseLibrary.getPurchases(context, null, response -> {
                    if (response == null) {
                        String errorMessage =
                                "InAppPurchaseLibrary.consumePurchase, failed: response is null";
                        MRGSError error = MRGSBillingError.facebookError(
                                1, errorMessage);
                        requestFail(error, product);
                    } else {
                        FacebookRequestError facebookRequestError = response.getError();
                        if (facebookRequestError != null) {
                            MRGSLog.d(TAG + " InAppPurchaseLibrary.consumePurchase, failed: " + facebookRequestError);
                            MRGSError error = MRGSBillingError.facebookError(
                                    facebookRequestError.getErrorCode(),
                                    facebookRequestError.getErrorMessage());
                            requestFail(error, product);
                        } else {
                            final JSONArray jPurchases = response.getJSONArray();
                            if (jPurchases != null) {
                                // only a purchase with the requested sku counts as found
                                Purchase purchase = null;
                                // The first entry whose sku matches is taken. An entry that fails
                                // to parse is logged and skipped, so the entries after it are
                                // still checked.
                                for (int i = 0; i < jPurchases.length(); i++) {
                                    try {
                                        Purchase candidate = Purchase.from(jPurchases.getJSONObject(i));
                                        if (product.getSku().equals(candidate.getSku())) {
                                            purchase = candidate;
                                            break;
                                        }
                                    } catch (Throwable throwable) {
                                        MRGSLog.d(TAG + " couldn't parse unconsumed purchase: " + throwable);
                                    }
                                }
                                if (purchase != null) {
                                    // An unconsumed match is consumed first. One already consumed
                                    // goes straight to recording and reporting.
                                    if (!purchase.isConsumed()) {
                                        consumeBoughtItemAsync(product, purchase);
                                    } else {
                                        // Only non-consumables are recorded, so only they skip
                                        // verification when they come up again in purchaseComplete
                                        // or restoreItem.
                                        if (!product.type.equals("cons")) {
                                            String transactionId = purchase.getPaymentId();
                                            String userId = MRGSUsers.getInstance()
                                                    .getCurrentUserIdOptional().orElse("");
                                            transactions.saveTransaction(transactionId, userId);
                                        }
                                        callPurchaseSuccessfulDelegate(Optional.ofNullable(purchaseResults.remove(product.getSku())));
                                    }
                                } else {
                                    // A purchase list without this sku fails the purchase, and so
                                    // does a missing list below.
                                    String errorMessage =
                                            "InAppPurchaseLibrary.getPurchases didn't contain expected purchase";
                                    MRGSError error = MRGSBillingError.facebookError(
                                            1, errorMessage);
                                    requestFail(error, product);
                                }
                            } else {
                                String errorMessage =
                                        "InAppPurchaseLibrary.getPurchases didn't have unconsumed purchases";
                                MRGSError error = MRGSBillingError.facebookError(
                                        1, errorMessage);
                                requestFail(error, product);
                            }
                        }
                    }
                });
            }
        });
    }

    private void consumeBoughtItemAsync(@NonNull final Product product, Purchase purchase) {
        MRGSLog.function();
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                // Sends the purchase token stored on the product by purchaseComplete or
                // restoreItem.
                JSONObject params = new JSONObject();
                try {
                    params.put("purchaseToken", product.purchaseToken);
                } catch (JSONException e) {
                    requestFail(MRGSBillingError.MRGSBillingError(1,
                                    "consume purchase failed, can't create request: " + e), product);
                    return;
                }
                InAppPurchaseLibrary.consumePurchase(context, params, response -> {
                    if (response == null) {
                        String errorMessage =
                                "InAppPurchaseLibrary.consumePurchase, failed: response is null";
                        MRGSError error = MRGSBillingError.facebookError(
                                1, errorMessage);
                        requestFail(error, product);
                    } else {
                        FacebookRequestError facebookRequestError = response.getError();
                        if (facebookRequestError != null) {
                            MRGSLog.d(TAG + " InAppPurchaseLibrary.consumePurchase, failed: " + facebookRequestError);
                            MRGSError error = MRGSBillingError.facebookError(
                                    facebookRequestError.getErrorCode(),
                                    facebookRequestError.getErrorMessage());
                            requestFail(error, product);
                        } else {
                            // The non-consumable transaction is recorded only after the consume
                            // call succeeds.
                            if (!product.type.equals("cons")) {
                                String transactionId = purchase.getPaymentId();
                                String userId = MRGSUsers.getInstance()
                                        .getCurrentUserIdOptional().orElse("");
                                transactions.saveTransaction(transactionId, userId);
                            }
                            // Reports the result prepared for this sku. If there is none, no
                            // delegate fires.
                            callPurchaseSuccessfulDelegate(Optional.ofNullable(purchaseResults.remove(product.getSku())));
                        }
                    }
                });
            }
        });
    }

    @NonNull
    private Optional<Product> getProductInfoInternal(@Nullable String sku) {
        MRGSLog.function();
        Product item = null;
        // Both branches log the outcome; a null sku or one missing from the map yields an empty
        // Optional.
        if (sku != null && products.containsKey(sku)) {
            item = products.get(sku);
            MRGSLog.d("getProductInfoInternal item is: " + item);
        } else {
            MRGSLog.d("getProductInfoInternal item is: " + item);
        }
        return Optional.ofNullable(item);
    }

    private void logPurchase(final String dataSignature, final String payload) {
        // Only logs the signature and payload at verbose level.
        MRGSLog.vp("dataSignature = " + dataSignature);
        MRGSLog.vp("payload = " + payload);
    }

    /**
     * Receives the purchases found by OwnedPurchasesCollector and drives each one through the same
     * verify and report path as a new purchase.
     */
    private class OnRestorePurchasesListener implements OnPurchasesRestoredListener {

        @Override
        public void onPurchasesRestored(@NonNull Map<String, Purchase> validatedPurchases) {
            MRGSLog.function();
            // With nothing to restore, the restore ends at once.
            if (validatedPurchases.isEmpty()) {
                callTransactionRestoreCompleteIfNeed();
            } else {
                // Every purchase is queued before any restoreItem runs. A report posted during the
                // loop then drains a queue that already holds the full count, and the restore
                // cannot finish early.
                purchasesToBeRestored.addAll(validatedPurchases.values());
                for (Purchase purchase : validatedPurchases.values()) {
                    if (purchase != null) {
                        restoreItem(purchase);
                    }
                }
            }
        }

        private void restoreItem(@NonNull final Purchase purchase) {
            MRGSLog.function();

            final String sku = purchase.getSku();
            final Optional<Product> productInfoOptional = getProductInfoInternal(sku);
            if (productInfoOptional.isPresent()) {
                final Product product = productInfoOptional.get();
                // The product is flagged as restored even when it is then skipped as a consumable.
                product.restored = true;

                // Consumables are not restored. Each one is reported as a failure, and that report
                // still drains one queue entry.
                if (product.type.equals("cons")) {
                    final String message = "[MRGS] restoreItem failed, case product item is consumable (skipped)";
                    MRGSLog.d(TAG + " " + message);
                    restoreItemFailed(MRGSBillingError.MRGSBillingError(1, message), sku);
                } else {
                    // Unlike purchaseComplete, this path does not set the product's transactionId,
                    // though the transaction result carries the payment id.
                    product.rawPurchaseInfo = purchase.getOriginalPurchase().toString();
                    product.purchaseToken = purchase.getPurchaseToken();

                    final String dataSignature = purchase.getSignedRequest();

                    final String payload = purchase.getDeveloperPayload();

                    logPurchase(dataSignature, payload);

                    BankTransaction transaction = new BankTransaction();
                    transaction.setTransactionId(purchase.getPaymentId());
                    transaction.setRawPurchaseResult(purchase.getOriginalPurchase().toString());
                    transaction.setSignature(dataSignature);

                    final Optional<MRGSBankPurchaseResult> preparedPurchase = Optional.of(
                            new BankPurchaseResult(
                                    product.getSku(),
                                    product,
                                    transaction,
                                    payload));

                    String transactionId = transaction.getTransactionIdentifier();
                    String userId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");

                    // This uses the same recorded-transaction check as purchaseComplete. The
                    // receipt for a restore carries no developer payload.
                    if (transactions.isTransactionSent(transactionId, userId)) {
                        callPurchaseSuccessfulDelegate(preparedPurchase);
                    } else {
                        purchaseResults.put(sku, preparedPurchase.get());
                        sendRequestToServer(product, purchase, null);
                    }
                }
            } else {
                MRGSLog.d(TAG + " [MRGS] restoreItem failed, case product item is null: sku = " + sku);
                restoreItemFailed(MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, "[MRGS] restoreItem failed, unknown product"), sku);
            }
        }

        private void restoreItemFailed(@NonNull final MRGSError bankPurchaseError,
                                       @Nullable final String sku) {
            MRGSLog.function();
            final Optional<Product> productInfoOptional = getProductInfoInternal(sku);
            // An unknown sku falls back to getProductInfo, which also returns null for it, so the
            // result carries no product.
            final MRGSBillingProduct product = productInfoOptional.isPresent()
                    ? productInfoOptional.get()
                    : getProductInfo(Objects.requireNonNull(sku));
            String productId = sku != null ? sku : "";
            callPurchaseFailedDelegate(
                    new BankPurchaseResult(productId, product, bankPurchaseError, payloads.getPayload(sku).orElse("")));
        }

        @Override
        public void onError(final int code, final String message) {
            MRGSLog.function();
            MRGSLog.d(TAG + " queryPurchases failed: " + new MRGSError(code, message));
            // A failed collection becomes one failed result with no id or product. The queue was
            // cleared before collecting, so this report finds it empty, ends the restore and posts
            // completion.
            callPurchaseFailedDelegate(new BankPurchaseResult(null, null,
                    MRGSBillingError.MRGSBillingError(code, message), ""));
        }
    }

    /**
     * Gets the loaded catalog keyed by sku, in catalog order.
     */
    interface OnCollectProductsListener extends Collector.ResultCallback<List<Product>> {
        void onCollect(@NonNull Map<String, Product> requestedProducts);

        void onError(int code, String message);

        @Override
        default void onSuccess(List<Product> result) {
            // The LinkedHashMap keeps collector order. A repeated sku keeps its first position but
            // the later product.
            Map<String, Product> map = new LinkedHashMap<>();
            for (Product product : result) {
                map.put(product.getSku(), product);
            }
            onCollect(map);
        }

        @Override
        default void onFailed(MRGSError error) {
            // Collector failures are unpacked into code and text for onError.
            onError(error.getErrorCode(), error.getErrorText());
        }
    }

    /**
     * Gets the owned purchases keyed by payment id (purchase token when it has none), so two
     * purchases of one sku stay apart.
     */
    interface OnPurchasesRestoredListener extends Collector.ResultCallback<List<Purchase>> {
        void onPurchasesRestored(@NonNull Map<String, Purchase> validatedPurchases);

        void onError(int code, String message);

        @Override
        default void onSuccess(List<Purchase> result) {
            Map<String, Purchase> map = new LinkedHashMap<>();
            for (Purchase purchase : result) {
                // The payment id is the key when it is non-empty, otherwise the purchase token.
                // For example, two purchases of one sku with payment ids p1 and p2 give two
                // entries, while two with the same key keep only the later one.
                map.put(MRGSStringUtils.isNotEmpty(purchase.getPaymentId())
                        ? purchase.getPaymentId() : purchase.getPurchaseToken(), purchase);
            }
            onPurchasesRestored(map);
        }

        @Override
        default void onFailed(MRGSError error) {
            // Collector failures are unpacked into code and text for onError, as in the product
            // listener.
            onError(error.getErrorCode(), error.getErrorText());
        }
    }
}
