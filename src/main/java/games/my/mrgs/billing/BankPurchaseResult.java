/*
 * Holds the outcome of one purchase attempt, which may be a failure with an error, a completed
 * transaction, or both, along with the product id, the product and the developer payload passed
 * in. Callers tell success from failure through isError, which looks only at whether an error was
 * supplied, not at the transaction.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSError;

public final class BankPurchaseResult implements MRGSBillingEntities.MRGSBankPurchaseResult {
    public MRGSError error;
    public String productIdentifier;
    public MRGSBillingProduct purchaseItem;
    public MRGSBillingEntities.MRGSBankTransaction transaction;
    public String developerPayload;

    /**
     * Failure form: the transaction stays null, so getTransaction returns null, and isError is
     * true unless the error passed in is null.
     */
    public BankPurchaseResult(String productId, MRGSBillingProduct purchaseItem, MRGSError error, String developerPayload) {
        this.productIdentifier = productId;
        this.purchaseItem = purchaseItem;
        this.error = error;
        this.developerPayload = developerPayload;
    }

    /**
     * Success form: the error stays null, so isError returns false.
     */
    public BankPurchaseResult(String productId,
                              MRGSBillingProduct purchaseItem,
                              MRGSBillingEntities.MRGSBankTransaction transaction,
                              String developerPayload) {
        this.productIdentifier = productId;
        this.purchaseItem = purchaseItem;
        this.transaction = transaction;
        this.developerPayload = developerPayload;
    }

    public BankPurchaseResult(String productId,
                              MRGSBillingProduct purchaseItem,
                              MRGSBillingEntities.MRGSBankTransaction transaction,
                              MRGSError error,
                              String developerPayload) {
        this.productIdentifier = productId;
        this.purchaseItem = purchaseItem;
        this.transaction = transaction;
        this.error = error;
        this.developerPayload = developerPayload;
    }

    @Override
    public String getDeveloperPayload() {
        // A null payload is reported as an empty string, though toString still prints the raw
        // field, showing null as "null".
        return developerPayload == null ? "" : developerPayload;
    }

    @Override
    public MRGSError getError() {
        return error;
    }

    @Override
    public String getProductIdentifier() {
        return productIdentifier;
    }

    @Override
    public MRGSBillingProduct getPurchaseItem() {
        return purchaseItem;
    }

    @Override
    public MRGSBillingEntities.MRGSBankTransaction getTransaction() {
        return transaction;
    }

    @Override
    public boolean isError() {
        // A result built with both a transaction and a non-null error still counts as an error.
        return error != null;
    }

    @Override
    public String toString() {
        return "MRGSBankPurchaseResult{" +
                "productIdentifier='" + productIdentifier + '\'' +
                ", purchaseItem=" + purchaseItem +
                ", transaction=" + transaction +
                ", error=" + error +
                ", developerPayload='" + developerPayload + '\'' +
                '}';
    }
}
