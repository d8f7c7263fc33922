/*
 * Connects an MRGS billing facade to Huawei In-App Purchases and reports every outcome to an
 * optional app delegate on the UI thread. A single environment check (`isEnvReady`) marks the
 * client as connected. Requests made before that check finishes are queued and then run once it
 * ends, whichever way it ends. Product loading asks Huawei for details one price type at a time
 * and stores the results by SKU; a purchase then creates a purchase intent and starts it through a
 * proxy activity. A returned purchase is parsed and its receipt is sent to the server for
 * verification. When the server accepts it, the item is consumed or its ownership is re-checked
 * before the success callback fires. Restore fetches owned purchases of all three price types and
 * replays each one through the same purchase path, counting delegate outcomes until the restore is
 * finished.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.InAppPurchaseData;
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

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsResponse;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankTransaction;
import games.my.mrgs.billing.internal.BillingDiagnostic;
import games.my.mrgs.billing.internal.MRGSPayLog;
import games.my.mrgs.billing.internal.PayloadStorage;
import games.my.mrgs.billing.internal.huawei.HuaweiBillingProduct;
import games.my.mrgs.billing.internal.huawei.HuaweiBillingProxyActivity;
import games.my.mrgs.billing.internal.huawei.HuaweiHelper;
import games.my.mrgs.billing.internal.huawei.PurchasesUpdatedListener;
import games.my.mrgs.billing.internal.huawei.StatusFix;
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
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Serves as the billing starter, the purchase-update receiver, the lifecycle hook and the receiver
 * of server validation answers, so one instance owns all connection, product and purchase state.
 */
