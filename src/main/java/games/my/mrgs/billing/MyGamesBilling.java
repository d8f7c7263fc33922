/*
 * Connects the SDK's billing API to a BillingClient, which the constructor builds with this object
 * as its purchase listener and then connects. requestProductsInfo runs an inner ProductsCollector
 * that queries the client for the requested SKUs, caches the returned items in the products map
 * and keeps the store title for later purchases. buyItemInternal checks the cached product,
 * current activity, user and payload size, stores the payload per SKU, then starts the purchase
 * from a device-id callback. The outcome comes back through onPurchasesUpdated, which routes it to
 * the success, pending, cancel or failure path. Products must be loaded before buying, because a
 * SKU missing from the cache fails at once.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.MRGSBilling.MRGSBillingAvailableCallback;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsResponse;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult;
import games.my.mrgs.billing.internal.BillingDiagnostic;
import games.my.mrgs.billing.internal.Collector;
import games.my.mrgs.billing.internal.Collector.ResultCallback;
import games.my.mrgs.billing.internal.MRGSPayLog;
import games.my.mrgs.billing.internal.PayloadStorage;
import games.my.mrgs.billing.internal.mygames.BillingClient;
import games.my.mrgs.billing.internal.mygames.OnProductResponseListener;
import games.my.mrgs.billing.internal.mygames.OnPurchasesUpdatedListener;
import games.my.mrgs.billing.internal.mygames.OperationResult;
import games.my.mrgs.billing.internal.mygames.Product;
import games.my.mrgs.billing.internal.mygames.ProductsParams;
import games.my.mrgs.billing.internal.mygames.Purchase;
import games.my.mrgs.billing.internal.mygames.PurchaseParams;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.internal.api.RestClient;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The constructor registers this instance as the client's listener, so every purchase outcome
 * arrives in onPurchasesUpdated.
 */
final class MyGamesBilling extends MRGSMyGamesBilling implements OnPurchasesUpdatedListener
{
    /**
     * Holds the last request passed to buyItemInternal, even one that then failed validation; the
     * cancel and error paths read it because those callbacks carry no purchase.
     */
    private Optional<MRGSBankPurchaseRequest> currentPurchaseRequest = Optional.empty();
    private final BillingClient client;
    private MRGSBillingDelegate delegate;
    /**
     * Cache keyed by SKU, filled only by successful product loads; purchase handling reads it on a
     * background thread, and a null key would throw here, which is why getProductInfo guards null.
     */
    private final Map<String, MyGamesPurchaseItem> products = new ConcurrentHashMap<>();
    /**
     * Developer payloads keyed by product id and read back by purchase SKU, so a second purchase
     * of the same SKU replaces the stored payload.
     */
    private final PayloadStorage payloads = new PayloadStorage();

    /**
     * Title from the most recent successful product response, sent as the store title with every
     * purchase; it stays null until a product load succeeds.
     */
    private String currentWebTitle;

    MyGamesBilling()
    {
        // The cast requires the service instance to be an MRGServiceImpl; any other implementation
        // throws ClassCastException here.
        MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();
        Context context = MRGService.getAppContext();
        MRGSHost host = service.getHost();
        RestClient restClient = TransferManager.getClient();

        client = BillingClient.newBuilder(context)
                .setRestClient(restClient)
                .setHost(host)
                .setListener(this)
                .build();

        client.startConnection();
    }

    private void addProductInfo(MyGamesPurchaseItem productInfo)
    {
        MRGSLog.function();
        MRGSLog.d("add item sku: " + productInfo.getSku() + "; item: " + productInfo);
        // An existing entry for the same SKU is replaced, so reloading products refreshes the
        // cached item.
        products.put(productInfo.getSku(), productInfo);
        MRGSLog.d("size: " + products.size());
    }

    private void buyItemInternal(MRGSBankPurchaseRequest request)
    {
        MRGSLog.function();

        // The diagnostic is recorded before validation, so it also counts requests that fail
        // below.
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).buyProduct();

        // Set before the checks so that a later cancel or error callback can still find the
        // requested product id.
        currentPurchaseRequest = Optional.of(request);

