/*
 * Connects the MRGS billing interface to the Samsung IAP helper and to receipt checks on the MRGS
 * server. Product details loaded from the store fill purchaseItems, and every buy, restore and
 * verification step looks items up there by SKU, so products must be requested before any purchase
 * can succeed. A buy stores the chosen product in currentProduct and its payload in
 * PayloadStorage, then starts payment on the UI thread. onPayment sorts the store result into a
 * cancel, a failure or a verification request queued with MRGSTransferManager, and restored
 * consumables go through the same request. requestSuccess and requestFail release the SKU from
 * productsOnVerification and notify the delegate; success also consumes the item and clears
 * currentProduct.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import com.samsung.android.sdk.iap.lib.helper.HelperUtil;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSExternalSDKParams;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.internal.BillingDiagnostic;
import games.my.mrgs.billing.internal.MRGSPayLog;
import games.my.mrgs.billing.internal.PayloadStorage;
import games.my.mrgs.billing.internal.SamsungUtils;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Implements all five store and validation listener interfaces so the instance itself is passed as
 * the callback to every IapHelper call.
 */
final class SamsungBilling extends MRGSBilling implements OnGetProductsDetailsListener, OnPaymentListener, OnGetOwnedListListener, OnConsumePurchasedItemsListener, OnPurchaseValidationListener {

    /**
     * Tag under which MRGSPayLog records this billing's steps.
     */
    static final String PAYLOG_TAG = "MRGSSamsungBilling";

    /**
     * Stays empty until setDelegate is called; every notification checks isPresent first, so
     * results that arrive earlier are dropped.
     */
    Optional<MRGSBillingDelegate> delegate = Optional.empty();
    /**
     * Keyed by SKU and rebuilt on each successful product load. While it is empty, getProductInfo
     * returns null and every buy fails with InvalidProductIdentifier.
     */
    Map<String, MRGSBillingProduct> purchaseItems = new TreeMap<>();
    /**
     * Obtained once in the constructor from the application context; all store calls go through
     * it.
     */
    IapHelper iapHelper;

    /**
     * When true, each successful product load ends with restoreTransaction.
     */
    private boolean autoRestoreTransactions;
    /**
     * Product of the purchase in flight. It is set by buyItemInternal or, failing that, by
     * onPayment from the purchase's item id, and cleared only in requestSuccess.
     */
    private Optional<BillingProduct> currentProduct = Optional.empty();


    /**
     * SKUs whose receipts were queued for the server and not yet answered; sendRequestToServer
     * skips any SKU already here. It is synchronized because it is changed both directly in store
     * callbacks and inside lambdas run on the UI thread.
     */
    private final List<String> productsOnVerification = Collections.synchronizedList(new ArrayList<>());

    /**
     * Developer payload per SKU, saved when a buy starts and read back in onPayment.
     */
    private final PayloadStorage payloads = new PayloadStorage();


    /**
     * Preconditions reject a null params object or operation mode before the helper is touched;
     * the mode is converted to the store's own enum by SamsungUtils.
     */
    SamsungBilling(MRGSExternalSDKParams.SamsungBillingParams params) {
        MRGSLog.d("MRGSSamsungBilling init with: " + params);
        Preconditions.checkNotNull(params, "SamsungBillingParams cannot be null.");
        Preconditions.checkNotNull(params.getOperationMode(), "SamsungBillingParams#OperationMode cannot be null.");

        iapHelper = IapHelper.getInstance(MRGService.getAppContext());
        iapHelper.setOperationMode(SamsungUtils.toSamsungOperationMode(params.getOperationMode()));
    }

