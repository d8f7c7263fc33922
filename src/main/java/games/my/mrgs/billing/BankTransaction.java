/*
 * Wraps one store purchase as a transaction record, built from an Amazon receipt or a Google Play
 * purchase. Other billing code uses the setters to fill in or overwrite the id, the raw data, the
 * signature and the first-purchase flags. The first-for flags start false, and neither factory
 * method sets them.
 */
package games.my.mrgs.billing;

import com.amazon.device.iap.model.Receipt;
import com.android.billingclient.api.Purchase;

import games.my.mrgs.MRGS;
import games.my.mrgs.utils.MRGSStringUtils;

public final class BankTransaction implements MRGSBillingEntities.MRGSBankTransaction {

    private String rawStoreResult;
    private String signature;
    private String transactionId;
    private boolean isFirstForUser;
    private boolean isFirstForDevice;
    private boolean isFirstForApplication;
    /**
     * Stays 1 unless the purchase carries its own quantity, so Amazon receipts and hand-built
     * transactions report a single unit.
     */
    private int quantity = 1;


    /**
     * Amazon receipts supply no signature here, so getSignature returns null for transactions
     * built this way.
     */
    public static BankTransaction fromPurchase(Receipt receipt) {
        BankTransaction transaction = new BankTransaction();
        transaction.transactionId = receipt.getReceiptId();
        transaction.rawStoreResult = receipt.toJSON().toString();
        return transaction;
    }

    public static BankTransaction fromPurchase(Purchase purchase) {
        BankTransaction transaction = new BankTransaction();
        transaction.transactionId = getTransactionId(purchase);
        transaction.rawStoreResult = purchase.getOriginalJson();
        transaction.signature = purchase.getSignature();
        transaction.quantity = purchase.getQuantity();
        return transaction;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    @Override
    public int getQuantity() {
        return quantity;
    }

    @Override
    public String getRawPurchaseResult() {
        return rawStoreResult;
    }

    @Override
    public String getSignature() {
        return signature;
    }

    @Override
    public String getTransactionIdentifier() {
        return transactionId;
    }

    @Override
    public boolean isFirstForApplication() {
        return isFirstForApplication;
    }

    @Override
    public boolean isFirstForDevice() {
        return isFirstForDevice;
    }

    @Override
    public boolean isFirstForUser() {
        return isFirstForUser;
    }

    public void setFirstForApplication(boolean firstForApplication) {
        isFirstForApplication = firstForApplication;
    }

    public void setFirstForDevice(boolean firstForDevice) {
        isFirstForDevice = firstForDevice;
    }

    public void setFirstForUser(boolean firstForUser) {
        isFirstForUser = firstForUser;
    }

    public void setRawPurchaseResult(String rawStoreResult) {
        this.rawStoreResult = rawStoreResult;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    /**
     * Test products get a generated unique id; otherwise the order id is used,
     * or an md5 hash of product id, purchase time and token when the order id is empty.
     */
    public static String getTransactionId(Purchase purchase) {
        // Only the first SKU is read. The two test product ids get a time-suffixed generated id on
        // every call, so repeated calls for the same test purchase give different ids. The hash
        // fallback gives the same id each time for the same product, time and token; for example,
        // an empty order id with product "gems", time 1000 and token "t" hashes "gems1000t".
        String productId = purchase.getSkus().get(0);
        boolean isTestProduct = "android.test.purchased".equals(productId)
                || "android.test.reward".equals(productId);
        if (isTestProduct) return MRGS.generateUniqueId() + MRGS.timeUnix();
        return MRGSStringUtils.isEmpty(purchase.getOrderId())
                ? MRGS.md5(productId + purchase.getPurchaseTime() + purchase.getPurchaseToken())
                : purchase.getOrderId();
    }
}