        // The cast holds because only MyGamesPurchaseItem values are put into the cache; null
        // means the SKU was never loaded or was reported invalid.
        final MyGamesPurchaseItem productInfo = (MyGamesPurchaseItem) getProductInfo(request.getProductId());
        if (productInfo == null)
        {
            MRGSBillingError error = MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier,
                    "Invalid SKU: " + request.getProductId());
            // No cached product exists, so a bare BillingProduct built from the id carries the SKU
            // into the failure result.
            requestFail(error, new BillingProduct(request.getProductId()));
            return;
        }

        // The activity is captured now and used later inside the asynchronous device-id callback.
        final Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null)
        {
            MRGSBillingError error = MRGSBillingError.MRGSBillingError(1,
                    "[MRGS] BuyItem: activity is null");
            requestFail(error, productInfo);
            return;
        }

        Optional<String> currentUserIdOptional = MRGSUsers.getInstance().getCurrentUserIdOptional();
        if (!currentUserIdOptional.isPresent())
        {
            requestFail(MRGSBillingError.unknownUser(), productInfo);
            return;
        }

        String payload = request.getDeveloperPayload().orElse(null);
        // The limit is counted in bytes of the platform default charset (UTF-8 on Android), not
        // characters: 200 Cyrillic characters encode to 400 bytes and are rejected.
        if (payload != null && payload.getBytes().length > 255)
        {
            final MRGSBillingError billingError = MRGSBillingError.MRGSBillingError(
                    1,
                    "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)");
            requestFail(billingError, productInfo);
            return;
        }

        // Stored before the purchase starts so the success and pending paths can attach it; a null
        // payload is passed on unchanged.
        payloads.putPayload(request.getProductId(), payload);

        BillingMetrics.logPurchasingEvent();

        final String developerPayload = payload;
        // The device id arrives asynchronously, so the purchase parameters are built only once it
        // is known.
        MRGSDevice.getInstance().getOpenUDID(deviceId ->
        {
            // currentWebTitle is read when this callback runs, so a product load that finishes in
            // between changes the title sent; the user id is the one checked above.
            final PurchaseParams params = PurchaseParams.newBuilder()
                    .setProduct(productInfo.getProduct())
                    .setAppId(MRGSApplication.getInstance().getAppId())
                    .setUserId(currentUserIdOptional.get())
                    .setDeveloperPayload(developerPayload)
                    .setMyGameAuthToken(games.my.mrgs.billing.internal.mygames.BillingUtils.retrieveMyGamesAuthToken())
                    .setDeviceId(deviceId)
                    .setCountry(MRGSDevice.getInstance().getCountry())
                    .setLanguage(MRGSDevice.getInstance().getLanguage())
                    .setAppVersionName(MRGSApplication.getInstance().getApplicationVersion())
                    .setAppVersionCode(MRGSApplication.getInstance().getApplicationBuild())
                    .setStoreTitle(currentWebTitle)
                    .build();

            // The result is not returned here; the client reports it later through
            // onPurchasesUpdated.
            client.purchase(activity, params);
        });
    }

    /**
     * Each delegate helper reads the delegate field inside the posted task, so a delegate set or
     * cleared before the task runs takes effect, and a null delegate drops the event.
     */
    private void callLoadProductsFinishedDelegate(MRGSBankProductsResponse response)
    {
        MRGSThreadUtil.runOnUiThread(() ->
        {
            MRGSBillingDelegate delegate = this.delegate;
            if (delegate != null)
            {
                delegate.onReceiveProductsResponse(response);
            }
        });
    }

    private void callLoadProductsFinishedFailedDelegate(MRGSBankProductsResponse response)
    {
        MRGSThreadUtil.runOnUiThread(() ->
        {
            MRGSBillingDelegate delegate = this.delegate;
            if (delegate != null)
            {
                delegate.onReceiveProductsError(response);
            }
        });
    }

    private void callPurchaseCanceledDelegate(MRGSBankPurchaseResult result)
    {
        MRGSThreadUtil.runOnUiThread(() ->
        {
            MRGSBillingDelegate delegate = this.delegate;
            if (delegate != null)
            {
                delegate.onReceiveCancelledPurchase(result);
            }
        });
    }

    private void callPurchaseFailedDelegate(MRGSBankPurchaseResult result)
    {
        MRGSThreadUtil.runOnUiThread(() ->
        {
            MRGSBillingDelegate delegate = this.delegate;
            if (delegate != null)
            {
                delegate.onReceiveFailedPurchase(result);
            }
        });
    }

    private void callPurchasePendingDelegate(MRGSBankPurchaseResult result)
    {
        MRGSThreadUtil.runOnUiThread(() ->
        {
            MRGSBillingDelegate delegate = this.delegate;
            if (delegate != null)
            {
                delegate.onReceivePendingPurchase(result);
            }
        });
    }

    private void callPurchaseSuccessfulDelegate(Optional<BankPurchaseResult> result)
    {
        // An empty Optional is dropped without any callback.
        if (result.isPresent())
        {
            MRGSBankPurchaseResult purchaseResult = result.get();
            MRGSThreadUtil.runOnUiThread(() ->
            {
                MRGSBillingDelegate delegate = this.delegate;
                if (delegate != null)
                {
                    delegate.onReceiveSuccessfulPurchase(purchaseResult);
                }
            });
        }
    }

    private void logPurchase(String itemDetails, String receipt, String developerPayload)
    {
        MRGSLog.function();
        MRGSLog.d("productInfo = " + itemDetails);
        MRGSLog.d("purchaseData = " + receipt);
        MRGSLog.d("payload = " + developerPayload);
    }

    private void proceedPurchase(Purchase purchase)
    {
        MRGSLog.function();

        // purchase states: 0 - unspecified, 1 - purchased, 2 - pending
        switch (purchase.getPurchaseState())
        {
            case Purchase.PurchaseState.PURCHASED:
                purchaseComplete(purchase);
                break;
            case Purchase.PurchaseState.PENDING:
                purchasePending(purchase);
                break;
            case Purchase.PurchaseState.UNSPECIFIED_STATE:
                MRGSBillingError error = MRGSBillingError.MRGSBillingError(0,
                        "proceedPurchase UNSPECIFIED_STATE");
                // The cache lookup may return null; requestFail then reports an empty product id.
                requestFail(error, getProductInfo(purchase.getSku()));
                break;
        }
    }

    private void proceedPurchasesAsync(List<Purchase> purchases)
    {
        MRGSLog.function();

        // The list is copied so that changes by the caller do not affect the loop; all purchases
        // are handled in order on one background task.
        final LinkedList<Purchase> copyList = new LinkedList<>(purchases);
        MRGSThreadUtil.invokeInBackground(() ->
        {
            for (Purchase purchase : copyList)
            {
                proceedPurchase(purchase);
            }
        });
    }

    private void proceedPurchasesError(int responseCode, String debugMessage)
    {
        MRGSLog.function();
        MRGSLog.error("proceedPurchasesError: " + debugMessage);
        // Without a current request the lookup uses "", which normally misses the cache, so the
        // failure carries a null product.
        MRGSBillingProduct billingProduct = getProductInfo(currentPurchaseRequest.isPresent()
                ? currentPurchaseRequest.get().getProductId() : "");
        // The client's response code is passed through into the error.
        MRGSBillingError error = MRGSBillingError.MyGamesBillingError(responseCode, debugMessage);
        requestFail(error, billingProduct);
    }

    private void purchaseComplete(Purchase purchase)
    {
        MRGSLog.function();
        MyGamesPurchaseItem productInfo = (MyGamesPurchaseItem) getProductInfo(purchase.getSku());

        if (productInfo != null)
        {
            // The product JSON is only logged; the receipt is the purchase JSON.
            String purchaseData = productInfo.getProduct().getOriginalJson();
            String receipt = purchase.getOriginalJson();
            // A SKU with no stored payload yields an empty string.
            String developerPayload = payloads.getPayload(purchase.getSku()).orElse("");

            logPurchase(purchaseData, receipt, developerPayload);

            BankTransaction transaction = new BankTransaction();
            transaction.setTransactionId(purchase.getOrderId());
            transaction.setRawPurchaseResult(purchase.getOriginalJson());

            // Writes the transaction id and raw receipt onto the cached item itself, so later
            // getProductInfo calls return it with these fields set.
            productInfo.transactionId = transaction.getTransactionIdentifier();
            productInfo.rawPurchaseInfo = transaction.getRawPurchaseResult();

            BankPurchaseResult result = new BankPurchaseResult(productInfo.getSku(), productInfo, transaction, developerPayload);

            callPurchaseSuccessfulDelegate(Optional.of(result));
        }
        else
        {
            // The repeated lookup below is again null, so the failure result carries an empty
            // product id.
            MRGSBillingError error = MRGSBillingError.MRGSBillingError(
                    3,
                    "[MRGS] purchaseComplete. Purchase item is null");
            requestFail(error, getProductInfo(purchase.getSku()));
        }
    }

    private void purchasePending(Purchase purchase)
    {
        BankTransaction transaction = new BankTransaction();
        transaction.setTransactionId(purchase.getOrderId());
        transaction.setRawPurchaseResult(purchase.getOriginalJson());

        // Unlike the completed path, an uncached SKU is still reported, using a placeholder
        // product built from the SKU.
        MRGSBillingProduct productInfo = getProductInfo(purchase.getSku());
        if (productInfo == null)
        {
            productInfo = new BillingProduct(purchase.getSku());
        }

        String developerPayload = payloads.getPayload(purchase.getSku()).orElse("");
        MRGSBankPurchaseResult result = new BankPurchaseResult(purchase.getSku(), productInfo, transaction, developerPayload);

        callPurchasePendingDelegate(result);
    }

    private void requestFail(MRGSError error, MRGSBillingProduct productInfo)
    {
        MRGSLog.function(true);

        // Every failure is logged and sent to the server before the delegate is called.
        MRGSPayLog.log("requestFail", "Answer from server " + error.getErrorText(), productInfo);
        MRGSPayLog.instance().sendToServer(error.getErrorText());

        // A null product gives an empty id and a null-key payload lookup; the result carries the
        // error in place of a transaction.
        String productId = productInfo != null ? productInfo.getSku() : "";
        MRGSBankPurchaseResult result = new BankPurchaseResult(productId, productInfo, error, payloads
                .getPayload(productInfo != null ? productInfo.getSku() : null).orElse(""));
        callPurchaseFailedDelegate(result);
    }

    private void userCanceledPurchases()
    {
        MRGSLog.function();

        // The product comes from the last request rather than from the client, since a cancel
        // carries no purchase.
        String productId = currentPurchaseRequest.isPresent() ? currentPurchaseRequest.get().getProductId() : "";
        MRGSBillingProduct billingProduct = getProductInfo(productId);
        MRGSBillingError error = MRGSBillingError.MRGSBillingError(0,
                "User canceled purchase");
        // The payload is read from the request, not from storage; both a null and an empty
        // Optional become "", so buyItem("a") reports "".
        Optional<String> developerPayload = currentPurchaseRequest.isPresent() ? currentPurchaseRequest.get()
                .getDeveloperPayload() : Optional.of("");

        if (developerPayload == null || !developerPayload.isPresent())
        {
            developerPayload = Optional.of("");
        }

        MRGSBankPurchaseResult result = new BankPurchaseResult(productId, billingProduct, error, developerPayload.get());

        callPurchaseCanceledDelegate(result);
    }

    /**
     * The unsupported operations only log and do nothing else.
     */
    @Override
    public void autoRestoreTransactions(boolean enable)
    {
        MRGSLog.d(TAG + "#autoRestoreTransactions is not supported.");
    }

    @Override
    public void buyItem(MRGSBankPurchaseRequest request)
    {
        // A null request fails before currentPurchaseRequest is touched, with an empty product id
        // in the result.
        if(request == null)
        {
            MRGSBillingError error = MRGSBillingError.MRGSBillingError(3,
                    "MRGSBankPurchaseRequest can not be null");
            requestFail(error, null);
        } else {
            buyItemInternal(request);
        }
    }
    
    @Override
    public void buyItem(String productId)
    {
        MRGSLog.function();
        // An empty payload passes the 255-byte check and is stored as "".
        buyItem(productId, "");
    }

    @Override
    public void buyItem(String productId, String developerPayload)
    {
        MRGSLog.function();

        // Only null is rejected here; an empty id goes on and fails in buyItemInternal as an
        // unknown SKU.
        if(productId == null)
        {
            MRGSBillingError error = MRGSBillingError.MRGSBillingError(MRGSBillingError.InvalidProductIdentifier,
                    "Sku can not be null");
            requestFail(error, null);
            return;
        }

        MRGSBankPurchaseRequest request = new MRGSBankPurchaseRequest(productId, developerPayload);
        buyItemInternal(request);
    }

    @Override
    public String getBillingName()
    {
        return "my-games";
    }

    @Override
    public MRGSBillingProduct getProductInfo(String sku)
    {
        // The null check is needed because ConcurrentHashMap.get throws NullPointerException on a
        // null key.
        return sku != null ? products.get(sku) : null;
    }

    @Override
    public void isBillingAvailable(Context context,
            MRGSBillingAvailableCallback availableCallback)
    {
        // Availability is always reported as true, whatever the client's connection state.
        if (availableCallback != null)
        {
            availableCallback.onAvailable(true);
        }
    }

    @Override
    public boolean isBillingAvailable(Context context)
    {
        return true;
    }

    @Override
    public void onPurchasesUpdated(OperationResult result, List<Purchase> purchases)
    {
        MRGSLog.function();
        // response codes: 0 - ok, 1 - canceled by user
        if (result.getResponseCode() == 0 && purchases != null)
        {
            BillingMetrics.logPurchasedEvent();
            proceedPurchasesAsync(purchases);
        }
        else if (result.getResponseCode() == 1)
        {
            BillingMetrics.logCanceledEvent();
            userCanceledPurchases();
        }
        else
        {
            BillingMetrics.logFailedEvent();
            String debugMessage = result.getResponseMessage();
            // Uses the server message when it has one; otherwise the text falls back to the
            // numeric code, e.g. "onPurchasesUpdated with responseCode: 5".
            if (MRGSStringUtils.isNotEmpty(debugMessage))
            {
                debugMessage = "onPurchasesUpdated with debugMessage: " + debugMessage;
            }
            else
            {
                debugMessage = "onPurchasesUpdated with responseCode: " + result.getResponseCode();
            }
            proceedPurchasesError(result.getResponseCode(), debugMessage);
        }
    }

    @Override
    public void openSubscriptionManager(Activity activity)
    {
        MRGSLog.d("Not supported yet for my-games billing");
    }

    @Override
    public void redeemPromoCode(String promoCode)
    {
        MRGSLog.d(TAG + "#redeemPromoCode is not supported.");
    }

    @Override
    public void requestProductsInfo(MRGSBankProductsRequest productsRequest)
    {
        MRGSLog.function();

        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).loadProducts();
        
        // A null or empty request fails before any query is made.
        if (productsRequest == null || productsRequest.isEmpty())
        {
            MRGSBankProductsResponse response = BankProductsResponse.newInstance(MRGSBillingError
                    .MRGSBillingError(MRGSBillingError.InvalidProductIdentifier, "productsRequest with empty products"));
            callLoadProductsFinishedFailedDelegate(response);
            return;
        }

        // A new collector is made per request, so concurrent loads do not share state, though both
        // write the same cache and title.
        ProductsCollector itemLoader = new ProductsCollector(client, productsRequest);

        itemLoader.collect(new ResultCallback<List<MyGamesPurchaseItem>>()
        {
            @Override
            public void onFailed(MRGSError error)
            {
                MRGSBankProductsResponse response = BankProductsResponse.newInstance(error);
                callLoadProductsFinishedFailedDelegate(response);
            }

            @Override
            public void onSuccess(List<MyGamesPurchaseItem> items)
            {
                // Items are cached before the response is delivered, so the delegate can buy right
                // away.
                for (MyGamesPurchaseItem item : items)
                {
                    addProductInfo(item);
                }

                List<String> invalidSkus = new LinkedList<>();

                Set<String> receivedSkus = new HashSet<>();
                for (MyGamesPurchaseItem eachItem : items)
                {
                    receivedSkus.add(eachItem.getSku());
                }

                // Requested SKUs the server did not return are reported as invalid: requesting A,
                // B, C and receiving A, C gives [B]; a missing SKU requested twice is listed
                // twice.
                for (MRGSPair<String, String> pair : productsRequest.getItems())
                {
                    if (!receivedSkus.contains(pair.first))
                    {
                        invalidSkus.add(pair.first);
                    }
                }

                MRGSBankProductsResponse response = BankProductsResponse.newInstance(items, invalidSkus);
                callLoadProductsFinishedDelegate(response);
            }
        });
    }

    @Override
    public void restoreTransaction()
    {
        MRGSLog.d(TAG + "#restoreTransaction is not supported.");
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate)
    {
        MRGSLog.function();
        this.delegate = delegate;
    }

    @Override
    public void useAsMainBilling()
    {
        // The cast requires the shared billing instance to be a BillingWrapper; this object then
        // becomes its base.
        BillingWrapper wrapper = (BillingWrapper) MRGSBilling.getInstance();
        wrapper.setBase(this);
    }

    /**
     * Sends all requested SKUs as one batch to the client and turns the returned products into
     * MyGamesPurchaseItem values with their requested types.
     */
    protected class ProductsCollector implements Collector<List<MyGamesPurchaseItem>>, OnProductResponseListener
    {
        /**
         * Maps SKU to requested type; a SKU requested twice keeps its last type, while the SKU
         * list keeps both entries.
         */
        private final Map<String, String> skusWithTypes = new TreeMap<>();
        private final BillingClient client;
        private final Queue<List<String>> query = new LinkedList<>();
        private ResultCallback<List<MyGamesPurchaseItem>> callback;
        private final ArrayList<MyGamesPurchaseItem> validItems;

        ProductsCollector(BillingClient client, MRGSBankProductsRequest request)
        {
            this.client = client;
            // Sized from the request count only as a capacity hint; fewer products may come back.
            validItems = new ArrayList<>(request.getItems().size());

            final List<String> skus = new ArrayList<>();
            for (MRGSPair<String, String> skuWithType : request.getItems())
            {
                skusWithTypes.put(skuWithType.first, skuWithType.second);
                skus.add(skuWithType.first);
            }

            // With no SKUs no batch is queued, so collect reports success at once with an empty
            // list.
            if (skus.size() > 0)
            {
                query.add(skus);
            }
        }

        private void fillResult(List<Product> products)
        {
            for (Product product : products)
            {
                MyGamesPurchaseItem item = MyGamesPurchaseItem.from(product);
                // The type is looked up by the returned SKU, so a product the server adds without
                // it being requested gets a null type.
                item.type = skusWithTypes.get(product.getSku());
                validItems.add(item);
            }
        }

        @Override
        public void collect(ResultCallback<List<MyGamesPurchaseItem>> callback)
        {
            // The callback must be stored before the query is sent, because onProductsResponse
            // reports through it.
            this.callback = callback;

            // Only one batch is polled per call, and the response handler reports directly instead
            // of polling again, so at most one query is sent.
            List<String> query = this.query.poll();
            if (query != null)
            {
                ProductsParams productsParams = ProductsParams.newBuilder()
                        .setSkus(query)
                        .setAppId(MRGSApplication.getInstance().getAppId())
                        .build();
                client.queryProducts(productsParams, this);
            }
            else
            {
                callback.onSuccess(validItems);
            }
        }

        @Override
        public void onProductsResponse(OperationResult result, String title, List<Product> products)
        {
            // Code 0 counts as success even when products is null; the callback then gets the
            // items gathered so far.
            if (result.getResponseCode() == 0)
            {
                if (products != null)
                {
                    fillResult(products);
                }
                MRGSLog.d("Loading skuDetails OK. Result: title - " + title + " products - " + products);
                // The inner class writes the outer field, so this title is used by every purchase
                // started afterwards.
                currentWebTitle = title;
                callback.onSuccess(validItems);
            }
            else
            {
                String errorText = "Error loading skuDetails. Response code: " + result.getResponseCode();
                MRGSLog.error(errorText);
                // The error always carries code 1; the actual response code appears only in the
                // text.
                MRGSBillingError error = MRGSBillingError
                        .MyGamesBillingError(1, errorText);
                callback.onFailed(error);
            }
        }
    }
}
