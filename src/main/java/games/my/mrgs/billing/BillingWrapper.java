/*
 * Gives callers one fixed billing object while the real backend is swapped in later through
 * setBase. Until then it forwards to a BillingStub, so every call fails or reports billing as
 * unavailable instead of doing nothing. Billing calls go straight to the current base. Lifecycle,
 * validation and connection calls are passed on only when the base implements the matching
 * interface, and are otherwise dropped.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSMap;

public final class BillingWrapper extends MRGSBilling
        implements BillingStarter, OnLifecycleListener, OnPurchaseValidationListener {

    /**
     * Replaced by setBase. The wrapper keeps no delegate of its own, so a delegate set before the
     * swap stays with the old base and must be set again.
     */
    private MRGSBilling base;

    public BillingWrapper() {
        this.base = new BillingStub();
    }

    @Override
    public void autoRestoreTransactions(boolean enable) {
        base.autoRestoreTransactions(enable);
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest purchaseRequest) {
        base.buyItem(purchaseRequest);
    }

    @Override
    public void buyItem(String productIdentifier) {
        base.buyItem(productIdentifier);
    }

    @Override
    public void buyItem(String productIdentifier, String developerPayload) {
        base.buyItem(productIdentifier, developerPayload);
    }

    /**
     * Unchecked cast: asking for the wrong subtype fails with ClassCastException where the result
     * is assigned, not here.
     */
    @SuppressWarnings("unchecked")
    @NonNull
    public <T extends MRGSBilling> T getBase() {
        return (T) base;
    }

    @Override
    public String getBillingName() {
        return base.getBillingName();
    }

    @Override
    public MRGSBillingProduct getProductInfo(String productId) {
        return base.getProductInfo(productId);
    }

    @Override
    public void isBillingAvailable(Context context, MRGSBillingAvailableCallback callback) {
        base.isBillingAvailable(context, callback);
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        return base.isBillingAvailable(context);
    }

    public boolean isInitialised() {
        // Also false after setBase(null), as well as while the stub is in place.
        return base != null && !(base instanceof BillingStub);
    }

    @Override
    public void onStart() {
        // Dropped when the base doesn't implement OnLifecycleListener.
        if (base instanceof OnLifecycleListener) {
            ((OnLifecycleListener) base).onStart();
        }
    }

    @Override
    public void onStop() {
        if (base instanceof OnLifecycleListener) {
            ((OnLifecycleListener) base).onStop();
        }
    }

    @Override
    public void openSubscriptionManager(Activity activity) {
        base.openSubscriptionManager(activity);
    }

    @Override
    public void redeemPromoCode(String promoCode) {
        base.redeemPromoCode(promoCode);
    }

    @Override
    public void requestFail(int code, final String message, final String sku, final MRGSMap params) {
        // Validation outcomes reach only a base that listens for them; otherwise they are dropped.
        if (base instanceof OnPurchaseValidationListener) {
            ((OnPurchaseValidationListener) base).requestFail(code, message, sku, params);
        }
    }

    @Override
    public void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest productsRequest) {
        base.requestProductsInfo(productsRequest);
    }

    @Override
    public void requestSuccess(String result, String sku, final MRGSMap params) {
        if (base instanceof OnPurchaseValidationListener) {
            ((OnPurchaseValidationListener) base).requestSuccess(result, sku, params);
        }
    }

    @Override
    public void restoreTransaction() {
        base.restoreTransaction();
    }

    public void setBase(MRGSBilling base) {
        this.base = base;
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        base.setDelegate(delegate);
    }

    @Override
    public void startConnection() {
        // Does nothing for a base that isn't a BillingStarter.
        if (base instanceof BillingStarter) {
            ((BillingStarter) base).startConnection();
        }
    }
}
