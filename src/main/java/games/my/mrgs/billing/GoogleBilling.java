/*
 * Sells and verifies in-app products and subscriptions through the Play Billing client, from
 * loading product details to the final consume or acknowledge call. Most operations go through
 * executeServiceRequest, which runs them on the UI thread when the client is ready and otherwise
 * queues them and starts a connection; the queue is drained in onBillingSetupFinished. Purchase
 * results from onPurchasesUpdated, and from restoreTransaction, go through proceedPurchase. For a
 * completed purchase, the receipt is sent for server verification and the result is parked in
 * purchaseResults under its sku. When the server answers through requestSuccess, the purchase is
 * re-queried and consumed or acknowledged, and only then is the delegate told of success. State
 * shared across these steps is keyed by sku: the product cache, the payloads, the skus under
 * verification and the parked results.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingFlowParams.ProrationMode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.internal.BillingDiagnostic;
import games.my.mrgs.billing.internal.MRGSPayLog;
import games.my.mrgs.billing.internal.PayloadStorage;
import games.my.mrgs.billing.internal.google.GoogleTransaction;
import games.my.mrgs.billing.internal.google.TransactionStorage;
import games.my.mrgs.internal.MRGSMobTrackingDispatcher;
import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSCollections;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Registers itself as the billing client's purchase listener in the constructor, and as its
 * connection-state listener each time connectToService starts a connection.
 */