public final class HuaweiBilling extends MRGSBilling
        implements
        BillingStarter, PurchasesUpdatedListener,
        OnLifecycleListener,
        OnPurchaseValidationListener {

    /**
     * The constructor is package-private, so code outside this package gets instances here; each
     * call builds a new `IapClient` from the application context.
     */
    public static HuaweiBilling newInstance() {
        return new HuaweiBilling();
    }

    private final static String TAG = "HuaweiBilling";

    /**
     * Stays empty until `setDelegate` receives a non-null delegate. Every `call*` method checks
     * it, so any outcome that arrives while it is empty is dropped without notice.
     */
    private Optional<MRGSBillingDelegate> delegate = Optional.empty();

    /**
     * Filled only by `addProductInfo` after a successful product load. Purchases, restore and
     * server answers resolve SKUs here, and `restoreTransaction` does nothing while the map is
     * empty.
     */
    private final Map<String, HuaweiBillingProduct> products = new ConcurrentHashMap<>();

    /**
     * Holds the purchases of the current restore run. Each delegate outcome (success, failure or
     * pending) polls one element while a restore runs, and the run ends when the queue is empty.
     */
    final ConcurrentLinkedQueue<PurchaseResultInfo> purchasesToBeRestored
            = new ConcurrentLinkedQueue<>();

    /**
     * Records which transaction ids were already verified for which user. `purchaseComplete` uses
     * it to skip a second server check, and `requestSuccess(item)` adds to it for non-consumable
     * types.
     */
    private final MRGSBillingTransactions transactions = new MRGSBillingTransactions();

    /**
     * Created once in the constructor from the application context and used by every call except
     * `openSubscriptionManager`.
     */
    final private IapClient billingClient;

    /**
     * True only after an environment check returned code 0. It is reset to false when the check
     * fails, and nothing else changes it.
     */
    private boolean connected;
    /**
     * Set while an `isEnvReady` call is in flight, so that `connectToService` does not start a
     * second one.
     */
    private boolean connecting;

    /**
     * Work submitted while not connected. `proceedRequestQueue` empties it after the environment
     * check ends, whether the check succeeded or failed.
     */
    private final ConcurrentLinkedQueue<Runnable> requestQueue = new ConcurrentLinkedQueue<>();

    // used to pass the carrier id with receipts
    private IsEnvReadyResult envReadyResult = null;

    /**
     * The last request passed to `buyItemInternal`; it is never cleared. It names the product when
     * an outcome has no SKU of its own: a parse failure, a purchase error, a cancel, or a server
     * failure with a null SKU.
     */
    private Optional<MRGSBankPurchaseRequest> currentPurchaseRequest = Optional.empty();
    /**
     * Set per SKU in purchaseComplete just before server verification. Consumption or the
     * ownership check takes out and reports the result of the SKU it finished; with none, no
     * success callback is made.
     */
    private final Map<String, MRGSBankPurchaseResult> purchaseResults = new ConcurrentHashMap<>();

    /**
     * When true, every successful product load starts `restoreTransaction` right after the
     * delegate has seen the products.
     */
    private boolean autoRestoreTransactions;

    /**
     * Volatile because it is set from background restore callbacks and read on the UI thread in
     * `callTransactionRestoreCompleteIfNeed`. It stops a second restore from starting while one is
     * running.
     */
    volatile boolean restoreTransactionRunning;

    /**
     * SKUs whose receipts are waiting for a server answer. `sendRequestToServer` skips a SKU
     * already listed. A server answer removes its SKU, or clears the whole list when the answered
     * SKU is unknown.
     */
    private final List<String> productsOnVerification = Collections.synchronizedList(new ArrayList<>());

    /**
     * Developer payloads kept per SKU at buy time. Later results for the same SKU read the payload
     * back, and consumable verification reads the user from it.
     */
    private final PayloadStorage payloads = new PayloadStorage();

    HuaweiBilling() {
        MRGSLog.d(TAG + " init");
        billingClient = Iap.getIapClient(MRGService.getAppContext());
    }


    /**
     * Runs after the server accepts a non-consumable or subscription. It re-reads owned purchases
     * of the item's price type, parses each entry and skips entries that fail to parse, then takes
     * the first entry whose product id equals the SKU. An entry in state 0 reports the stored
     * result. Any other state is reported as a failure carrying that state as its code.
     */
    private void acknowledgeBoughtItemAsync(final HuaweiBillingProduct item) {
        MRGSLog.function();
        MRGSThreadUtil.invokeInBackground(() -> {
            OwnedPurchasesReq req = new OwnedPurchasesReq();
            req.setPriceType(HuaweiHelper.productTypeFrom(item.getType()));
            billingClient.obtainOwnedPurchases(req)
                    .addOnSuccessListener(result -> {
                        // A null result or a null data list is treated as a failed check rather
                        // than as "not owned".
                        if (result == null || result.getInAppPurchaseDataList() == null) {
                            // Process exception.
                            final MRGSError error = MRGSBillingError.HuaweiError(1,
                                    "acknowledgeBoughtItemAsync, failed: result is empty");
                            requestFail(error, item, false);
                            return;
                        }
                        List<InAppPurchaseData> inAppPurchaseDataList = new ArrayList<>();
                        for (String purchaseData : result.getInAppPurchaseDataList()) {
                            try {
                                inAppPurchaseDataList.add(new InAppPurchaseData(purchaseData));
                            } catch (Exception e) {
                                MRGSLog.d(TAG + " acknowledgeBoughtItemAsync, parse purchaseData failed: " + e);
                            }
                        }
                        // Matching compares each parsed `getProductId()` with the item SKU; only
                        // the first match is used.
                        Optional<InAppPurchaseData> purchase =
                                MRGSCollections.find(inAppPurchaseDataList, item.getSku(),
                                        (current, anotherItem) -> current.getProductId().equals(anotherItem));
                        // No owned entry for the SKU ends the check with no callback, and the
                        // stored result stays in `purchaseResults`.
                        if (!purchase.isPresent()) {
                            return;
                        }
                        final InAppPurchaseData inAppPurchaseData = purchase.get();
                        if (inAppPurchaseData.getPurchaseState() == 0) {
                            // `remove` hands over the stored result only once, so a repeated check
                            // cannot report the same purchase twice. If `purchaseComplete` stored
                            // nothing for this SKU, nothing is reported.
                            callPurchaseSuccessfulDelegate(Optional.ofNullable(purchaseResults.remove(item.getSku())));
                            return;
                        }
                        // Process exception.
                        final MRGSError error = MRGSBillingError.HuaweiError(inAppPurchaseData.getPurchaseState(),
                                "onAcknowledgePurchaseResponse, state: "
                                        + inAppPurchaseData.getPurchaseState());
                        requestFail(error, item, false);
                    })
                    .addOnFailureListener(e -> {
                        final MRGSError error = MRGSBillingError.HuaweiError(1,
                                "acknowledgeBoughtItemAsync, failed: " + e);
                        requestFail(error, item, false);
                    });
        });
    }

    /**
     * Adds the product under its SKU; loading the same SKU again replaces the earlier entry.
     */
    final void addProductInfo(HuaweiBillingProduct productInfo) {
        MRGSLog.function();
        MRGSLog.d("add item sku: " + productInfo.getSku() + "; item: " + productInfo);
        products.put(productInfo.getSku(), productInfo);
        MRGSLog.d("size: " + products.size());
    }

    /**
     * Checks run in this order: remember the request, resolve the product, then the activity, the
     * logged-in user and the payload size. The first check that fails is reported through
     * `requestFail` and stops the purchase. Only after all checks pass is the payload stored and
     * intent creation scheduled.
     */
    private void buyItemInternal(final MRGSBankPurchaseRequest purchaseRequest) {
        MRGSLog.function();

        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).buyProduct();

        // Set before any check, so that failures and later results without a SKU are tied to this
        // request.
        currentPurchaseRequest = Optional.of(purchaseRequest);
        // Captured now and used later inside the success listener to launch the proxy activity.
        final Activity activity = MRGService.getInstance().getCurrentActivity();
        Optional<HuaweiBillingProduct> optionalItem = getProductInfoInternal(purchaseRequest.getProductId());

        // SKUs unknown to `products`, meaning not loaded through `requestProductsInfo`, fail with
        // an id-only `BillingProduct`.
        if (!optionalItem.isPresent()) {
            final MRGSBillingProduct wrongProduct = new BillingProduct(purchaseRequest.getProductId());
            requestFail(MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier,
                    "Invalid SKU: " + purchaseRequest.getProductId()), wrongProduct, false);
            return;
        }
        final HuaweiBillingProduct item = optionalItem.get();

        if (activity == null) {
            requestFail(MRGSBillingError.MRGSBillingError(
                    1,
                    "[MRGS] BuyItem: activity is null"), item, false);
            return;
        }

        if (!MRGSUsers.getInstance().getCurrentUserIdOptional().isPresent()) {
            requestFail(MRGSBillingError.unknownUser(), item, false);
            return;
        }

        String payload = purchaseRequest.getDeveloperPayload().orElse(null);
        // The limit counts bytes in the platform default charset (UTF-8 on Android), not
        // characters. For example, 128 two-byte characters make 256 bytes and are rejected.
        if (payload != null && payload.getBytes().length > 255) {
            requestFail(MRGSBillingError.MRGSBillingError(
                    1,
                    "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)"), item, false);
            return;
        }
        // Stored even when the payload is null, so a new purchase replaces any payload left for
        // this SKU by an earlier one.
        payloads.putPayload(purchaseRequest.getProductId(), payload);

        // Runs on the UI thread at once if connected; otherwise it runs after the pending
        // environment check ends.
        executeServiceRequest(() -> {
            MRGSLog.vp(TAG + " call createPurchaseIntent");

            BillingMetrics.logPurchasingEvent();

            PurchaseIntentReq req = new PurchaseIntentReq();
            req.setProductId(item.getSku());
            req.setPriceType(HuaweiHelper.productTypeFrom(item.getType()));
            if (purchaseRequest.hasDeveloperPayload()) {
                req.setDeveloperPayload(purchaseRequest.getDeveloperPayload().get());
            }
            Task<PurchaseIntentResult> task = billingClient.createPurchaseIntent(req);
            task.addOnSuccessListener(result -> {
                MRGSLog.d(TAG + " createPurchaseIntent, onSuccess");
                if (result == null) {
                    MRGSLog.d(TAG + " " + "result is null");
                    requestFail(MRGSBillingError.HuaweiError(
                            1,
                            "result is null"), item, false);
                    return;
                }
                Status status = result.getStatus();
                if (status == null) {
                    MRGSLog.d(TAG + " " + "status is null");
                    requestFail(MRGSBillingError.HuaweiError(
                            1,
                            "status is null"), item, false);
                    return;
                }
                // The purchase screen opens only when the status carries a resolution. The status
                // is wrapped in `StatusFix` and handed to the proxy activity together with the
                // activity captured earlier.
                if (status.hasResolution()) {
                    StatusFix statusFix = new StatusFix(status);
                    HuaweiBillingProxyActivity.launchBilling(activity, statusFix);
                } else {
                    MRGSLog.d(TAG + " resolution intent is null");
                    requestFail(MRGSBillingError.HuaweiError(
                            1,
                            "resolution intent is null"), item, false);
                }
            }).addOnFailureListener(e -> {
                MRGSLog.d(TAG + " createPurchaseIntent, onFiled: " + e);
                final MRGSError error =
                        MRGSBillingError.HuaweiError(1, e.getMessage());
                // Any task failure is reported with code 1 and the exception message.
                requestFail(error, item, false);
            });
        });
    }

    /**
     * Runs on the UI thread. The delegate sees the products before any automatic restore starts,
     * and `products` is already filled because `addProductInfo` runs before this is called.
     */
    final void callLoadProductsFinishedDelegate(MRGSBankProductsResponse response) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsResponse(response);
            }
            if (autoRestoreTransactions) {
                restoreTransaction();
            }
        });
    }

    final void callLoadProductsFinishedFailedDelegate(MRGSBankProductsResponse response) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsError(response);
            }
        });
    }

    /**
     * Unlike the failed, pending and success callbacks, a cancel does not count toward finishing a
     * running restore.
     */
    private void callPurchaseCanceledDelegate(MRGSBankPurchaseResult response) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveCancelledPurchase(response);
            }
        });
    }

    /**
     * A failure counts as one finished item of a running restore.
     */
    private void callPurchaseFailedDelegate(MRGSBankPurchaseResult response) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveFailedPurchase(response);
            }
            callTransactionRestoreCompleteIfNeed();
        });
    }

    /**
     * A pending purchase also counts as one finished restore item.
     */
    private void callPurchasePendingDelegate(MRGSBankPurchaseResult response) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceivePendingPurchase(response);
            }
            callTransactionRestoreCompleteIfNeed();
        });
    }

    /**
     * An empty result, meaning no stored result for the SKU, produces no callback and does not
     * advance a running restore either.
     */
    private void callPurchaseSuccessfulDelegate(final Optional<MRGSBankPurchaseResult> optionalResponse) {
        if (!optionalResponse.isPresent()) {
            return;
        }
        final MRGSBankPurchaseResult response = optionalResponse.get();

        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveSuccessfulPurchase(response);
            }
            callTransactionRestoreCompleteIfNeed();
        });
    }

    /**
     * Posts the completion callback to the UI thread; it does not touch
     * `restoreTransactionRunning`.
     */
    final void callTransactionRestoreComplete() {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onTransactionsRestoreCompleted();
            }
        });
    }

    /**
     * Counts outcomes rather than matching them to purchases: each call removes the head of the
     * queue whichever purchase finished. Example: a restore finds 3 purchases, so the third
     * outcome empties the queue, clears the flag and fires completion. An unrelated purchase
     * finishing during a restore also counts.
     */
    private void callTransactionRestoreCompleteIfNeed() {
        if (!restoreTransactionRunning) {
            return;
        }
        // poll the top of the queue
        purchasesToBeRestored.poll();
        if (purchasesToBeRestored.isEmpty()) {
            restoreTransactionRunning = false;
            callTransactionRestoreComplete();
        }
    }

    /**
     * Starts at most one environment check. The flags are set and cleared on the thread that calls
     * this and on the task callbacks.
     */
    private void connectToService() {
        MRGSLog.d(TAG + " connectToService: connected=" + connected
                + " connecting=" + connecting);
        // While a check is already in flight, callers rely on that check's outcome to empty the
        // queue they added to.
        if (connected || connecting) {
            return;
        }

        connecting = true;
        Task<IsEnvReadyResult> isEnvReadyTask = billingClient.isEnvReady(true);
        isEnvReadyTask.addOnSuccessListener(this::onBillingSetupFinished)
                .addOnFailureListener(this::onBillingSetupFailed);
    }

    /**
     * Used for consumables after server acceptance. It finds the owned purchase for the SKU so
     * that its purchase token can be consumed. A missing entry or an entry that fails to parse is
     * reported as a failure with code 1.
     */
    private void consumeBoughtItemAsync(final HuaweiBillingProduct item) {
        MRGSLog.function();
        MRGSThreadUtil.invokeInBackground(() -> {
            OwnedPurchasesReq req = new OwnedPurchasesReq();
            req.setPriceType(HuaweiHelper.productTypeFrom(item.getType()));
            Task<OwnedPurchasesResult> task = billingClient.obtainOwnedPurchases(req);
            task.addOnSuccessListener(result -> {
                if (result == null || result.getInAppPurchaseDataList() == null) {
                    final String errMsg = "consumeBoughtItemAsync(item), failed: result is empty";
                    final MRGSError error = MRGSBillingError.HuaweiError(1,
                            errMsg);
                    requestFail(error, item, false);
                    return;
                }
                InAppPurchaseData inAppPurchaseData = null;
                // Reads `getItemList()` and `getInAppPurchaseDataList()` as parallel lists,
                // matching the SKU by index in one list and parsing the data at that index in the
                // other.
                for (int i = 0; i < result.getInAppPurchaseDataList().size(); i++) {
                    if (!item.getSku().equals(result.getItemList().get(i))) {
                        continue;
                    }
                    try {
                        inAppPurchaseData = new InAppPurchaseData(result.getInAppPurchaseDataList().get(i));
                    } catch (Exception e) {
                        MRGSLog.d(TAG + " consumeBoughtItemAsync(item), parse purchaseData failed: " + e);
                    }
                    // Stops at the first SKU match even if parsing failed, which leaves
                    // `inAppPurchaseData` null and leads to the failure below.
                    break;
                }
                if (inAppPurchaseData != null) {
                    consumeBoughtItemAsync(item, inAppPurchaseData);
                    return;
                }
                String errMsg = "inAppPurchaseData, inAppPurchaseData is null ";
                final MRGSError billingError = MRGSBillingError.HuaweiError(1,
                        errMsg);
                requestFail(billingError, item, false);
            }).addOnFailureListener(e -> {
                final MRGSError errorFail = MRGSBillingError.HuaweiError(1,
                        "consumeBoughtItemAsync(item), failed: " + e);
                requestFail(errorFail, item, false);
            });
        });
    }

    /**
     * Consumes by purchase token. Success reports and removes the stored result for the SKU.
     * Failure uses the `IapApiException` status code when available, and 1 otherwise.
     */
    private void consumeBoughtItemAsync(final HuaweiBillingProduct item, InAppPurchaseData inAppPurchaseData) {
        MRGSLog.function();
        MRGSThreadUtil.invokeInBackground(() -> {
            ConsumeOwnedPurchaseReq req = new ConsumeOwnedPurchaseReq();
            req.setPurchaseToken(inAppPurchaseData.getPurchaseToken());
            Task<ConsumeOwnedPurchaseResult> task = billingClient.consumeOwnedPurchase(req);

            task.addOnSuccessListener(result -> {
                Log.i(TAG, "consumeOwnedPurchase success");
                // The consumption is successful.
                callPurchaseSuccessfulDelegate(Optional.ofNullable(purchaseResults.remove(item.getSku())));
            }).addOnFailureListener(e -> {
                MRGSLog.vp(TAG + " consumeOwnedPurchase failed: " + e.getMessage());
                int retCode = 1;
                if (e instanceof IapApiException) {
                    IapApiException apiException = (IapApiException) e;
                    retCode = apiException.getStatusCode();
                    MRGSLog.vp(TAG + " consumeOwnedPurchase fail, returnCode: " + retCode);
                }
                final MRGSError error =
                        MRGSBillingError.HuaweiError(retCode, e.getMessage());
                requestFail(error, item, false);
            });
        });
    }

    /**
     * The only gate between callers and the client: connected means the work is posted to the UI
     * thread now; otherwise it waits in `requestQueue`.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (isBillingAvailable()) {
            MRGSThreadUtil.runOnUiThread(runnable);
            return;
        }
        // If billing service was disconnected, we try to reconnect 1 time.
        requestQueue.add(runnable);
        connectToService();
    }

    /**
     * A null id returns empty before touching the map, because
     * `ConcurrentHashMap.containsKey(null)` throws `NullPointerException`. Unknown ids also return
     * empty.
     */
    private Optional<HuaweiBillingProduct> getProductInfoInternal(String productId) {
        MRGSLog.function();
        final Optional<HuaweiBillingProduct> item;
        if (productId != null && products.containsKey(productId)) {
            final HuaweiBillingProduct value = products.get(productId);
            MRGSLog.d("getProductInfoInternal item is: " + value);
            item = Optional.ofNullable(value);
        } else {
            MRGSLog.d("getProductInfoInternal item is: " + null);
            item = Optional.empty();
        }
        return item;
    }

    /**
     * Reflects only the outcome of the last environment check; it does not probe the service.
     */
    private boolean isBillingAvailable() {
        MRGSLog.d("isBillingAvailable: " + connected);
        return connected;
    }

    /**
     * Logs the raw purchase JSON, signature and payload at the verbose purchase level.
     */
    private void logPurchase(String purchaseData, String dataSignature, String payload) {
        MRGSLog.vp("purchaseData = " + purchaseData);
        MRGSLog.vp("dataSignature = " + dataSignature);
        MRGSLog.vp("payload = " + payload);
    }

    /**
     * Clears both flags, logs a message chosen by status code, and still empties the queue so that
     * waiting work is not held forever.
     */
    private void onBillingSetupFailed(Exception e) {
        MRGSLog.d(TAG + " onBillingSetupFailed");
        connecting = false;
        connected = false;
        String message;
        if (e instanceof IapApiException) {
            IapApiException iapApiException = (IapApiException) e;
            Status status = iapApiException.getStatus();
            if (status.getStatusCode() == 60050) {
                //go to login
                message = TAG + " connection failed, case: " + e;
            } else if (status.getStatusCode() == 60054) {
                //this user's account does not support HUAWEI IAP
                message = TAG + " connection failed, case: The current region does not support HUAWEI IAP.";
            } else {
                //other external error
                message = TAG + " connection failed, case: " + e;
            }
        } else {
            //other external error
            message = TAG + " connection failed, case: " + e;
        }
        MRGSLog.d(message);
        // Queued work runs here although `connected` is false.
        proceedRequestQueue();
    }

    /**
     * Code 0 marks the client connected. The result is kept either way, because
     * `sendRequestToServer` reads the carrier id from it.
     */
    private void onBillingSetupFinished(final IsEnvReadyResult isEnvReadyResult) {
        connecting = false;
        connected = isEnvReadyResult.getReturnCode() == 0; // success, environment is ready
        envReadyResult = isEnvReadyResult;
        final String message;
        if (!connected) {
            final Status status = isEnvReadyResult.getStatus();
            // A missing status is logged as code -1 with "unknown error" instead of failing.
            final int code = status != null ? status.getStatusCode() : -1;
            final String msg = status != null ? status.getStatusMessage() : "unknown error";
            message = TAG + String.format(" can not connect to billing service cause code=%d and message=%s ", code, msg);
        } else {
            message = TAG + " onBillingSetupFinished";
        }
        MRGSLog.d(message);

        proceedRequestQueue();
    }

    /**
     * Shared by the purchase flow (on a background thread) and the restore loop. It parses the
     * purchase JSON and dispatches on purchase state: 0 goes to completion, `Integer.MIN_VALUE`
     * goes to pending, and any other state is reported as a failure with code 0.
     */
    final void proceedPurchase(PurchaseResultInfo result) {
        MRGSLog.function();
        final InAppPurchaseData purchaseData;
        try {
            purchaseData = new InAppPurchaseData(result.getInAppPurchaseData());
        } catch (Exception e) {
            MRGSLog.d(TAG + " proceedPurchase failed: " + e);
            // A parse failure has no SKU of its own, so the current request's product is used.
            // `getProductInfo` may return null here, and `requestFail` then reports an empty SKU.
            final String skuId = currentPurchaseRequest.isPresent() ?
                    currentPurchaseRequest.get().getProductId() : "";
            final MRGSBillingProduct wrongProduct = getProductInfo(skuId);
            final MRGSError error = MRGSBillingError.MRGSBillingError(
                    3, "" + e);
            requestFail(error, wrongProduct, false);
            return;
        }
        int state = purchaseData.getPurchaseState();
        switch (state) {
            case 0:
                purchaseComplete(purchaseData, result);
                break;
            case Integer.MIN_VALUE:
                purchasePending(purchaseData, result);
                break;
            default:
                final MRGSError error = MRGSBillingError.MRGSBillingError(
                        0,
                        "proceedPurchase state: " + purchaseData.getPurchaseState());
                requestFail(error, getProductInfo(purchaseData.getProductId()), false);
        }
    }

    /**
     * Moves parsing and verification off the thread that delivered the purchase update.
     */
    private void proceedPurchasesAsync(PurchaseResultInfo result) {
        MRGSLog.function();
        MRGSThreadUtil.invokeInBackground(() -> proceedPurchase(result));
    }

    /**
     * Ties the error to the current request's SKU, or to a null product when that SKU is not
     * loaded.
     */
    private void proceedPurchasesError(int responseCode, String debugMessage) {
        MRGSLog.function();
        MRGSLog.error("proceedPurchasesError: " + debugMessage);
        final String skuId = currentPurchaseRequest.isPresent()
                ? currentPurchaseRequest.get().getProductId() : "";
        final Optional<HuaweiBillingProduct> item = getProductInfoInternal(skuId);
        final MRGSError error = MRGSBillingError.HuaweiError(responseCode, debugMessage);
        requestFail(error, item.isPresent() ? item.get() : null, false);
    }

    /**
     * Copies the queue and then clears it, so that work added while the copy is posted goes to the
     * live queue for the next check. Copied items are posted to the UI thread in FIFO order.
     */
    private void proceedRequestQueue() {
        final LinkedList<Runnable> requests = new LinkedList<>(requestQueue);
        requestQueue.clear();

        while (!requests.isEmpty()) {
            MRGSThreadUtil.runOnUiThread(requests.poll());
        }
    }

    /**
     * Copies the order id, raw JSON and token onto the cached product and builds a result that
     * carries the stored payload. A transaction already recorded as sent for the current user
     * reports success at once. Otherwise the result is stored and the receipt goes to the server,
     * and success is reported only after consume or ownership check.
     */
    private void purchaseComplete(InAppPurchaseData purchaseData, PurchaseResultInfo result) {
        MRGSLog.function();

        final String skuId = purchaseData.getProductId();
        final Optional<HuaweiBillingProduct> optionalProduct = getProductInfoInternal(skuId);

        if (optionalProduct.isPresent()) {
            HuaweiBillingProduct product = optionalProduct.get();
            product.transactionId = purchaseData.getOrderID();
            product.rawPurchaseInfo = result.getInAppPurchaseData();
            product.purchaseToken = purchaseData.getPurchaseToken();

            final String purchaseDataJson = result.getInAppPurchaseData();
            final String dataSignature = result.getInAppDataSignature();
            final String developerPayload = payloads.getPayload(skuId).orElse("");
            logPurchase(purchaseDataJson, dataSignature, developerPayload);

            BankTransaction bankTransaction = new BankTransaction();
            bankTransaction.setTransactionId(purchaseData.getOrderID());
            bankTransaction.setRawPurchaseResult(purchaseDataJson);
            bankTransaction.setSignature(dataSignature);

            final Optional<MRGSBankPurchaseResult> optionalResult =
                    Optional.of(new BankPurchaseResult(product.getSku(), product, bankTransaction, developerPayload));

            // The key is the order id plus the current user id, with "" when no user is logged in.
            boolean trSent = transactions.isTransactionSent(
                    bankTransaction.getTransactionIdentifier(),
                    MRGSUsers.getInstance()
                            .getCurrentUserIdOptional()
                            .orElse("")
            );

            if (trSent) {
                callPurchaseSuccessfulDelegate(optionalResult);
            } else {
                // Stored before sending so the server-success path can find it. Keyed by SKU, so a
                // second purchase of the same SKU overwrites the first result.
                purchaseResults.put(skuId, optionalResult.get());
                sendRequestToServer(purchaseData, result, product, developerPayload);
            }
        } else {
            // The internal lookup already failed, so `getProductInfo` yields null here and the
            // failure carries an empty SKU.
            final MRGSBillingProduct wrongProduct = getProductInfo(skuId);
            final MRGSError billingError = MRGSBillingError.MRGSBillingError(
                    3,
                    "[MRGS] purchaseComplete. Ошибка при покупке item is null");
            requestFail(billingError, wrongProduct, false);
        }
    }

    /**
     * A pending purchase is neither verified nor stored. An unknown SKU falls back to an id-only
     * product, and the result goes straight to the pending callback.
     */
    private void purchasePending(InAppPurchaseData purchaseData, PurchaseResultInfo result) {
        // Process pending.
        final BankTransaction bankTransaction = new BankTransaction();
        bankTransaction.setTransactionId(purchaseData.getOrderID());
        bankTransaction.setSignature(result.getInAppDataSignature());
        final String skuId = purchaseData.getProductId();
        final Optional<HuaweiBillingProduct> optionalProduct = getProductInfoInternal(skuId);
        final MRGSBillingProduct product = optionalProduct.isPresent() ?
                optionalProduct.get() : new BillingProduct(skuId);
        final String developerPayload = payloads.getPayload(skuId).orElse("");
        final MRGSBankPurchaseResult purchaseResult = new BankPurchaseResult(skuId, product, bankTransaction, developerPayload);
        callPurchasePendingDelegate(purchaseResult);
    }

    /**
     * Builds a failed result from the item's transaction data and the stored payload, then sends
     * it to the failed callback, which also counts toward a running restore. Every call here
     * passes `false`, so `MRGSPayLog` forwards the error text each time.
     */
    private void requestFail(final MRGSError billingError, MRGSBillingProduct item, boolean shouldSendToServer) {
        MRGSLog.function(true);
        MRGSPayLog.log("requestFail", "Answer from server " + billingError.getErrorText(), item);
        if (!shouldSendToServer) {
            MRGSPayLog.instance().sendToServer(billingError.getErrorText());
        }
        // A null item, as from null SKUs or unknown products, is reported with an empty SKU.
        final String skuId = item != null ? item.getSku() : "";
        final MRGSBankTransaction bankTransaction = BillingUtils.toTransaction(item);
        String developerPayload = payloads.getPayload(item != null ? item.getSku() : null)
                .orElse("");
        final MRGSBankPurchaseResult response =
                new BankPurchaseResult(skuId, item, bankTransaction, billingError, developerPayload);
        callPurchaseFailedDelegate(response);
    }

    /**
     * Runs after server acceptance. The "cons" type is consumed without being recorded. Every
     * other type is recorded as sent for the current user before the ownership check, so a later
     * restore of it skips the server.
     */
    private void requestSuccess(final HuaweiBillingProduct item) {
        MRGSLog.function(true);
        if (item.getType().equals("cons")) {
            consumeBoughtItemAsync(item);
        } else {
            final String userId = MRGSUsers.getInstance()
                    .getCurrentUserIdOptional()
                    .orElse("");
            transactions.saveTransaction(item.transactionId, userId);
            acknowledgeBoughtItemAsync(item);
        }
    }

    /**
     * Builds the receipt-check request and puts it in the transfer buffer. The answer arrives
     * through the `requestSuccess` and `requestFail` overrides that take a SKU, and both remove
     * the SKU from `productsOnVerification`.
     */
    private void sendRequestToServer(
            InAppPurchaseData purchaseData,
            PurchaseResultInfo purchaseResultInfo,
            final HuaweiBillingProduct item,
            String developerPayload) {
        // The SKU is already waiting for an answer, so a duplicate delivery or a second restore
        // pass sends nothing and stores no new callback path.
        if (productsOnVerification.contains(purchaseData.getProductId())) {
            return;
        }

        // The receipt is a JSON object with the signature and the raw purchase data as strings.
        final MRGSMap receipt = new MRGSMap()
                .addObject("signature", purchaseResultInfo.getInAppDataSignature())
                .addObject("data", purchaseResultInfo.getInAppPurchaseData());
        String signatureAndReceiptJson = MRGSJson.stringWithMap(receipt);

        long priceMicro = item.getProductInfo().getMicrosPrice();
        String priceCurrencyCode = item.getProductInfo().getCurrency();

        final MRGSRequest.BankCheckReceipt billingParams2Send = new MRGSRequest.BankCheckReceipt(false);
        // Micros are used only with a positive value and a currency. Example: 990000 micros times
        // 1e-6 gives a price of 0.99. Otherwise the product's own `price` field is sent.
        if (priceMicro > 0 && !MRGSStringUtils.isEmpty(priceCurrencyCode)) {
            billingParams2Send.setPrice(priceMicro * 1e-6, priceCurrencyCode);
        } else {
            billingParams2Send.setPrice(item.price);
        }
        billingParams2Send.setProductDescription(item.description)
                .setProductTitle(item.title)
                .setProductSku(item.sku)
                .setTransactionReceipt(signatureAndReceiptJson)
                .setTransactionId(purchaseData.getPurchaseToken())
                .setDeveloperPayload(developerPayload)
                .setBilling("huawei");

        // The carrier id is attached only after an environment check has stored a result with a
        // non-empty id.
        if (envReadyResult != null && MRGSStringUtils.isNotEmpty(envReadyResult.getCarrierId())) {
            billingParams2Send.setCarrierId(envReadyResult.getCarrierId());
        }

        // Both branches end with "" when no user is known.
        final String safeUserId;
        if (item.type.equals("cons")) {
            //  в developerPayload положено userId при покупке
            safeUserId = payloads.retrieveUserFromPayload(item.getSku())
                    .orElse(MRGSUsers.getInstance()
                            .getCurrentUserIdOptional().orElse(""));
        } else {
            // если subscription или non-cons, то пытаемся получить пользователя легко
            safeUserId = MRGSUsers.getInstance()
                    .getCurrentUserIdOptional()
                    .orElse("");
        }
        billingParams2Send.setUserId(safeUserId);
        billingParams2Send.setProductType(item.type);
        billingParams2Send.setHuaweiPurchaseInfo(
                item.sku,
                purchaseData.getOrderID(),
                item.type,
                priceMicro,
                item.getCurrency()
        );

        MRGSLog.vp("billing params2Send = " + billingParams2Send.build());

        // The SKU is marked only after the request is fully built, just before it enters the
        // sending buffer.
        productsOnVerification.add(item.getSku());
        MRGSTransferManager.addToSendingBuffer(billingParams2Send);
        MRGSLog.d("Product info was send");
    }

    /**
     * Builds an id-only product and the payload from the current request. With no request there is
     * no product and the SKU is empty. The cancel is reported with error code 0.
     */
    private void userCanceledPurchases() {
        MRGSLog.function();

        final MRGSBillingProduct product;
        if (currentPurchaseRequest.isPresent()) {
            product = new BillingProduct(currentPurchaseRequest.get().getProductId());
        } else {
            product = null;
        }
        final String productSku = product != null ? product.getSku() : "";
        final Optional<String> payloadOptional = currentPurchaseRequest.isPresent()
                ? currentPurchaseRequest.get().getDeveloperPayload() : Optional.of("");
        // Treats both a null and an empty `Optional` as an empty payload.
        final String developerPayload = payloadOptional == null || !payloadOptional.isPresent()
                ? "" : payloadOptional.get();
        final MRGSBankPurchaseResult response =
                new BankPurchaseResult(productSku, product,
                        MRGSBillingError.MRGSBillingError(0, "User canceled purchase"),
                        developerPayload);
        callPurchaseCanceledDelegate(response);
    }

    /**
     * Affects only product loads finished after this call.
     */
    @Override
    public void autoRestoreTransactions(boolean autoRestoreTransactions) {
        MRGSLog.d(TAG + " autoRestoreTransactions is "
                + (autoRestoreTransactions ? "enabled" : "disabled"));
        this.autoRestoreTransactions = autoRestoreTransactions;
    }

    /**
     * A null request is reported as a failure with a null product instead of throwing.
     */
    @Override
    public void buyItem(MRGSBankPurchaseRequest purchaseRequest) {
        if (purchaseRequest == null) {
            final MRGSError billingError = MRGSBillingError.MRGSBillingError(
                    3,
                    "MRGSBankPurchaseRequest can not be null");
            requestFail(billingError, null, false);
        } else {
            buyItemInternal(purchaseRequest);
        }
    }

    @Override
    public void buyItem(String sku) {
        MRGSLog.function();
        buyItem(sku, "");
    }

    /**
     * A null SKU fails with `InvalidProductIdentifier`. The one-argument overload passes an empty
     * payload.
     */
    @Override
    public void buyItem(String sku, String developerPayload) {
        MRGSLog.function();
        if (sku == null) {
            final MRGSError billingError = MRGSBillingError.MRGSBillingError(
                    MRGSBillingError.InvalidProductIdentifier,
                    "Sku can not be null");
            requestFail(billingError, null, false);
            return;
        }
        buyItemInternal(new MRGSBankPurchaseRequest(sku, developerPayload));
    }

    @Override
    public String getBillingName() {
        return "huawei";
    }

    /**
     * Returns null for null or unknown SKUs.
     */
    @Override
    public MRGSBillingProduct getProductInfo(String productSku) {
        return getProductInfoInternal(productSku).orElse(null);
    }

    /**
     * When connected, the callback runs at once on the caller's thread. Otherwise it runs on the
     * UI thread after the pending environment check and reports whatever `connected` then holds,
     * which may still be false.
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

    @Override
    public boolean isBillingAvailable(Context context) {
        MRGSLog.function();
        return isBillingAvailable();
    }

    /**
     * Only code 0 with a non-null result counts as a purchase. Code 0 with a null result falls to
     * the error branch with message "unknown".
     */
    @Override
    public void onPurchasesUpdated(int responseCode, PurchaseResultInfo result) {
        MRGSLog.function();

        if (responseCode == 0 && result != null) {
            BillingMetrics.logPurchasedEvent();
            proceedPurchasesAsync(result);
        } else if (responseCode == 60000) {
            // purchase cancelled by the user
            BillingMetrics.logCanceledEvent();
            userCanceledPurchases();
        } else {
            BillingMetrics.logFailedEvent();
            String debugMessage = "";
            if (result != null) {
                debugMessage = result.getErrMsg();
            } else {
                debugMessage = "unknown";
            }
            proceedPurchasesError(responseCode, debugMessage);
        }
    }

    @Override
    public void onStart() {
        MRGSLog.function();
        // Each start tries to connect again; this is a no-op while connected or connecting.
        connectToService();

    }

    @Override
    public void onStop() {
        MRGSLog.function();
        // Do nothing
    }

    /**
     * Uses a client built from the given activity rather than `billingClient`. A null result does
     * nothing, and a failure is only logged; no delegate callback fires either way.
     */
    @Override
    public void openSubscriptionManager(Activity activity) {
        StartIapActivityReq req = new StartIapActivityReq();
        // subscription management screen
        req.setType(2);
        final IapClient client = Iap.getIapClient(activity);
        Task<StartIapActivityResult> task = client.startIapActivity(req);
        task.addOnSuccessListener(result -> {
                    if (result != null) {
                        result.startActivity(activity);
                    }
                })
                .addOnFailureListener(e -> MRGSLog.d("Huawei startIapActivity onFailure: " + e.getMessage()));

    }

    @Override
    public void redeemPromoCode(String promo) {
        //no need
    }

    /**
     * Server rejection of a receipt. A null SKU falls back to the current request. A known product
     * has only its SKU removed from `productsOnVerification`. An unknown one clears the whole
     * list, so every pending SKU can be sent again.
     */
    @Override
    public void requestFail(int errorCode, String message, String sku, MRGSMap validationInfo) {
        Optional<HuaweiBillingProduct> product;
        final String productSku;
        if (sku == null && currentPurchaseRequest.isPresent()) {
            productSku = currentPurchaseRequest.get().getProductId();
        } else {
            productSku = sku;
        }
        product = getProductInfoInternal(productSku);

        if (!product.isPresent()) {
            productsOnVerification.clear();
        } else {
            productsOnVerification.remove(productSku);
        }

        final MRGSError error = MRGSBillingError.MRGSBillingError(errorCode, message);
        requestFail(error, product.isPresent() ? product.get() : null, false);
    }

    /**
     * An empty request fails at once without connecting. Otherwise the collector runs once the
     * service is available. Its products are stored before the delegate sees them, and every
     * requested SKU absent from the answer is listed as invalid.
     */
    @Override
    public void requestProductsInfo(final MRGSBankProductsRequest request) {
        MRGSLog.function();

        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).loadProducts();

        if (request.isEmpty()) {
            final MRGSBankProductsResponse response = BankProductsResponse.newInstance(
                    MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier,
                    "productsRequest with empty products"));
            callLoadProductsFinishedFailedDelegate(response);
            return;
        }
        executeServiceRequest(() ->
                new SkuDetailsCollector(request, billingClient, new MRGSProductsDetailsListener() {

                    @Override
                    public void onSkuDetailsError(MRGSError error) {
                        callLoadProductsFinishedFailedDelegate(BankProductsResponse.newInstance(error));
                    }

                    @Override
                    public void onSkuDetailsResponse(List<HuaweiBillingProduct> details) {
                        for (HuaweiBillingProduct productInfo : details) {
                            addProductInfo(productInfo);
                        }

                        final LinkedList<String> invalidSkuList = new LinkedList<>();
                        final HashSet<String> loadedSkus = new HashSet<>();

                        for (HuaweiBillingProduct item : details) {
                            loadedSkus.add(item.getSku());
                        }
                        // Example: request A, B and C, with details returned for A and C, yields
                        // an invalid list of [B]. SKUs with an unrecognised type are never
                        // queried, so they always end up invalid.
                        for (MRGSPair<String, String> product : request.getItems()) {
                            if (!loadedSkus.contains(product.first)) {
                                invalidSkuList.add(product.first);
                            }
                        }

                        final BankProductsResponse response =
                                BankProductsResponse.newInstance(details, invalidSkuList);
                        callLoadProductsFinishedDelegate(response);
                    }
                })
                        .collect()
        );
    }

    /**
     * Server acceptance of a receipt. An unknown SKU clears `productsOnVerification` and is
     * reported as a failure with code 3. A known SKU is removed from the list and then goes on to
     * consume or ownership check.
     */
    @Override
    public void requestSuccess(String answer, String errSku, MRGSMap validationInfo) {
        MRGSLog.function(true);
        MRGSLog.d(TAG + " requestSuccess answer: " + answer);
        final Optional<HuaweiBillingProduct> mrgsItem = getProductInfoInternal(errSku);
        if (!mrgsItem.isPresent()) {
            MRGSError error = MRGSBillingError.MRGSBillingError(
                    3,
                    "Unknown sku: " + errSku);
            productsOnVerification.clear();
            requestFail(error, new BillingProduct(errSku), false);
        } else {
            productsOnVerification.remove(errSku);
            requestSuccess(mrgsItem.get());
        }
    }

    /**
     * Needs products already loaded and no restore running. The flag is set before scheduling, so
     * calls made while waiting for a connection are refused. Each owned purchase then passes
     * through `proceedPurchase`, and its delegate outcome counts toward completion.
     */
    @Override
    public void restoreTransaction() {
        MRGSLog.function();

        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).restoreTransactions();

        if (products.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty");
            return;
        }
        if (restoreTransactionRunning) {
            MRGSLog.d("restoreTransaction is already running");
            return;
        }
        restoreTransactionRunning = true;
        executeServiceRequest(() -> MRGSThreadUtil.invokeInBackground(() -> {
            // Drops entries left over from an earlier run before the new list is added.
            purchasesToBeRestored.clear();
            new OwnedPurchasesCollector(billingClient, new MRGSSkuDetailsListener() {
                @Override
                public void onSkuDetailsError(MRGSError error) {
                    // The flag is reset so restore can run again, and the restore ends.
                    restoreTransactionRunning = false;
                    MRGSLog.d("restoreTransaction error, cause: " + error.getErrorText());
                    callTransactionRestoreComplete();
                }

                @Override
                public void onSkuDetailsResponse(List<PurchaseResultInfo> purchases) {
                    purchasesToBeRestored.addAll(purchases);
                    // No owned purchases at all ends the restore immediately.
                    if (purchasesToBeRestored.isEmpty()) {
                        MRGSLog.d("restoreTransaction list is empty");
                        restoreTransactionRunning = false;
                        callTransactionRestoreComplete();
                    } else {
                        // `proceedPurchase` callbacks may poll this queue during the loop.
                        // `ConcurrentLinkedQueue` iterators are weakly consistent, so the loop
                        // does not throw `ConcurrentModificationException`.
                        for (PurchaseResultInfo item : purchasesToBeRestored) {
                            proceedPurchase(item);
                        }
                    }
                }
            }).collect();

        }));
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        MRGSLog.function();
        // Passing null clears the delegate, and later outcomes are then dropped.
        this.delegate = Optional.ofNullable(delegate);
    }

    @Override
    public void startConnection() {
        // Same effect as `onStart`: at most one environment check at a time.
        connectToService();
    }

    /**
     * Fetches owned purchases for consumable, non-consumable and subscription types in that order,
     * one request at a time. Each success appends its entries and starts the next request. The
     * first failure reports an error and drops everything gathered so far.
     */
    private static class OwnedPurchasesCollector
            implements OnSuccessListener<OwnedPurchasesResult>, OnFailureListener {
        final private Queue<Integer> types;
        final private IapClient client;
        final private MRGSSkuDetailsListener listener;
        final private List<PurchaseResultInfo> validItems;

        OwnedPurchasesCollector(IapClient client, MRGSSkuDetailsListener listener) {
            this.types = new LinkedList<>();
            this.validItems = new ArrayList<>();
            this.client = client;
            this.listener = listener;
            types.add(IapClient.PriceType.IN_APP_CONSUMABLE);
            types.add(IapClient.PriceType.IN_APP_NONCONSUMABLE);
            types.add(IapClient.PriceType.IN_APP_SUBSCRIPTION);
        }

        /**
         * Pairs each purchase JSON with the signature at the same index of the signature list.
         */
        private void fillResult(OwnedPurchasesResult ownedPurchasesResult) {

            for (int i = 0; i < ownedPurchasesResult.getInAppPurchaseDataList().size(); i++) {
                PurchaseResultInfo result = new PurchaseResultInfo();
                String data = ownedPurchasesResult.getInAppPurchaseDataList().get(i);
                String signature = ownedPurchasesResult.getInAppSignature().get(i);
                result.setInAppPurchaseData(data);
                result.setInAppDataSignature(signature);
                validItems.add(result);
            }
        }

        /**
         * Each call sends one request, and the success callback calls `collect` again. Example:
         * with three types, the fourth call finds the queue empty and delivers the combined list.
         */
        void collect() {
            Integer next = types.poll();
            if (next == null) {
                listener.onSkuDetailsResponse(validItems);
                return;
            }
            OwnedPurchasesReq req = new OwnedPurchasesReq();
            req.setPriceType(next);
            Task<OwnedPurchasesResult> task = client.obtainOwnedPurchases(req);
            task.addOnSuccessListener(this);
            task.addOnFailureListener(this);
        }

        @Override
        public void onFailure(Exception e) {
            MRGSLog.error("Error restore transactions. Response message: " + e.getMessage());
            listener.onSkuDetailsError(MRGSBillingError.HuaweiError(1, e.getMessage()));
        }

        @Override
        public void onSuccess(OwnedPurchasesResult ownedPurchasesResult) {
            // A null result or a null data list adds nothing but still moves on to the next type.
            if (ownedPurchasesResult != null && ownedPurchasesResult.getInAppPurchaseDataList() != null) {
                fillResult(ownedPurchasesResult);
            }
            collect();
        }
    }

    /**
     * Callback pair for `OwnedPurchasesCollector`: one full purchase list, or one error.
     */
    public interface MRGSSkuDetailsListener {

        void onSkuDetailsResponse(List<PurchaseResultInfo> purchases);

        void onSkuDetailsError(MRGSError error);
    }

    /**
     * Groups the requested SKUs by their type string into at most three product-info requests sent
     * one after another. It keeps each SKU's requested type so that returned products can be
     * labelled. A SKU listed twice keeps the type given last in `skusWithTypes`.
     */
    private static class SkuDetailsCollector
            implements OnSuccessListener<ProductInfoResult>, OnFailureListener {

        final private Queue<MRGSPair<Integer, List<String>>> items;
        final private IapClient client;
        final private MRGSProductsDetailsListener listener;
        final private ArrayList<HuaweiBillingProduct> validItems;
        private final TreeMap<String, String> skusWithTypes = new TreeMap<>();


        SkuDetailsCollector(MRGSBankProductsRequest productsRequest, IapClient client,
                            MRGSProductsDetailsListener listener) {

            this.items = new LinkedList<>();
            this.client = client;
            this.listener = listener;
            // Presized to the request count, which is the most products that can come back for
            // distinct SKUs.
            this.validItems = new ArrayList<>(productsRequest.getItems().size());

            List<String> consList = new ArrayList<>();
            List<String> nonConsList = new ArrayList<>();
            List<String> subList = new ArrayList<>();

            for (MRGSPair<String, String> item : productsRequest.getItems()) {
                skusWithTypes.put(item.first, item.second);

                // Only "cons", "noncons" and "subs" are queried; any other type is just logged and
                // skipped.
                switch (item.second) {
                    case "cons":
                        consList.add(item.first);
                        break;
                    case "noncons":
                        nonConsList.add(item.first);
                        break;
                    case "subs":
                        subList.add(item.first);
                        break;
                    default:
                        MRGSLog.vp(TAG + " unknown product type: " + item.first);
                }
            }
            // Empty groups send no request. Example: only "cons" and "subs" SKUs make two
            // requests. If no type is recognised, `collect` answers at once with an empty list.
            if (!consList.isEmpty()) {
                items.add(new MRGSPair(IapClient.PriceType.IN_APP_CONSUMABLE, consList));
            }
            if (!nonConsList.isEmpty()) {
                items.add(new MRGSPair(IapClient.PriceType.IN_APP_NONCONSUMABLE, nonConsList));
            }
            if (!subList.isEmpty()) {
                items.add(new MRGSPair(IapClient.PriceType.IN_APP_SUBSCRIPTION, subList));
            }
        }

        private void fillResult(List<ProductInfo> productInfoList) {
            for (ProductInfo productInfo : productInfoList) {
                HuaweiBillingProduct product = HuaweiBillingProduct.fromProductInfo(productInfo);
                // The type comes from the request rather than from Huawei's answer, and it is null
                // for a product id that was not requested.
                product.type = skusWithTypes.get(productInfo.getProductId());
                validItems.add(product);
            }
        }

        /**
         * Each call handles one price-type group. The final call, with the queue empty, delivers
         * every product gathered.
         */
        void collect() {
            MRGSPair<Integer, List<String>> next = items.poll();
            if (next == null) {
                listener.onSkuDetailsResponse(validItems);
                return;
            }
            ProductInfoReq req = new ProductInfoReq();
            // One request per price type.
            req.setPriceType(next.first);
            req.setProductIds(next.second);
            Task<ProductInfoResult> task = client.obtainProductInfo(req);
            task.addOnSuccessListener(this);
            task.addOnFailureListener(this);
        }

        /**
         * Stops the chain; products already gathered from earlier groups are not delivered.
         */
        @Override
        public void onFailure(Exception e) {
            MRGSLog.error("Error loading skuDetails. Response message: " + e.getMessage());
            listener.onSkuDetailsError(MRGSBillingError.HuaweiError(1, e.getMessage()));
        }

        @Override
        public void onSuccess(ProductInfoResult productInfoResult) {
            // A null result adds nothing, and the remaining groups are still requested.
            if (productInfoResult != null) {
                fillResult(productInfoResult.getProductInfoList());
            }
            collect();
        }
    }

    /**
     * Callback pair for `SkuDetailsCollector`: one list of loaded products, or one error.
     */
    public interface MRGSProductsDetailsListener {

        void onSkuDetailsResponse(List<HuaweiBillingProduct> purchases);

        void onSkuDetailsError(MRGSError error);
    }
}
