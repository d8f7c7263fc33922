/*
 * Stands in for a real billing backend before one is set up. Every call logs a debug message, and
 * queries report billing as unavailable or return null or "unknown". Purchase, promo code and
 * product requests are answered at once with an error of code 0 sent to the delegate. Nothing is
 * reported unless setDelegate was called first with a non-null delegate, and restore, auto-restore
 * and subscription calls only log.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.optional.Optional;

final class BillingStub extends MRGSBilling {

    /**
     * Starts empty, so failure callbacks made before setDelegate are dropped.
     */
    private Optional<MRGSBillingDelegate> delegateOptional = Optional.empty();
    private final String errorMessage = "billing wasn't initialized";

    private void failedProductsRequest() {
        if (delegateOptional != null && delegateOptional.isPresent()) {
            BankProductsResponse response = BankProductsResponse.newInstance(MRGSBillingError.MRGSBillingError(0, errorMessage));
            delegateOptional.get().onReceiveProductsError(response);
        }
    }

    /**
     * Builds a result with no product and no transaction, so the delegate sees isError true and a
     * null purchase item.
     */
    private void failedPurchaseRequest(String productIdentifier, String developerPayload) {
        if (delegateOptional != null && delegateOptional.isPresent()) {
            BankPurchaseResult result = new BankPurchaseResult(productIdentifier, null, MRGSBillingError.MRGSBillingError(0, errorMessage), developerPayload);
            delegateOptional.get().onReceiveFailedPurchase(result);
        }
    }

    private void logWarning() {
        MRGSLog.d(errorMessage);
    }

    public static BillingStub newInstance() {
        return new BillingStub();
    }

    @Override
    public void autoRestoreTransactions(boolean enable) {
        MRGSLog.function();
        logWarning();
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        MRGSLog.function();
        logWarning();
        // Passes an empty payload rather than reading one from the request.
        failedPurchaseRequest(request.getProductId(), "");
    }

    @Override
    public void buyItem(String productId) {
        MRGSLog.function();
        logWarning();
        failedPurchaseRequest(productId, "");
    }

    @Override
    public void buyItem(String productId, String developerPayload) {
        MRGSLog.function();
        logWarning();
        failedPurchaseRequest(productId, developerPayload);
    }

    @Override
    public String getBillingName() {
        MRGSLog.function();
        logWarning();
        return "unknown";
    }

    @Override
    public MRGSBillingProduct getProductInfo(String productId) {
        MRGSLog.function();
        logWarning();
        // Callers must handle null here, since no product is ever known.
        return null;
    }

    @Override
    public void isBillingAvailable(Context context, MRGSBillingAvailableCallback callback) {
        MRGSLog.function();
        logWarning();
        if (callback != null) {
            // A null callback is skipped, so the asynchronous check can give no answer at all.
            callback.onAvailable(false);
        }
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        MRGSLog.function();
        logWarning();
        return false;
    }

    @Override
    public void openSubscriptionManager(Activity activity) {
        MRGSLog.function();
        logWarning();
    }

    @Override
    public void redeemPromoCode(String promoCode) {
        MRGSLog.function();
        logWarning();
        // The promo code is reported as the product id of the failed purchase.
        failedPurchaseRequest(promoCode, "");
    }

    @Override
    public void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest productsRequest) {
        MRGSLog.function();
        logWarning();
        failedProductsRequest();
    }

    @Override
    public void restoreTransaction() {
        MRGSLog.function();
        logWarning();
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        MRGSLog.function();
        logWarning();
        // A null delegate clears any earlier one, which turns off later failure reports.
        this.delegateOptional = Optional.ofNullable(delegate);
    }
}
