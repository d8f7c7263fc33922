/*
 * Defines the abstract billing API that game code calls, handed out as one lazily created instance
 * whose concrete class is always BillingWrapper. String constants name the store backends, and the
 * abstract methods cover availability checks, product info, purchases, restores, promo codes and
 * the delegate. The only concrete method builds a finish-receipt report and queues it with the
 * transfer manager rather than sending it directly.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.utils.MRGSStringUtils;

public abstract class MRGSBilling {

    public static final String BILLING_UNKNOWN          = "unknown";
    public static final String BILLING_MY_GAMES         = "my-games";
    public static final String BILLING_GOOGLE           = "google";
    public static final String BILLING_SAMSUNG          = "samsung";
    public static final String BILLING_AMAZON           = "amazon";
    public static final String BILLING_HUAWEI           = "huawei";
    public static final String BILLING_FACEBOOK_CLOUD   = "facebook-cloud";

    public interface MRGSBillingAvailableCallback {
        void onAvailable(boolean isAvailable);
    }

    /**
     * Volatile is needed for the double-checked locking below, so another thread never sees a
     * reference to a partly built wrapper.
     */
    private static volatile MRGSBilling instance;
    public static MRGSBilling getInstance() {
        // The first check skips the lock once the instance exists; the second check, inside the
        // lock, stops two racing threads from each creating a wrapper.
        if (instance == null) {
            synchronized (MRGSBilling.class) {
                if (instance == null) {
                    instance = new BillingWrapper();
                }
            }
        }
        return instance;
    }

    @Deprecated
    public static boolean isInstantiated() {
        // The cast holds because getInstance only ever assigns a BillingWrapper, and calling it
        // creates the wrapper if none exists yet.
        return ((BillingWrapper) getInstance()).isInitialised();
    }

    public abstract boolean isBillingAvailable(Context context);
    public abstract void isBillingAvailable(Context context, MRGSBillingAvailableCallback callback);
    public abstract void restoreTransaction();
    public abstract void autoRestoreTransactions(boolean flag);
    public abstract void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest productsRequest);
    public abstract MRGSBillingProduct getProductInfo(String productId);
    public abstract void buyItem(String productId);
    public abstract void buyItem(String productId, String developerPayload);
    public abstract void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest purchaseRequest);
    public abstract void redeemPromoCode(String promoCode);
    public abstract String getBillingName();
    public abstract void openSubscriptionManager(Activity activity);
    public abstract void setDelegate(MRGSBillingDelegate delegate);

    /**
     * Notify the MRGS about finished purchase.
     */
    public final void notifyMRGSAboutConsume(String sku, String transactionData) {
        MRGSLog.function(true);

        // Empty sku or transaction data is only logged: nothing is queued and no exception reaches
        // the caller.
        if (MRGSStringUtils.isEmpty(sku)) {
            MRGSLog.error("#notifyMRGSAboutConsume failed, cause: sku cannot be null or empty.");
        }
        else if (MRGSStringUtils.isEmpty(transactionData)) {
            MRGSLog.error("#notifyMRGSAboutConsume failed, cause: transactionId cannot be null or empty.");
        }
        else {
            // The request is a nested map in which GET carries the action and POST the fields; the
            // sku goes under transactionIdentifier and the transaction data under transactionId.
            MRGSMap getData = new MRGSMap("action", "BankFinishReceipt");

            MRGSMap postData = new MRGSMap();
            postData.put("transactionIdentifier", sku);
            postData.put("transactionId", transactionData);
            postData.put("platform", "Android");

            MRGSMap data = new MRGSMap();
            data.put("GET", getData);
            data.put("POST", postData);

            MRGSMap sendingParams = new MRGSMap();
            // These flags travel under SENDING_PARAMS for the transfer manager to act on when it
            // handles the buffered entry.
            sendingParams.put("SEND_NOW", true);
            sendingParams.put("SECURE", true);

            data.put("SENDING_PARAMS", sendingParams);

            MRGSTransferManager.addToSendingBuffer(data);
        }
    }

}