    /**
     * Checks, in order, a loaded SKU, a known current user and a payload of at most 255 bytes. Any
     * failure goes through requestFail and no payment starts.
     */
    private void buyItemInternal(final MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).buyProduct();
        BillingProduct product = (BillingProduct) getProductInfo(request.getProductId());
        if (product == null) {
            requestFail(MRGSBillingError.InvalidProductIdentifier, "Invalid SKU: " + request.getProductId(), "", null);
        } else {
            if (!MRGSUsers.getInstance().getCurrentUserIdOptional().isPresent()) {
                requestFail(MRGSBillingError.PurchasesAreUnavailableForUser, "[MRGS] BuyItem: Current user is unknown! Payment is not avalable!", "", null);
            } else {
                String developerPayload = request.getDeveloperPayload().orElse("");
                // The limit is on encoded bytes, not characters: 100 Cyrillic letters encode to
                // 200 UTF-8 bytes and pass, while 130 encode to 260 and fail.
                if (developerPayload != null && developerPayload.getBytes().length > 255) {
                    requestFail(1, "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)", request.getProductId(), null);
                    return;
                }
                // Both the product and its payload are stored before startPayment so that
                // onPayment can find them when the store answers.
                this.currentProduct = Optional.of(product);
                this.payloads.putPayload(request.getProductId(), developerPayload);
                // startPayment is posted to the UI thread; its result comes back through onPayment
                // on this instance.
                MRGSThreadUtil.runOnUiThread(() -> iapHelper.startPayment(request.getProductId(), developerPayload == null ? "" : developerPayload, false, this));
            }
        }
    }

    /**
     * The delegate is checked inside the posted lambda, so its state is read when the lambda runs,
     * not when the cancel was detected.
     */
    private void callPurchaseCanceledDelegate(MRGSBillingEntities.MRGSBankPurchaseResult result) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (this.delegate.isPresent()) {
                this.delegate.get().onReceiveCancelledPurchase(result);
            }
        });
    }

    /**
     * The outcome arrives asynchronously in onGetProducts, which fills purchaseItems.
     */
    private void getProductsInfoInternal() {
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).loadProducts();
        MRGSLog.d("MRGSSamsungBilling getProductsInfoInternal");
        this.iapHelper.getProductsDetails("", this);
    }

    /**
     * Copies the store fields into a BillingProduct. A store type of "subscription" becomes "subs"
     * and every other type becomes "cons".
     */
    private BillingProduct mrgsPurchaseItemFromSamsungProduct(ProductVo src) {
        BillingProduct product = new BillingProduct();
        product.sku = src.getItemId();
        product.title = src.getItemName();
        product.description = src.getItemDesc();
        product.price = src.getItemPriceString();
        product.currency = src.getCurrencyCode();
        double priceMicros = src.getItemPrice().doubleValue();
        // Rounding absorbs floating-point error: 1.99 times 1000000 gives 1989999.9999..., which
        // rounds to 1990000.
        product.priceMicros = String.valueOf(Math.round(priceMicros * 1000000.0));
        product.type = src.getType().equals("subscription") ? "subs" : "cons";
        return product;
    }

    /**
     * The map is cleared first, so SKUs missing from the latest response stop being purchasable. A
     * duplicate SKU overwrites the map entry but is added to the returned list twice.
     */
    private ArrayList<MRGSBillingProduct> mrgsPurchaseItemsFromSamsungProducts(ArrayList<ProductVo> items) {
        ArrayList<MRGSBillingProduct> products = new ArrayList<>(items.size());
        purchaseItems.clear();
        for (ProductVo item : items) {
            BillingProduct product = mrgsPurchaseItemFromSamsungProduct(item);
            this.purchaseItems.put(product.sku, product);
            products.add(product);
        }
        return products;
    }

    /**
     * Plain factory; the constructor does all validation.
     */
    public static SamsungBilling newInstance(MRGSExternalSDKParams.SamsungBillingParams params) {
        return new SamsungBilling(params);
    }

    /**
     * Rejects a null result, an empty payment id and an empty purchase id in that order, each
     * reported as a failure for the item's SKU. The verify URL may be null, so it is wrapped in an
     * Optional.
     */
    private void reportPurchase(PurchaseVo purchaseVo, BillingProduct item) {
        //the purchaseVo object is validated with the MRGS server.
        if (purchaseVo == null) {
            requestFail(0, "[Billing] Ответ сервера Samsung не содержал поля 'paymentId'", item.getSku(), null);
        } else if (MRGSStringUtils.isEmpty(purchaseVo.getPaymentId())) {
            requestFail(3, "[Billing] Ответ сервера Samsung не содержал поля 'paymentId'", item.getSku(), null);
        } else if (MRGSStringUtils.isEmpty(purchaseVo.getPurchaseId())) {
            requestFail(3, "[Billing] Ответ сервера Samsung не содержал поля 'purchaseId'", item.getSku(), null);
        } else {
            sendRequestToServer(purchaseVo.getPaymentId(), purchaseVo.getPurchaseId(), item, Optional.ofNullable(purchaseVo.getVerifyUrl()));
        }
    }

    /**
     * Builds the request map with GET, POST and SENDING_PARAMS sections and queues it. It returns
     * without any callback when the SKU is already waiting for an answer.
     */
    private void sendRequestToServer(String transactionIdentifier, String transactionReceipt, BillingProduct item, Optional<String> verifyUrl) {
        if (this.productsOnVerification.contains(item.getSku())) return; // already sent

        MRGSPayLog.log(PAYLOG_TAG, "verify purchase on server");

        MRGSMap product = new MRGSMap();
        product.put("localizedDescription", item.description);
        product.put("localizedTitle", item.title);
        product.put("productIdentifier", item.sku);
        // Uses a decimal price with the currency when micros parse above zero and a currency
        // exists, so "1990000" with "USD" becomes 1.99. Otherwise, or when parsing throws, the
        // display price string is sent.
        try {
            long microUnits = Long.parseLong(item.getPriceMicros());
            String currencyCode = item.getCurrency();
            if (microUnits <= 0 || MRGSStringUtils.isEmpty(currencyCode)) {
                product.put("price", item.price);
            } else {
                product.put("price", microUnits * 1e-6);
                product.put("localeIdentifier", currencyCode);
            }
        } catch (Throwable e) {
            product.put("price", item.price);
        }

        // Raw store values for the item, passed along in the sending parameters; the price stays
        // the micros string.
        MRGSMap SAMSUNG_ITEM = new MRGSMap();
        SAMSUNG_ITEM.put("productId", item.sku);
        SAMSUNG_ITEM.put("transaction_id", transactionIdentifier);
        SAMSUNG_ITEM.put("price_amount_micros", item.getPriceMicros());
        SAMSUNG_ITEM.put("price_currency_code", item.getCurrency());
        SAMSUNG_ITEM.put("type", item.type);

        MRGSMap params2Send = new MRGSMap();

        MRGSMap GET = new MRGSMap();
        GET.put("action", "BankCheckReceipt");
        GET.put("sq", item.sku);
        params2Send.put("GET", GET);

        // Stored on the shared product object so requestSuccess and requestFail can later fill the
        // transaction from the same item.
        item.transactionId = transactionIdentifier;
        item.transactionReceipt = transactionReceipt;

        MRGSMap POST = new MRGSMap();
        POST.put("transactionReceipt", transactionReceipt);
        POST.put("transactionIdentifier", item.sku);
        POST.put("transactionId", item.transactionId);
        POST.put("product", product);
        POST.put("platform", "Android");
        POST.put("billing", getBillingName());
        // Payload and verify URL are added only when non-empty, so absent values are left out of
        // the request.
        if (!MRGSStringUtils.isEmpty(item.developerPayload)) {
            POST.put("developerPayload", item.developerPayload);
        }
        if (verifyUrl.isPresent() && !MRGSStringUtils.isEmpty(verifyUrl.get())) {
            POST.put("verifyUrl", verifyUrl.get());
        }
        params2Send.put("POST", POST);

        MRGSMap SendParams = new MRGSMap();
        // Flags read by the transfer manager that mark this request for immediate and secure
        // sending.
        SendParams.put("SEND_NOW", true);
        SendParams.put("SECURE", true);
        SendParams.put("SAMSUNG_ITEM", SAMSUNG_ITEM);
        params2Send.put("SENDING_PARAMS", SendParams);

        MRGSLog.vp("billing params2Send = " + params2Send);
        // The SKU is marked only once the map is complete, directly before queueing.
        this.productsOnVerification.add(item.getSku());
        MRGSTransferManager.addToSendingBuffer(params2Send);
        MRGSLog.d("Product info was send");
    }

    /**
     * Sends a cancel result carrying the item's transaction data, or a result with an empty SKU
     * and no product when no purchase was in flight; both carry error code 0.
     */
    private void userCanceledPurchases(BillingProduct item) {
        MRGSLog.function();

        if (item != null) {
            BankTransaction transaction = new BankTransaction();
            transaction.setTransactionId(item.transactionId);
            transaction.setRawPurchaseResult(item.transactionReceipt);
            BankPurchaseResult result = new BankPurchaseResult(item.getSku(), item, transaction, item.developerPayload);
            result.error = MRGSBillingError.MRGSBillingError(0, "User canceled purchase");
            callPurchaseCanceledDelegate(result);
        } else {
            callPurchaseCanceledDelegate(new BankPurchaseResult("", null, MRGSBillingError.MRGSBillingError(0, "User canceled purchase but purchase item is empty"), ""));
        }
    }

    /**
     * Takes effect at the next successful product load, not immediately.
     */
    @Override
    public void autoRestoreTransactions(boolean autoRestoreTransactions) {
        this.autoRestoreTransactions = autoRestoreTransactions;
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        // A null request fails with an empty SKU, so requestFail clears the whole verification
        // list.
        if (request == null) {
            requestFail(3, "MRGSBankPurchaseRequest can not be null", "", null);
        } else {
            buyItemInternal(request);
        }
    }

    @Override
    public void buyItem(String productId) {
        // An empty payload stands in when none is given.
        buyItem(productId, "");
    }

    @Override
    public void buyItem(String productId, String developerPayload) {
        // The SKU is checked here and again in buyItemInternal; a null payload becomes an empty
        // string.
        MRGSBillingProduct product = getProductInfo(productId);
        if (product == null) {
            requestFail(MRGSBillingError.InvalidProductIdentifier, "Invalid SKU: " + productId, "", null);
        } else {
            String devPayload = developerPayload == null ? "" : developerPayload;
            buyItemInternal(new MRGSBillingEntities.MRGSBankPurchaseRequest(productId, devPayload));
        }
    }

    @Override
    public String getBillingName() {
        return "samsung";
    }

    @Override
    public MRGSBillingProduct getProductInfo(String productId) {
        return purchaseItems.get(productId);
    }

    @Override
    public void isBillingAvailable(Context context, MRGSBillingAvailableCallback callback) {
        // A null callback skips the availability check entirely.
        if (callback != null) {
            callback.onAvailable(isBillingAvailable(context));
        }
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        // Only a return of 0 from the helper's package check counts as available.
        return HelperUtil.checkAppsPackage(context) == 0;
    }

    /**
     * Vendor specific
     */
    @Override
    public void onConsumePurchasedItems(ErrorVo errorVo, ArrayList<ConsumeVo> arrayList) {
        // With a null errorVo nothing is logged; a successful consume is only logged, with no
        // delegate call.
        if (errorVo != null) {
            if (errorVo.getErrorCode() != 0) {
                MRGSLog.error("Samsung billing onConsumePurchasedItems eror " + errorVo.getErrorCode());
            } else {
                for (ConsumeVo consumeVo : arrayList) {
                    MRGSLog.d("Samsung billing Consumed item " + consumeVo.dump());
                }
            }
        }
    }

    @Override
    public void onGetOwnedProducts(ErrorVo errorVo, ArrayList<OwnedProductVo> arrayList) {
        // A null errorVo skips the whole list. A non-zero error code is logged, but the list is
        // still walked.
        if (errorVo != null) {
            if (errorVo.getErrorCode() != 0) {
                MRGSLog.error(String.format(Locale.US, "Error %s onGetOwnedProducts. %d", errorVo.getErrorString(), errorVo.getErrorCode()));
            }
            for (OwnedProductVo ownedProductVo : arrayList) {
                // Only consumable items are re-sent for verification.
                if (ownedProductVo.getType().equals("item") && ownedProductVo.getIsConsumable()) {
                    // Items whose SKU is not loaded are logged and skipped, which is why
                    // auto-restore runs only after products are loaded.
                    BillingProduct item = (BillingProduct) getProductInfo(ownedProductVo.getItemId());
                    if (item != null) {
                        // Purchase id, payment id and pass-through payload are copied onto the
                        // item before the request so the later server answer reports them.
                        item.transactionReceipt = ownedProductVo.getPurchaseId();
                        item.transactionId = ownedProductVo.getPaymentId();
                        item.developerPayload = ownedProductVo.getPassThroughParam();
                        sendRequestToServer(ownedProductVo.getPaymentId(), ownedProductVo.getPurchaseId(), item, Optional.empty());
                    } else {
                        MRGSLog.error("onGetOwnedProducts MRGSPurchaseItem is empty for productId " + ownedProductVo.getItemId());
                    }
                }
            }

        }
    }

    @Override
    public void onGetProducts(ErrorVo errorVo, ArrayList<ProductVo> productVos) {
        MRGSLog.d("MRGSSamsungBilling onGetProducts " + errorVo);
        if (errorVo == null) {
            MRGSLog.error("Unknown error loading products info from Samsung Store");
            MRGSError error = MRGSBillingError.MRGSBillingError(0, "Unknown error loading products info from Samsung Store");
            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsError(BankProductsResponse.newInstance(error));
            }
        } else if (errorVo.getErrorCode() != 0) {
            MRGSLog.error(String.format(Locale.US, "Error %s loading products info from Samsung Store. %d", errorVo.getErrorString(), errorVo.getErrorCode()));
            MRGSError error = MRGSBillingError.SamsungError(errorVo.getErrorCode(), errorVo.getErrorString());
            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsError(BankProductsResponse.newInstance(error));
            }
        } else {
            ArrayList<MRGSBillingProduct> purchaseItems = mrgsPurchaseItemsFromSamsungProducts(productVos);
            if (this.delegate.isPresent()) {
                BankProductsResponse productsResponse = BankProductsResponse.newInstance(purchaseItems, Collections.emptyList());
                this.delegate.get().onReceiveProductsResponse(productsResponse);
            }
            // Restore runs after purchaseItems is filled, since owned items are matched against
            // it.
            if (autoRestoreTransactions) {
                restoreTransaction();
            }
        }
    }

    @Override
    public void onPayment(ErrorVo errorVo, PurchaseVo purchaseVo) {
        if (errorVo != null && errorVo.getErrorCode() == 1) {
            userCanceledPurchases(currentProduct.orElse(null));
        } else if (errorVo == null && purchaseVo == null) {
            MRGSError error = MRGSBillingError.MRGSBillingError(0, "Unknown error onPayment from Samsung Store");
            MRGSLog.error(error.getErrorText());
            if (delegate.isPresent()) {
                String productId = this.currentProduct.isPresent() ? this.currentProduct.get().getSku() : "" ;
                BankPurchaseResult result = new BankPurchaseResult(productId, this.currentProduct.orElse(null), error, "");
                delegate.get().onReceiveFailedPurchase(result);
            }
        } else if (errorVo != null && errorVo.getErrorCode() != 0) {
            MRGSError error = MRGSBillingError.MRGSBillingError(0, String.format(Locale.US, "Error %s loading products info from Samsung Store. %d", errorVo.getErrorString(), errorVo.getErrorCode()));
            MRGSLog.error(error.getErrorText());
            if (delegate.isPresent()) {
                String productId = this.currentProduct.isPresent() ? this.currentProduct.get().getSku() : "" ;
                BankPurchaseResult result = new BankPurchaseResult(productId, this.currentProduct.orElse(null), error, "");
                delegate.get().onReceiveFailedPurchase(result);
            }
        } else {
            // An error code of 0 with no purchase still arrives here and is reported as a failure.
            if (purchaseVo == null) {
                MRGSError error = MRGSBillingError.MRGSBillingError(0, "onPayment don't have error, but also don't have purchaseVo");
                MRGSLog.error(error.getErrorText());
                if (delegate.isPresent()) {
                    String productId = this.currentProduct.isPresent() ? this.currentProduct.get().getSku() : "" ;
                    BankPurchaseResult result = new BankPurchaseResult(productId, this.currentProduct.orElse(null), error, "");
                    delegate.get().onReceiveFailedPurchase(result);
                }
                return;
            }
            // With no buy in flight on this instance, the product is resolved from the purchase's
            // item id and becomes currentProduct.
            if (!currentProduct.isPresent()) {
                BillingProduct item = (BillingProduct) getProductInfo(purchaseVo.getItemId());
                if (item == null) {
                    MRGSError error = MRGSBillingError.MRGSBillingError(0, "Samsung onPayment item is null");
                    if (delegate.isPresent()) {
                        String productId = this.currentProduct.isPresent() ? this.currentProduct.get().getSku() : "" ;
                        BankPurchaseResult result = new BankPurchaseResult(productId, this.currentProduct.orElse(null), error, "");
                        delegate.get().onReceiveFailedPurchase(result);
                    }
                    return;
                }
                item.transactionId = purchaseVo.getPaymentId();
                item.transactionReceipt = purchaseVo.getPurchaseId();
                currentProduct = Optional.of(item);
            }

            // The stored payload replaces the item's payload only when one was saved for this SKU.
            Optional<String> developerPayload = payloads.getPayload(currentProduct.get().sku);
            if (developerPayload.isPresent()) {
                currentProduct.get().developerPayload = developerPayload.get();
            }
            reportPurchase(purchaseVo, currentProduct.get());
        }
    }

    @Override
    public void openSubscriptionManager(Activity context) {
        MRGSLog.d("Not supported yet for samsung billing");
    }

    @Override
    public void redeemPromoCode(String code) {

    }

    /**
     * Runs on the UI thread. A known SKU removes only that entry, while an unknown or empty SKU
     * clears the whole list. A null SKU makes TreeMap.get throw NullPointerException, which is
     * caught and handled the same way.
     */
    @Override
    public void requestFail(int errorId, String errorText, String productIdentifier, MRGSMap receipt) {
        MRGSThreadUtil.runOnUiThread(() -> {
            MRGSPayLog.log(PAYLOG_TAG, "request fail for item: " + productIdentifier);
            // Remove purchase from list of processing purchases
            BillingProduct item;
            try {
                item = (BillingProduct) getProductInfo(productIdentifier);
                if (item != null) {
                    productsOnVerification.remove(item.getSku());
                } else {
                    item = new BillingProduct();
                    productsOnVerification.clear();
                }
            } catch (NullPointerException npe) {
                item = new BillingProduct();
                productsOnVerification.clear();
            }
            // The failure text is sent to the server through the pay log.
            MRGSPayLog.instance().sendToServer(errorText);
            if (delegate.isPresent()) {
                // For a placeholder item the transaction has empty fields; the raw receipt is set
                // only when the helper returns a BankTransaction.
                MRGSBillingEntities.MRGSBankTransaction transaction = BillingUtils.toTransaction(item);
                if (transaction instanceof BankTransaction) {
                    ((BankTransaction) transaction).setRawPurchaseResult(item.transactionReceipt);
                }
                MRGSError error = MRGSBillingError.MRGSBillingError(errorId, errorText);
                BankPurchaseResult result = new BankPurchaseResult(item.getSku(), item, transaction, error, item.developerPayload);
                delegate.get().onReceiveFailedPurchase(result);
            }
        });
    }

    @Override
    public void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest request) {
        getProductsInfoInternal();
    }

    @Override
    public void requestSuccess(String result, String productIdentifier, MRGSMap receipt) {
        MRGSThreadUtil.runOnUiThread(() -> {
            MRGSPayLog.log(PAYLOG_TAG, "request success for item: " + productIdentifier);
            BillingProduct item = (BillingProduct) getProductInfo(productIdentifier);
            //
            // Remove product from product on verification list.
            //
            List<String> productsOnVerification = SamsungBilling.this.productsOnVerification;
            if (item != null) {
                productsOnVerification.remove(item.getSku());
            } else {
                productsOnVerification.clear();
            }
            if (delegate.isPresent()) {
                BankTransaction transaction = new BankTransaction();
                transaction.setTransactionId(item != null ? item.transactionId : "");
                transaction.setRawPurchaseResult(item != null ? item.transactionReceipt : "");
                BankPurchaseResult purchaseResult = new BankPurchaseResult(productIdentifier, item, transaction, item != null ? item.developerPayload : "");
                delegate.get().onReceiveSuccessfulPurchase(purchaseResult);
            }
            // The pay log is cleared only on success, while failures send it to the server.
            MRGSPayLog.instance().clear();
            // The purchase is consumed only after the server confirmed it. Clearing currentProduct
            // means the next onPayment does not reuse this item.
            if (item != null) {
                iapHelper.consumePurchasedItems(item.transactionReceipt, SamsungBilling.this);
            }
            currentProduct = Optional.empty();
        });
    }

    @Override
    public void restoreTransaction() {
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).restoreTransactions();
        iapHelper.getOwnedList("all", this);
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        this.delegate = Optional.ofNullable(delegate);
    }

}