final class GoogleBilling extends MRGSBilling implements
        BillingStarter,
        PurchasesUpdatedListener, BillingClientStateListener,
        OnLifecycleListener,
        OnPurchaseValidationListener {

    /**
     * Format template whose single %s placeholder openSubscriptionManager fills with the calling
     * activity's package name.
     */
    public static final String PLAY_STORE_SUBSCRIPTION_URL = "https://play.google.com/store/account/subscriptions?package=%s";
    /**
     * Created once in the constructor and never replaced; connection state is tracked separately
     * in connected and connecting.
     */
    private final BillingClient billingClient;
    /**
     * Records order id and user pairs, written only on the acknowledge path; purchaseComplete
     * checks it to report a known purchase as successful without another server round trip.
     */
    private final TransactionStorage transactions;
    /**
     * Empty until setDelegate is called; every delegate callback checks isPresent, so events
     * raised before a delegate is set are dropped, not queued.
     */
    private Optional<MRGSBillingDelegate> delegate = Optional.empty();
    /**
     * When true, each successful product load ends with a call to restoreTransaction, after the
     * delegate has received the products.
     */
    private boolean autoRestoreTransactions;
    /**
     * Sku to product cache filled by addProductInfo after a details load; purchase, change and
     * verification paths look up here, and an unknown sku is reported as a failure.
     */
    private final Map<String, MRGSGoogleBillingProduct> products;
    /**
     * Work waiting for a connection, added by executeServiceRequest and drained all at once by
     * proceedRequestQueue.
     */
    private final ConcurrentLinkedQueue<Runnable> googleRequestQueue;
    private boolean connecting; // признак того, что в данный момент устанавливается соединение
    /**
     * True only after setup answered OK; cleared on disconnect and when a subscription change flow
     * reports SERVICE_DISCONNECTED. isBillingAvailable also requires billingClient.isReady().
     */
    private boolean connected;
    /**
     * Volatile because the restore loop sets it on a background thread while the delegate helpers
     * read and clear it on the UI thread; it also blocks a second restore from starting.
     */
    private volatile boolean restoreTransactionRunning;
    /**
     * Acts as a countdown for a restore run: each success, failure or pending callback polls one
     * element, and the restore completes when it becomes empty.
     */
    private final ConcurrentLinkedQueue<Purchase> purchasesToBeRestored;

    /**
     * Last purchase or change request that was started. Cancel and error callbacks that carry no
     * purchases, and server answers without a product id, use it to name the product.
     */
    private Optional<MRGSBillingEntities.MRGSBankPurchaseRequest> currentPurchaseRequest;
    /**
     * Results waiting for their consume or acknowledgement, one per sku, so several purchases can
     * wait at once.
     */
    private final Map<String, MRGSBillingEntities.MRGSBankPurchaseResult> purchaseResults;

    /**
     * Single worker thread used only to call startConnection, so the caller of connectToService
     * does not block on it.
     */
    private  final Executor executor;
    /**
     * Skus whose receipt has been queued for the server and not yet answered; sendRequestToServer
     * skips a sku already here, so a second purchase of the same sku is not sent until the first
     * answer arrives.
     */
    private final List<String> productsOnVerification;
    private static final String GOOGLE_ITEM = "GOOGLE_ITEM"; // Для сохранения в sending stack
    /**
     * Key in the libParams map of a server answer; its value is a map whose GOOGLE_ITEM entry lets
     * requestSuccess recover the sku when the product id is empty.
     */
    private static final String SENDING_PARAMS = "SENDING_PARAMS";
    /**
     * Developer payload per sku, stored before a flow is launched and read back when the purchase
     * completes, pends, is cancelled or fails, since Purchase objects only carry the sku.
     */
    private final PayloadStorage payloads;

    GoogleBilling() {
        super();
        MRGSLog.d("MRGSGoogleBilling init");

        transactions = new TransactionStorage();
        products = new ConcurrentHashMap<>();
        googleRequestQueue = new ConcurrentLinkedQueue<>();
        purchasesToBeRestored = new ConcurrentLinkedQueue<>();
        currentPurchaseRequest = Optional.empty();
        purchaseResults = new ConcurrentHashMap<>();
        executor = Executors.newSingleThreadExecutor();
        productsOnVerification = Collections.synchronizedList(new ArrayList<>());
        payloads = new PayloadStorage();

        // Needs the application context to be available before construction.
        // enablePendingPurchases is what lets PENDING purchases reach proceedPurchase and
        // purchasePending.
        billingClient = BillingClient.newBuilder(MRGService.getAppContext())
                .enablePendingPurchases().setListener(this).build();
    }


    /**
     * Called after the server accepted a non-consumable purchase. Only the product is known here,
     * so owned purchases are queried again to find the purchase token. The success callback is
     * sent only after the acknowledgement, which keeps the delegate from hearing of an unfinished
     * purchase.
     */
    private void acknowledgeBoughtItemAsync(final String purchaseInfo, final MRGSGoogleBillingProduct item) {
        MRGSLog.function();
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                // Only type "subs" is queried as a subscription; every other type, such as "cons"
                // or a plain in-app type, is queried as INAPP.
                final String productType = item.type.equals("subs") ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP;
                // queryPurchases is a blocking call, which is why this body runs through
                // invokeInBackground and not on the UI thread.
                Purchase.PurchasesResult queryPurchases = billingClient.queryPurchases(productType);
                if ((queryPurchases.getBillingResult().getResponseCode() != BillingResponseCode.OK)) {
                    final String debugMessage = queryPurchases.getBillingResult().getDebugMessage();
                    String message = MRGSStringUtils.isNotEmpty(debugMessage)
                            ? "queryPurchases with debugMessage: " + debugMessage
                            : "queryPurchases with responseCode: " + queryPurchases.getBillingResult().getResponseCode();
                    final MRGSError error = MRGSBillingError.GoogleBillingError(queryPurchases.getBillingResult().getResponseCode(), message);
                    requestFail(error, item);
                    return;
                }
                final List<Purchase> purchases = queryPurchases.getPurchasesList();
                // Picks the first owned purchase whose first sku equals item.sku; a null purchase
                // list counts as no match.
                final Optional<Purchase> currentPurchase = purchases != null
                        ? MRGSCollections.find(purchases, item.sku, new MRGSCollections.Predicate<Purchase, String>() {
                            @Override
                            public boolean match(Purchase purchase, String sku) {
                                return getSkuFromPurchase(purchase).equals(sku);
                }}) : Optional.<Purchase>empty();

                // No owned purchase for this sku: it returns with no delegate call, and the parked
                // result stays in purchaseResults.
                if (!currentPurchase.isPresent()) {
                    return;
                }

                final Purchase purchase = currentPurchase.get();
                // The record pairs the order id with the current user id, or an empty string when
                // none is set, matching the key purchaseComplete checks later.
                final GoogleTransaction newGoogleTransaction = new GoogleTransaction(purchase.getOrderId(), MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));
                // A purchase already acknowledged, for example one seen again during a restore,
                // needs no acknowledge call; it is recorded and reported right away.
                if (purchase.isAcknowledged()) {
                    transactions.write(newGoogleTransaction);
                    // remove takes the parked result so success is reported once per stored
                    // result; if nothing was parked for this sku, callPurchaseSuccessfulDelegate
                    // does nothing.
                    callPurchaseSuccessfulDelegate(Optional.ofNullable(purchaseResults.remove(item.sku)));
                } else {
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                            new AcknowledgePurchaseResponseListener() {
                                @Override
                                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                    if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                                        transactions.write(newGoogleTransaction);
                                        callPurchaseSuccessfulDelegate(Optional.ofNullable(purchaseResults.remove(item.sku)));
                                    } else {
                                        final String debugMessage = billingResult.getDebugMessage();
                                        String message = MRGSStringUtils.isNotEmpty(debugMessage)
                                                ? "onAcknowledgePurchaseResponse with debugMessage: " + debugMessage
                                                : "onAcknowledgePurchaseResponse with responseCode: " + billingResult.getResponseCode();
                                        final MRGSError error = MRGSBillingError.GoogleBillingError(billingResult.getResponseCode(), message);
                                        // On failure the parked result is not removed; only the
                                        // failure callback is raised.
                                        requestFail(error, item);
                                    }
                                }
                            });
                }
            }
        });
    }

    /**
     * put replaces any earlier entry for the same sku, so reloading details refreshes the cached
     * product object.
     */
    final void addProductInfo(final MRGSGoogleBillingProduct item) {
        MRGSLog.function();
        MRGSLog.d("add item sku: " + item.getSku() + "; item: " + item);
        products.put(item.getSku(), item);
        MRGSLog.d("size: " + products.size());
    }

    /**
     * Checks run in order (product loaded, activity present, user known, payload size), and the
     * first failure is reported through requestFail and stops the purchase. currentPurchaseRequest
     * is set before the checks, so a later cancel or error without purchases is still tied to this
     * product.
     */
    private void buyItemInternal(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).buyProduct();
        currentPurchaseRequest = Optional.of(request);
        final Activity currentActivity = MRGService.getInstance().getCurrentActivity();
        Optional<MRGSGoogleBillingProduct> productOptional = getProductInfoInternal(request.getProductId());
        if (!productOptional.isPresent()) {
            final MRGSError error = MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, "Invalid SKU: " + request.getProductId());
            // The product is not in the cache, so the failure carries a bare BillingProduct
            // holding only the requested id.
            requestFail(error, new BillingProduct(request.getProductId()));
            return;
        }
        final MRGSGoogleBillingProduct googleProduct = productOptional.get();
        if(currentActivity == null) {
            final MRGSError error = MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: activity is null");
            requestFail(error, googleProduct);
            return;
        }
        final Optional<String> currentUserIdOptional = MRGSUsers.getInstance().getCurrentUserIdOptional();
        if(!currentUserIdOptional.isPresent()) {
            final MRGSError error = MRGSBillingError.unknownUser();
            requestFail(error, googleProduct);
            return;
        }
        // developerPayload не может быть длиннее 255 байт
        final String developerPayload = request.getDeveloperPayload().orElse(null);
        // The limit counts bytes in the platform default charset, UTF-8 on Android. For example,
        // 200 Cyrillic letters take 400 bytes and are rejected even though the text has fewer than
        // 255 characters.
        if (developerPayload != null && developerPayload.getBytes().length > 255) {
            final MRGSError error = MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)");
            requestFail(error, googleProduct);
            return;
        }

        // Saved before launching so later purchase callbacks, which know only the sku, can find
        // the payload; a null payload is stored as well.
        payloads.putPayload(request.getProductId(), developerPayload);

        // Runs on the UI thread now if the client is ready; otherwise it is queued and run after
        // the next setup attempt.
        executeServiceRequest(() -> {
            BillingMetrics.logPurchasingEvent();

            BillingFlowParams.Builder paramsBuilder = BillingFlowParams.newBuilder()
                    .setSkuDetails(googleProduct.getSkuDetails());

            // The account id is the request's own value if set, otherwise the MD5 of the current
            // user id. With an empty user id it stays null, and neither account nor profile id is
            // sent.
            String obfuscateUserID = request.getObfuscatedAccountId();
            if (MRGSStringUtils.isEmpty(obfuscateUserID)) {
                obfuscateUserID = MRGSStringUtils.isNotEmpty(currentUserIdOptional.get()) ? MRGS.md5(currentUserIdOptional.get()) : null;
            }
            if (MRGSStringUtils.isNotEmpty(obfuscateUserID)) {
                MRGSLog.vp("setObfuscatedAccountId: " + obfuscateUserID);
                paramsBuilder.setObfuscatedAccountId(obfuscateUserID);
            }

            // A profile id is only passed together with an account id; a profile id on its own is
            // ignored.
            if (MRGSStringUtils.isNotEmpty(obfuscateUserID) && MRGSStringUtils.isNotEmpty(request.getObfuscatedProfileId())) {
                MRGSLog.vp("setObfuscatedProfileId: " + request.getObfuscatedProfileId());
                paramsBuilder.setObfuscatedProfileId(request.getObfuscatedProfileId());
            }

            final BillingResult billingResult = billingClient.launchBillingFlow(currentActivity, paramsBuilder.build());

            // OK only means the purchase screen was shown; the outcome comes later through
            // onPurchasesUpdated. Any other code is reported as a failure at once.
            if (billingResult.getResponseCode() != BillingResponseCode.OK) {
                String message = MRGSStringUtils.isNotEmpty(billingResult.getDebugMessage())
                        ? "launchBillingFlow with debugMessage: " + billingResult.getDebugMessage()
                        : "launchBillingFlow with responseCode: " + billingResult.getResponseCode();
                final MRGSError error = MRGSBillingError.GoogleBillingError(billingResult.getResponseCode(), message);
                requestFail(error, googleProduct);
            }
        });
    }

    /**
     * Runs on the UI thread. The auto-restore runs after the delegate call, and restoreTransaction
     * needs a non-empty product cache, which a successful load has just filled.
     */
    void callLoadProductsFinishedDelegate(MRGSBillingEntities.MRGSBankProductsResponse response) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if(delegate.isPresent()) {
                delegate.get().onReceiveProductsResponse(response);
            }

            if(autoRestoreTransactions) {
                restoreTransaction();
            }
        });
    }

    /**
     * Error variant of the product load callback; it never triggers an auto-restore.
     */
    void callLoadProductsFinishedFailedDelegate(final MRGSBillingEntities.MRGSBankProductsResponse response) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if(delegate.isPresent()) {
                delegate.get().onReceiveProductsError(response);
            }
        });
    }

    /**
     * Unlike the failed, pending and success helpers, this one does not advance the restore
     * countdown.
     */
    private void callPurchaseCanceledDelegate(final MRGSBillingEntities.MRGSBankPurchaseResult result) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if(delegate.isPresent()) {
                delegate.get().onReceiveCancelledPurchase(result);
            }
        });
    }

    /**
     * Also advances the restore countdown, so a failing purchase during a restore still counts as
     * handled.
     */
    private void callPurchaseFailedDelegate(final MRGSBillingEntities.MRGSBankPurchaseResult result) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if(delegate.isPresent()) {
                delegate.get().onReceiveFailedPurchase(result);
            }
            callTransactionRestoreCompleteIfNeed();
        });

    }

    /**
     * Pending purchases also count as handled for a running restore.
     */
    private void callPurchasePendingDelegate(final MRGSBillingEntities.MRGSBankPurchaseResult result) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if(delegate.isPresent()) {
                delegate.get().onReceivePendingPurchase(result);
            }
            callTransactionRestoreCompleteIfNeed();
        });

    }

    /**
     * An empty Optional means there was no parked result, so nothing is reported and the restore
     * countdown is not advanced.
     */
    private void callPurchaseSuccessfulDelegate(Optional<MRGSBillingEntities.MRGSBankPurchaseResult> resultOptional) {
        if(resultOptional.isPresent()) {
            final MRGSBillingEntities.MRGSBankPurchaseResult result = resultOptional.get();
            MRGSThreadUtil.runOnUiThread(() -> {
                if(delegate.isPresent()) {
                    delegate.get().onReceiveSuccessfulPurchase(result);
                }
                callTransactionRestoreCompleteIfNeed();
            });
        }
    }

    /**
     * Posted to the UI thread, so it comes after any delegate callbacks already posted there.
     */
    private void callTransactionRestoreComplete() {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onTransactionsRestoreCompleted();
            }
        });
    }

    /**
     * poll removes the head, not the purchase that just finished, so the queue works as a counter.
     * For example, with 3 restored purchases, completion fires after the third success, failure or
     * pending callback. Outside a restore it does nothing.
     */
    private void callTransactionRestoreCompleteIfNeed() {
        if (restoreTransactionRunning) {

            purchasesToBeRestored.poll();
            if (purchasesToBeRestored.isEmpty()) {
                restoreTransactionRunning = false;
                callTransactionRestoreComplete();
            }
        }
    }

    /**
     * Both subscriptions must already be in the product cache, otherwise a failure with no product
     * is reported. The payload is written onto the cached product object itself, so it stays on
     * that shared entry for later reads.
     */
    private void changeItem(@NonNull final String newSubscriptionId, @NonNull final String oldSubscriptionId, final String developerPayload) {
        MRGSLog.function();

        final Optional<MRGSGoogleBillingProduct> newPurchase = getProductInfoInternal(newSubscriptionId);
        final Optional<MRGSGoogleBillingProduct> oldPurchase = getProductInfoInternal(oldSubscriptionId);

        if(newPurchase.isPresent() && oldPurchase.isPresent()) {
            final MRGSGoogleBillingProduct newProduct = newPurchase.get();
            final MRGSGoogleBillingProduct oldProduct = oldPurchase.get();
            newProduct.developerPayload = developerPayload;
            changeItemInternal(newProduct, oldProduct);
        } else {
            requestFail(MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, "Sku can not be null"), null);
        }
    }


    /**
     * Runs the same activity, user and payload checks as buyItemInternal. The work then moves from
     * the UI thread to a background thread for the blocking query, and back through
     * executeServiceRequest, which also queues the flow again if the connection dropped in
     * between.
     */
    private void changeItemInternal(final MRGSGoogleBillingProduct newPurchase, final MRGSGoogleBillingProduct oldPurchase) {

        final Activity activity = MRGService.getInstance().getCurrentActivity();

        if(activity == null) {
            requestFail(MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: activity is null"), newPurchase);
            return;
        }

        // Recorded after the activity check, so a missing activity leaves the previous request in
        // place for later cancel or error callbacks.
        currentPurchaseRequest = Optional.of(new MRGSBillingEntities.MRGSBankPurchaseRequest(newPurchase.getSku(), newPurchase.developerPayload));

        final Optional<String> currentUserIdOptional = MRGSUsers.getInstance().getCurrentUserIdOptional();
        if(!currentUserIdOptional.isPresent()) {
            requestFail(MRGSBillingError.unknownUser(), newPurchase);
            return;
        }

        // developerPayload не может быть длиннее 255 байт
        final String developerPayload = newPurchase.developerPayload;
        if (developerPayload != null && developerPayload.getBytes().length > 255) {
            requestFail(MRGSBillingError.MRGSBillingError(1, "[MRGS] ChangeItem: developerPayload length exceeded (MAX 255)"), newPurchase);
            return;
        }

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
            MRGSThreadUtil.invokeInBackground(new Runnable() {
                @Override
                public void run() {


                    // Only subscriptions are queried, since only an owned subscription can be
                    // replaced here.
                    Purchase.PurchasesResult queryPurchases = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    if ((queryPurchases.getBillingResult().getResponseCode() != BillingResponseCode.OK)) {
                        final String debugMessage = queryPurchases.getBillingResult().getDebugMessage();
                        String message = MRGSStringUtils.isNotEmpty(debugMessage)
                                ? "queryPurchases with debugMessage: " + debugMessage
                                : "queryPurchases with responseCode: " + queryPurchases.getBillingResult().getResponseCode();
                        final MRGSError error = MRGSBillingError.GoogleBillingError(queryPurchases.getBillingResult().getResponseCode(), message);
                        requestFail(error, oldPurchase);
                        return;
                    }
                    final List<Purchase> oldPurchases = queryPurchases.getPurchasesList();
                    final Optional<Purchase> currentPurchase = oldPurchases != null
                            ? MRGSCollections.find(oldPurchases, oldPurchase.sku, new MRGSCollections.Predicate<Purchase, String>() {

                                @Override
                                public boolean match(Purchase purchase, String sku) {
                                    // Matches when any sku of the purchase is the old one, unlike
                                    // getSkuFromPurchase, which only looks at the first sku.
                                    return purchase.getSkus().contains(sku);
                                }
                    }) : Optional.<Purchase>empty();

                    // The old subscription is not owned, so there is no token to replace and the
                    // change fails with code 3.
                    if(!currentPurchase.isPresent()) {
                        MRGSError error = MRGSBillingError.MRGSBillingError(3, "queryPurchases cannot return purchase token for old subscription");
                        requestFail(error, oldPurchase);
                        return;
                    }

                    final Purchase oldSubscriptionPurchase = currentPurchase.get();

                    // The payload is saved only once the old purchase is found, so early failures
                    // leave payloads untouched.
                    payloads.putPayload(newPurchase.getSku(), newPurchase.developerPayload);

                    executeServiceRequest(new Runnable() {
                        @Override
                        public void run() {
                            // The old purchase token names the subscription being replaced;
                            // IMMEDIATE_WITH_TIME_PRORATION switches at once and credits the
                            // unused time.
                            BillingFlowParams.SubscriptionUpdateParams params = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                    .setOldSkuPurchaseToken(oldSubscriptionPurchase.getPurchaseToken())
                                    .setReplaceSkusProrationMode(ProrationMode.IMMEDIATE_WITH_TIME_PRORATION).build();
                            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                    .setSkuDetails(newPurchase.getSkuDetails())
                                    .setSubscriptionUpdateParams(params)
                                    .build();
                            BillingResult billingResult = billingClient.launchBillingFlow(activity, flowParams);
                            if (billingResult.getResponseCode() != BillingResponseCode.OK) {
                                // если соединение прервано, то нужно вернуть состояние в false, иначе при попытке еще раз купить ничего не будет
                                if (billingResult.getResponseCode() == BillingResponseCode.SERVICE_DISCONNECTED) {
                                    connected = false;
                                }
                                String message = MRGSStringUtils.isNotEmpty(billingResult.getDebugMessage())
                                        ? "launchBillingFlow with debugMessage: " + billingResult.getDebugMessage()
                                        : "launchBillingFlow with responseCode: " + billingResult.getResponseCode();
                                final MRGSError error = MRGSBillingError.GoogleBillingError(billingResult.getResponseCode(), message);
                                requestFail(error, newPurchase);
                            }
                        }
                    });
                }
            });
            }
        });
    }

    /**
     * Does nothing while connected or connecting, so repeated calls from onStart, startConnection
     * and executeServiceRequest start at most one connection attempt at a time. The result arrives
     * in onBillingSetupFinished or onBillingServiceDisconnected, which reset connecting.
     */
    private void connectToService() {
        MRGSLog.d("MRGSGoogleBilling connectToService: connected=" +connected+ " connecting="+connecting);

        if (connected || connecting) {
            return;
        }
        connecting = true;

        Log.d("MRGSGoogleBilling", "startConnection");
        executor.execute(() -> {
            billingClient.startConnection(GoogleBilling.this);
        });
    }

    /**
     * Called after the server accepted a "cons" product. Like the acknowledge path, it re-queries
     * owned purchases for the token, but it always uses INAPP and writes nothing to transactions
     * on success.
     */
    private void consumeBoughtItemAsync(final String purchaseInfo, final MRGSGoogleBillingProduct item) {
        MRGSLog.function();
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                final String productType = BillingClient.SkuType.INAPP;
                Purchase.PurchasesResult queryPurchases = billingClient.queryPurchases(productType);
                if ((queryPurchases.getBillingResult().getResponseCode() != BillingResponseCode.OK)) {
                    final String debugMessage = queryPurchases.getBillingResult().getDebugMessage();
                    String message = MRGSStringUtils.isNotEmpty(debugMessage)
                            ? "queryPurchases with debugMessage: " + debugMessage
                            : "queryPurchases with responseCode: " + queryPurchases.getBillingResult().getResponseCode();
                    final MRGSError error = MRGSBillingError.GoogleBillingError(queryPurchases.getBillingResult().getResponseCode(), message);
                    requestFail(error, item);
                    return;
                }
                final List<Purchase> purchases = queryPurchases.getPurchasesList();
                final Optional<Purchase> currentPurchase = purchases != null
                        ? MRGSCollections.find(purchases, item.sku, new MRGSCollections.Predicate<Purchase, String>() {
                            @Override
                            public boolean match(Purchase purchase, String sku) {
                                return getSkuFromPurchase(purchase).equals(sku);
                    }}) : Optional.<Purchase>empty();

                // No owned purchase for this sku: it returns with no delegate call and the parked
                // result stays.
                if (!currentPurchase.isPresent()) {
                    return;
                }

                final Purchase purchase = currentPurchase.get();

                ConsumeParams consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

                // On OK the parked result is removed and reported as a success; any other code
                // reports a failure and leaves the parked result in place.
                ConsumeResponseListener listener = new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String outToken) {
                        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                            callPurchaseSuccessfulDelegate(Optional.ofNullable(purchaseResults.remove(item.sku)));
                        } else {
                            final String debugMessage = billingResult.getDebugMessage();
                            String message = MRGSStringUtils.isNotEmpty(debugMessage)
                                    ? "consumeAsync with debugMessage: " + debugMessage
                                    : "consumeAsync with responseCode: " + billingResult.getResponseCode();
                            final MRGSError error = MRGSBillingError.GoogleBillingError(billingResult.getResponseCode(), message);
                            requestFail(error, item);
                        }
                    }

                };

                billingClient.consumeAsync(consumeParams, listener);
            }
        });
    }

    /**
     * Runnables given here may run immediately or after a reconnect. Queued ones run after setup
     * whatever its result, so each one must cope with the client still not being ready.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (isBillingAvailable()) {
            MRGSThreadUtil.runOnUiThread(runnable);
        } else {
            googleRequestQueue.add(runnable);
            connectToService();
        }
    }

    /**
     * A null or unknown sku yields an empty Optional, never an exception; callers treat empty as
     * an unknown product.
     */
    private Optional<MRGSGoogleBillingProduct> getProductInfoInternal(String sku) {
        MRGSLog.function();
        final MRGSGoogleBillingProduct product;
        if(sku != null && products.containsKey(sku)) {
            product = products.get(sku);
            MRGSLog.d("getProductInfoInternal item is: " + product);
            return Optional.ofNullable(product);
        } else {
            MRGSLog.d("getProductInfoInternal item is: " + null);
            return Optional.empty();
        }
    }

    /**
     * Every lookup by purchase in this class goes through this, except the old-subscription match
     * in changeItemInternal.
     */
    private String getSkuFromPurchase(Purchase purchase) {
        return purchase.getSkus().get(0); // TODO для оптовых покупок может быть несколько skus
    }

    /**
     * Both the flag and the client's own readiness must hold; the flag alone can lag behind a
     * dropped connection.
     */
    private boolean isBillingAvailable() {
        final boolean isAvailable = connected && billingClient.isReady();
        MRGSLog.d("isBillingAvailable: " + isAvailable);
        return isAvailable;
    }

    /**
     * Verbose logging of the raw purchase fields, used by purchaseComplete only.
     */
    private void logPurchase(final String purchaseInfo, final String purchaseData, final String dataSignature, final String payload) {
        MRGSLog.vp("purchaseData = " + purchaseData);
        MRGSLog.vp("dataSignature = " + dataSignature);
        MRGSLog.vp("purchaseInfo = " + purchaseInfo);
        MRGSLog.vp("payload = " + payload);
    }

    /**
     * Factory wrapper around the package-private constructor.
     */
    public static GoogleBilling newInstance() {
        return new GoogleBilling();
    }

    /**
     * Handles one purchase by its state. UNSPECIFIED reports a failure through getProductInfo,
     * which passes null for an unknown sku. Other state values fall through the switch and are
     * ignored.
     */
    private void proceedPurchase(Purchase purchase) {
        MRGSLog.function();

        switch (purchase.getPurchaseState()) {
            case Purchase.PurchaseState.UNSPECIFIED_STATE: {
                final MRGSError error = MRGSBillingError.MRGSBillingError(0, "proceedPurchase UNSPECIFIED_STATE");
                requestFail(error, getProductInfo(getSkuFromPurchase(purchase)));
                break;
            }
            case Purchase.PurchaseState.PENDING:
                purchasePending(purchase);
                break;

            // Разбираем стандартный кейс
            case Purchase.PurchaseState.PURCHASED:
                purchaseComplete(purchase);
                break;
        }
    }

    /**
     * The list is copied before handing it to the background thread, so the loop does not read the
     * caller's list later.
     */
    private void proceedPurchasesAsync(List<Purchase> purchases) {
        MRGSLog.function();
        final LinkedList<Purchase> tempQueue = new LinkedList<>(purchases);
        MRGSThreadUtil.invokeInBackground(() -> {

            for (final Purchase purchase : tempQueue) {
                proceedPurchase(purchase);
            }
        });
    }

    /**
     * With purchases, one failure is raised per purchase, using a bare BillingProduct when the sku
     * is not cached. Without them, the current request's product id is used; with no request, the
     * empty-string lookup finds nothing and the failure carries a null product.
     */
    private void proceedPurchasesError(Optional<List<Purchase>> purchases, final int responseCode, final String message) {
        MRGSLog.function();
        MRGSLog.error("proceedPurchasesError: " + message);

        if(purchases.isPresent()) {
            for (Purchase purchase : purchases.get()) {
                final MRGSError error = MRGSBillingError.GoogleBillingError(responseCode, message);
                final Optional<MRGSGoogleBillingProduct> productOptional = getProductInfoInternal(getSkuFromPurchase(purchase));
                requestFail(error, productOptional.isPresent() ? productOptional.get() : new BillingProduct(getSkuFromPurchase(purchase)));
            }
        } else {
            final Optional<MRGSGoogleBillingProduct> productOptional = getProductInfoInternal(currentPurchaseRequest.isPresent() ? currentPurchaseRequest.get().getProductId() : "");
            requestFail(MRGSBillingError.GoogleBillingError(responseCode, message), productOptional.isPresent() ? productOptional.get() : null);
        }
    }

    /**
     * A snapshot is taken and the queue cleared before anything is posted. A runnable that calls
     * executeServiceRequest again while still disconnected therefore lands in the fresh queue for
     * the next setup, not in this pass.
     */
    private void proceedRequestQueue() {
        final LinkedList<Runnable> executionList = new LinkedList<>(googleRequestQueue);
        googleRequestQueue.clear();
        while (!executionList.isEmpty()) {
            Runnable runnable = executionList.poll();
            MRGSThreadUtil.runOnUiThread(runnable);
        }
    }

    /**
     * If this order id is already recorded for the current user, server verification is skipped
     * and success is reported at once. Otherwise the result waits in purchaseResults until the
     * server answers.
     */
    private void purchaseComplete(Purchase purchase) {
        MRGSLog.function();
        final Optional<MRGSGoogleBillingProduct> productOptional = getProductInfoInternal(getSkuFromPurchase(purchase));
        if (productOptional.isPresent()) {
            final MRGSGoogleBillingProduct item = productOptional.get();
            final String purchaseInfo = item.getSkuDetailsOriginalJson();
            final String purchaseData = purchase.getOriginalJson();
            final String dataSignature = purchase.getSignature();
            // The payload saved before the flow, or an empty string if this sku had none, for
            // example when the purchase was made elsewhere.
            final String payload = payloads.getPayload(getSkuFromPurchase(purchase)).orElse("");

            logPurchase(purchaseInfo, purchaseData, dataSignature, payload);
            // The tracker receives every completed purchase, even one already recorded in
            // transactions and even before server verification.
            sendPurchaseToTracker(purchaseInfo, purchaseData, dataSignature);

            final MRGSBillingEntities.MRGSBankTransaction transaction = BankTransaction.fromPurchase(purchase);
            // These fields are written on the cached product object, so it carries the latest
            // purchase's data; sendRequestToServer reads transactionId from it.
            item.transactionId = transaction.getTransactionIdentifier();
            item.rawPurchaseInfo = transaction.getRawPurchaseResult();
            item.purchaseToken = purchase.getPurchaseToken();

            final Optional<MRGSBillingEntities.MRGSBankPurchaseResult> callbackResult = Optional.of(new BankPurchaseResult(
                    item.getSku(), item, transaction, payload));

            if(transactions.isExist(transaction.getTransactionIdentifier(), MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""))) {
                callPurchaseSuccessfulDelegate(callbackResult);
            } else {
                // Parked under the sku: a second completed purchase of the same sku before the
                // server answers replaces the first result.
                purchaseResults.put(item.getSku(), callbackResult.get());
                sendRequestToServer(purchase, item, payload);
            }
        } else {
            // The sku is not in the product cache, so the failure goes through getProductInfo and
            // carries null.
            final MRGSError error = MRGSBillingError.MRGSBillingError(3,"[MRGS] purchaseComplete. Ошибка при покупке item is null");
            requestFail(error, getProductInfo(getSkuFromPurchase(purchase)));
        }
    }

    /**
     * A pending purchase is reported straight to the delegate; nothing is sent to the server or
     * parked, and it is handled again when it later arrives as PURCHASED.
     */
    private void purchasePending(Purchase purchase) {
        final MRGSBillingEntities.MRGSBankTransaction transaction = BankTransaction.fromPurchase(purchase);
        final Optional<MRGSGoogleBillingProduct> productOptional = getProductInfoInternal(getSkuFromPurchase(purchase));
        final MRGSBillingProduct product;
        if (productOptional.isPresent()) {
            product = productOptional.get();
        } else {
            product = new BillingProduct(getSkuFromPurchase(purchase));
        }
        final String payload = payloads.getPayload(getSkuFromPurchase(purchase)).orElse("");
        callPurchasePendingDelegate(new BankPurchaseResult(getSkuFromPurchase(purchase), product, transaction, payload));
    }

    /**
     * Every failure path ends here. The error text is logged and also sent to the pay log server.
     * A null product yields an empty product id, and the payload lookup runs with a null sku. The
     * parked result in purchaseResults is not removed here.
     */
    private void requestFail(final MRGSError error, final MRGSBillingProduct product) {
        MRGSLog.function(true);
        MRGSPayLog.log("requestFail", "Answer from server " + error.getErrorText(), product);
        MRGSPayLog.instance().sendToServer(error.getErrorText());


        final String productId;
        final MRGSBillingEntities.MRGSBankTransaction transaction;

        if(product != null) {
            productId = product.getSku();
        } else {
           productId = "";
        }

        transaction = BillingUtils.toTransaction(product);
        callPurchaseFailedDelegate(new BankPurchaseResult(productId, product, transaction, error, payloads.getPayload(product != null ? product.getSku() : null).orElse("")));
    }

    /**
     * Called after the server accepted the receipt. Type "cons" means the item is consumed so it
     * can be bought again; every other type, including subscriptions, is acknowledged. A null
     * product does nothing.
     */
    private void requestSuccess(final String answer, final MRGSGoogleBillingProduct product) {
        MRGSLog.function(true);

        if(product != null) {
           if (product.getType().equals("cons")) { // Если продукт имеет пометку "cons" - значит дальнейшие действия Consume
               consumeBoughtItemAsync(answer, product);
           } else {
               acknowledgeBoughtItemAsync(answer, product);
           }
        }
    }

    /**
     * Hands the raw details, purchase JSON and signature to the tracking dispatcher.
     */
    private void sendPurchaseToTracker(String purchaseInfo, String purchaseData, String dataSignature) {
        MRGSMobTrackingDispatcher.dispatchPurchase(purchaseInfo, purchaseData, dataSignature);
    }

    /**
     * Builds a receipt check request and queues it in the sending buffer; the answer arrives later
     * through the requestSuccess and requestFail overrides. A sku already awaiting an answer is
     * skipped.
     */
    private void sendRequestToServer(Purchase purchase, MRGSGoogleBillingProduct product, String payload) {
        if (!productsOnVerification.contains(getSkuFromPurchase(purchase))) {

            final String transactionReceipt;
            final MRGSMap convert = new MRGSMap();
            // The receipt is a JSON object holding the purchase signature and the original
            // purchase JSON.
            convert.addObject("signature", purchase.getSignature()).addObject("data", purchase.getOriginalJson());
            transactionReceipt = MRGSJson.stringWithMap(convert);

            final String signature = purchase.getSignature();
            final String rawPurchaseResult = product.getSkuDetailsOriginalJson();
            final String purchaseRawJson = purchase.getOriginalJson();
            MRGSRequest.BankCheckReceipt request = new MRGSRequest.BankCheckReceipt(false);
            request.setGooglePurchaseInfo(rawPurchaseResult, purchaseRawJson, signature);
            // The price comes from micros when they are positive and a currency is known, for
            // example 990000 micros × 1e-6 = 0.99; otherwise the product's own price value is
            // used.
            if (product.getSkuDetails().getPriceAmountMicros() >0 && !MRGSStringUtils.isEmpty(product.getSkuDetails().getPriceCurrencyCode())) {
                request.setPrice(product.getSkuDetails().getPriceAmountMicros() * 1e-6, product.getSkuDetails().getPriceCurrencyCode());
            } else {
                request.setPrice(product.price);
            }
            request.setProductDescription(product.description)
                    .setProductTitle(product.title)
                    .setProductSku(product.sku)
                    .setTransactionReceipt(transactionReceipt)
                    .setTransactionId(product.transactionId)
                    .setDeveloperPayload(payload)
                    .setQuantity(purchase.getQuantity())
                    .setBilling(getBillingName());

            // For "cons" products, the user is taken from the stored payload when one can be
            // recovered, so a consumable is credited to the user who started it; other types use
            // the current user or an empty string.
            if(product.type.equals("cons")) {
                Optional<String> fromPayload = payloads.retrieveUserFromPayload(getSkuFromPurchase(purchase));
                request.setUserId(fromPayload.orElse(
                        MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("")));
            } else {
                request.setUserId(MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));
            }

            // A purchase with an empty order id is flagged as a promo.
            if (MRGSStringUtils.isEmpty(purchase.getOrderId())) {
                request.setPromoFlag(true);
            }

            // The introductory price follows the same micros-first rule as the base price, falling
            // back to the formatted introductory price string.
            if (product.hasIntroductoryPrice()) {
                if(product.getSkuDetails().getIntroductoryPriceAmountMicros() > 0 && !MRGSStringUtils.isEmpty(product.getSkuDetails().getPriceCurrencyCode())) {
                    request.addOfferPrice(product.getSkuDetails().getIntroductoryPriceAmountMicros() * 1e-6, product.getSkuDetails().getPriceCurrencyCode());
                } else {
                    request.addOfferPrice(product.getSkuDetails().getIntroductoryPrice());
                }
            }
            request.setProductType(product.type);

            MRGSLog.vp("billing params2Send = " + request.build());
            // Marked as under verification before queueing, so a purchase update for the same sku
            // arriving meanwhile is skipped.
            productsOnVerification.add(getSkuFromPurchase(purchase));

            MRGSTransferManager.addToSendingBuffer(request);
            MRGSLog.d("информация о товаре отправлена");
        }
    }

    /**
     * With purchases, one cancel callback is raised per purchase, using a bare product when the
     * sku is not cached. Without them, the current request names the product and a code 0 error is
     * attached; with no request, the product is null and the id empty.
     */
    private void userCanceledPurchases(Optional<List<Purchase>> purchases) {
        MRGSLog.function();
        if(purchases.isPresent()) {

            for (Purchase purchase : purchases.get()) {
                final String productId = getSkuFromPurchase(purchase);
                final MRGSBillingEntities.MRGSBankTransaction transaction = BankTransaction.fromPurchase(purchase);


                final Optional<MRGSGoogleBillingProduct> productOptional = getProductInfoInternal(productId);

                final MRGSBillingProduct product;

                if(productOptional.isPresent()) {
                    product = productOptional.get();

                } else {
                    product = new BillingProduct(productId);
                }

                final String payload = payloads.getPayload(productId).orElse("");
                callPurchaseCanceledDelegate(new BankPurchaseResult(product.getSku(), product, transaction, payload));
            }

        } else {
            final MRGSBillingProduct product;
            if(currentPurchaseRequest.isPresent()) {
               product = new BillingProduct(currentPurchaseRequest.get().getProductId());
            } else {
                product = null;
            }
            final String productId = product != null ? product.getSku() : "";
            final MRGSError error = MRGSBillingError.MRGSBillingError(0, "User canceled purchase");
            final Optional<String> payloadOptional = currentPurchaseRequest.isPresent() ? currentPurchaseRequest.get().getDeveloperPayload() : Optional.of("");
            // Guards against a null Optional as well as an empty one, so the result always gets a
            // string payload.
            final Optional<String> payload = payloadOptional != null && payloadOptional.isPresent() ? payloadOptional : Optional.of("");
            callPurchaseCanceledDelegate(new BankPurchaseResult(productId, product, error, payload.get()));
        }
    }

    /**
     * Only stored here; it takes effect after the next successful product load.
     */
    @Override
    public void autoRestoreTransactions(boolean enabled) {

        MRGSLog.d("autoRestoreTransactions is " + (enabled ? "enabled" : "disabled"));
        autoRestoreTransactions = enabled;
    }

    /**
     * Null is still checked despite the annotation and reported as a code 3 failure. A non-empty
     * old subscription id switches to the subscription change path, with the payload defaulting to
     * an empty string.
     */
    @Override
    public void buyItem(@NonNull MRGSBillingEntities.MRGSBankPurchaseRequest request) {

        if(request == null) {
            final MRGSError error = MRGSBillingError.MRGSBillingError(3, "MRGSBankPurchaseRequest can not be null");
            requestFail(error, null);
            return;
        }
        final String oldSubscriptionId = request.getOldSubscriptionId();
        if(MRGSStringUtils.isNotEmpty(oldSubscriptionId)) {
            changeItem(request.getProductId(), oldSubscriptionId, request.getDeveloperPayload().orElse(""));
        } else {
            buyItemInternal(request);
        }

    }

    /**
     * Delegates with an empty payload.
     */
    @Override
    public void buyItem(String productId){
        MRGSLog.function();
        buyItem(productId, "");
    }

    /**
     * A null product id fails at once; otherwise it wraps the id and payload in a request for
     * buyItemInternal.
     */
    @Override
    public void buyItem(String productId, String developerPayload) {
        MRGSLog.function();
        if(productId == null) {
            final MRGSError error = MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, "Sku can not be null");
            requestFail(error, null);
            return;
        }
        buyItemInternal(new MRGSBillingEntities.MRGSBankPurchaseRequest(productId, developerPayload));
    }

    /**
     * Sent as the billing name in every receipt check request.
     */
    @Override
    public String getBillingName() {
        return "google";
    }

    /**
     * Returns null for an unknown sku; proceedPurchase and purchaseComplete pass that null on to
     * requestFail.
     */
    @Override
    public MRGSBillingProduct getProductInfo(String sku) { // TODO костыль, возвращающий null
       return getProductInfoInternal(sku).orElse(null);
    }

    /**
     * When the client is ready, the callback runs at once on the caller's thread. Otherwise it is
     * queued until setup and then reports the availability at that moment, which is false if setup
     * failed. A null callback is allowed and ignored.
     */
    @Override
    public void isBillingAvailable(Context context, MRGSBillingAvailableCallback callback) {
        if (isBillingAvailable()) {
            if (callback != null) {
                callback.onAvailable(isBillingAvailable());
            }
        } else {
            executeServiceRequest(() -> MRGSThreadUtil.runOnUiThread(() -> {
                if (callback != null) {
                    callback.onAvailable(isBillingAvailable());
                }
            }));
        }
    }

    /**
     * Only reports the current state and never starts a connection.
     */
    @Override
    public boolean isBillingAvailable(Context context) {
        MRGSLog.function();
        return isBillingAvailable();
    }

    /**
     * Clears both flags so connectToService can start again. It reconnects at once only while the
     * app is active; otherwise the next onStart reconnects.
     */
    @Override
    public void onBillingServiceDisconnected() {
        MRGSLog.d("MRGSGoogleBilling onBillingServiceDisconnected");

        connecting = false;
        connected = false;

        if (MRGService.getInstance().isAppActive()) {
            connectToService();
        }
    }

    /**
     * connected is true only for an OK result. The queue is drained whatever the result, so queued
     * work runs once per setup attempt and must handle a failed one.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        connecting = false;
        connected = billingResult.getResponseCode() == BillingResponseCode.OK;

        MRGSLog.d(connected ? "MRGSGoogleBilling onBillingSetupFinished" : "MRGSGoogleBilling can not connect to billing service " + billingResult.getDebugMessage());
        proceedRequestQueue();
    }


    /**
     * OK with purchases processes them off the UI thread. USER_CANCELED goes to the cancel path.
     * Any other code, including OK with a null purchase list, goes to the error path.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        MRGSLog.function();
        if (billingResult.getResponseCode() == BillingResponseCode.OK && purchases != null) {
            BillingMetrics.logPurchasedEvent();
            proceedPurchasesAsync(purchases);
        } else if (billingResult.getResponseCode() == BillingResponseCode.USER_CANCELED) {
            BillingMetrics.logCanceledEvent();
            userCanceledPurchases(Optional.ofNullable(purchases));
        } else {
            BillingMetrics.logFailedEvent();
            final String debugMessage = billingResult.getDebugMessage();
            String message = MRGSStringUtils.isNotEmpty(debugMessage)
                    ? "onPurchasesUpdated with debugMessage: " + debugMessage
                    : "onPurchasesUpdated with responseCode: " + billingResult.getResponseCode();
            proceedPurchasesError(Optional.ofNullable(purchases), billingResult.getResponseCode(), message);
        }
    }

    // Lifecycle stuff

    @Override
    public void onStart() {
        // Every start of the lifecycle tries to connect; this is a no-op when already connected or
        // connecting.
        connectToService();
    }

    @Override
    public void onStop() {
        // Nothing is released on stop; the connection and queues stay as they are.
        MRGSLog.function();
    }

    /**
     * Opens the store's subscription page for this app with a view intent; the activity must not
     * be null.
     */
    @Override
    public void openSubscriptionManager(Activity activity) {
        final String packageName = activity.getPackageName();
        final String url = String.format(PLAY_STORE_SUBSCRIPTION_URL, packageName);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        activity.startActivity(intent);
    }

    /**
     * The code is appended to the redeem address as given. Without a current activity nothing
     * happens and no callback is raised.
     */
    @Override
    public void redeemPromoCode(String code) {

        final Activity currentActivity = MRGService.getInstance().getCurrentActivity();
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/redeem?code=" + code));
        if(currentActivity != null) {
            currentActivity.startActivity(intent);
        }
    }

    /**
     * Server verification failure. A null product id falls back to the current request. A known
     * product frees only its sku for another send; an unknown one clears every sku under
     * verification, since the answer cannot be matched to a purchase.
     */
    @Override
    public void requestFail(int errorCode, String answer, String productId, MRGSMap libParams) {
        if (productId == null) {
            productId = currentPurchaseRequest.isPresent() ? currentPurchaseRequest.get().getProductId() : null;
        }
        final Optional<MRGSGoogleBillingProduct> productOptional = getProductInfoInternal(productId);
        if (productOptional.isPresent()) {
            productsOnVerification.remove(productId);
        } else {
            // Если это не продукт, значит что-то глобально пошло не так в ответе от сервера и нужную ошибку отловить невозможно
            productsOnVerification.clear();
        }
        requestFail(MRGSBillingError.MRGSBillingError(errorCode, answer), productOptional.isPresent() ? productOptional.get() : null);
    }

    /**
     * An empty request fails at once. Otherwise details are collected per type and cached, and the
     * missing skus are worked out. For example, requesting a, b and c and getting details for a
     * and c reports b as missing.
     */
    @Override
    public void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest request) {
        MRGSLog.function();

        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).loadProducts();
        if(request.isEmpty()) {
            callLoadProductsFinishedFailedDelegate(BankProductsResponse.newInstance(MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, "productsRequest with empty products")));
            return;
        }

        // The collector is created and started inside the queued runnable, so queries only begin
        // once the client is ready.
        executeServiceRequest(() -> new SkuDetailsCollector(request, billingClient, new MRGSSkuDetailsListener() {
            @Override
            public void onSkuDetailsResponse(List<MRGSGoogleBillingProduct> validItems) {
                 for(MRGSGoogleBillingProduct item : validItems) {
                    addProductInfo(item);
                 }

                List<String> missingSkus = new LinkedList<>();


                Set<String> validSkus = new HashSet<>();
                for(MRGSGoogleBillingProduct product : validItems) {
                    validSkus.add(product.getSku());
                }

                for (MRGSPair<String, String> productId : request.getItems()) {
                    if(!validSkus.contains(productId.first)) {
                        missingSkus.add(productId.first);
                    }
                }
                 BankProductsResponse response = BankProductsResponse.newInstance(validItems, missingSkus);
                 callLoadProductsFinishedDelegate(response);
            }

            @Override
            public void onSkuDetailsError(MRGSError error) {
                BankProductsResponse response = BankProductsResponse.newInstance(error);
                callLoadProductsFinishedFailedDelegate(response);
            }
        }).collect());
    }

    /**
     * Server accepted a receipt. An empty product id is recovered from the purchase info stored
     * under SENDING_PARAMS and GOOGLE_ITEM. An unknown sku clears every sku under verification and
     * reports a code 3 failure.
     */
    @Override
    public void requestSuccess(final String answer, String productId, final MRGSMap libParams) {
        MRGSLog.function(true);
        MRGSLog.d("MRGSGoogleBilling requestSuccess answer: " + answer);
        final MRGSMap sendingParams = (MRGSMap) libParams.get(SENDING_PARAMS);
        if(MRGSStringUtils.isEmpty(productId) && sendingParams != null) {
            final String googleProduct = (String) sendingParams.get(GOOGLE_ITEM);
            if(!MRGSStringUtils.isEmpty(googleProduct)) {
                productId = BillingProduct.createWithPurchaseInfo(googleProduct).getSku();
            }
        }
        final Optional<MRGSGoogleBillingProduct> productOptional = getProductInfoInternal(productId);
        if (productOptional.isPresent()) {
            productsOnVerification.remove(productId);
            requestSuccess(answer, productOptional.get());
        } else {
            // Если это не продукт, значит что-то глобально пошло не так в ответе от сервера и нужную ошибку отловить невозможно
            productsOnVerification.clear();
            requestFail(MRGSBillingError.MRGSBillingError(3, "Unknown sku: " + productId), new BillingProduct(productId));
        }
    }

    /**
     * Needs a loaded product cache and no restore already running. The flag is set before
     * queueing, so a second call is rejected at once. Owned INAPP and SUBS purchases are queried
     * on a background thread, and each one is run through proceedPurchase again.
     */
    @Override
    public void restoreTransaction() {
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).restoreTransactions();

        if (products.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty");
            return;
        }

        if(restoreTransactionRunning) {
            MRGSLog.d("restoreTransaction is already running");
            return;
        }
        restoreTransactionRunning = true;
        executeServiceRequest(() -> MRGSThreadUtil.invokeInBackground(() -> {
            // Cleared before filling so leftovers from an earlier run do not throw off the
            // countdown.
            purchasesToBeRestored.clear();
            for(final String productType : new String[]{BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS}) {
                Purchase.PurchasesResult queryPurchases = billingClient.queryPurchases(productType);
                // A type whose query fails is only logged; the restore goes on with whatever the
                // other type returned.
                if ((queryPurchases.getBillingResult().getResponseCode() == BillingResponseCode.OK)) {
                    purchasesToBeRestored.addAll(queryPurchases.getPurchasesList());
                } else {
                    MRGSLog.d("restoreTransaction: " + queryPurchases.getBillingResult().getDebugMessage());
                }
            }

            // Nothing owned: the restore completes at once and no per-purchase callbacks follow.
            if(purchasesToBeRestored.isEmpty()) {
                MRGSLog.d("restoreTransaction list is empty");
                restoreTransactionRunning = false;
                callTransactionRestoreComplete();
            } else {
                // Recorded purchases report success directly; others go to the server. Each final
                // callback advances the countdown in purchasesToBeRestored.
                for (final Purchase purchase : purchasesToBeRestored) {
                    proceedPurchase(purchase);

               }
            }
        }));
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        MRGSLog.function();
        // Passing null clears the delegate, so later events are dropped.
        this.delegate = Optional.ofNullable(delegate);
    }

    @Override
    public void startConnection() {
        // Public entry point to the same guarded connect used by onStart.
        connectToService();
    }

    /**
     * Splits the requested skus into at most two batches, INAPP then SUBS, and queries them one
     * after another, each answer starting the next query. The first error ends the run with a
     * single error callback, and items collected so far are not delivered.
     */
    private static class SkuDetailsCollector implements SkuDetailsResponseListener {

        /**
         * Maps each sku to its requested type string, which is applied to the returned product.
         * This way a requested type such as "cons" survives, even though the query itself only
         * uses INAPP or SUBS.
         */
        private final TreeMap<String, String> skusWithTypes = new TreeMap<>();

        /**
         * Pending batches as type and sku list pairs; an empty type group adds no batch.
         */
        private final Queue<MRGSPair<String, List<String>>> items = new LinkedList<>();
        private final BillingClient client;
        private final MRGSSkuDetailsListener listener;
        private final ArrayList<MRGSGoogleBillingProduct> validItems;

        SkuDetailsCollector(MRGSBillingEntities.MRGSBankProductsRequest request, BillingClient client, MRGSSkuDetailsListener listener) {
            this.client = client;
            this.listener = listener;
            this.validItems = new ArrayList<>(request.getItems().size());
            List<String> inAppSkus = new ArrayList<>();
            List<String> subsSkus = new ArrayList<>();
            for(MRGSPair<String, String> item : request.getItems()) {
                skusWithTypes.put(item.first, item.second);
                // Only the SUBS type goes to the subscription batch; any other string, "cons"
                // included, is queried as INAPP. For example, ("gems", "cons") lands in the INAPP
                // batch and its product keeps type "cons".
                if(BillingClient.SkuType.SUBS.equals(item.second)) {
                    subsSkus.add(item.first);
                } else {
                    inAppSkus.add(item.first);
                }
            }
            if(inAppSkus.size() > 0) {
                items.add(new MRGSPair<>(BillingClient.SkuType.INAPP, inAppSkus));
            }

            if(subsSkus.size() > 0) {
                items.add(new MRGSPair<>(BillingClient.SkuType.SUBS, subsSkus));
            }

        }

        /**
         * Skus the store did not return are simply absent from validItems; the caller works out
         * which are missing.
         */
        private void fillResult(List<SkuDetails> details) {
            for(SkuDetails skuDetail : details) {
                MRGSGoogleBillingProduct item = MRGSGoogleBillingProduct.fromGoogleDetails(skuDetail);
                item.type = skusWithTypes.get(skuDetail.getSku());
                validItems.add(item);
            }
        }

        /**
         * Starts or continues the chain. With no batch left, it delivers every valid item
         * collected so far, or an empty list if no batch was ever added.
         */
        void collect() {
            MRGSPair<String, List<String>> item = items.poll();
            if(item != null) {
                SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
                builder.setSkusList(item.second).setType(item.first);
                client.querySkuDetailsAsync(builder.build(), this);
            } else {
                listener.onSkuDetailsResponse(validItems);
            }
        }

        /**
         * OK adds this batch's details and moves to the next batch. Any other code stops the chain
         * with one error callback carrying code 1, and later batches are not queried.
         */
        @Override
        public void onSkuDetailsResponse(@NonNull BillingResult billingResult, List<SkuDetails> list) {
            if(billingResult.getResponseCode() == BillingResponseCode.OK) {
                fillResult(list);
                collect();
            } else {
                 String errorText = "Error loading skuDetails. Response code: "+billingResult.getResponseCode();
                 MRGSLog.error(errorText);
                 listener.onSkuDetailsError(MRGSBillingError.GoogleBillingError(1, errorText));
            }
        }
    }

    /**
     * Exactly one of the two methods is called per collection run: success after the last batch,
     * or error on the first failed batch.
     */
    public interface MRGSSkuDetailsListener {

        void onSkuDetailsResponse(List<MRGSGoogleBillingProduct> products);

        void onSkuDetailsError(MRGSError error);
    }
}
