/*
 * Callbacks for a products answer or error, the four purchase outcomes (success, failure, cancel
 * and pending), and the end of a transaction restore. Each purchase outcome has its own method, so
 * a game that waits for any result must handle all four.
 */
package games.my.mrgs.billing;

/**
 * Receives billing results. The game implements it and passes it to MRGSBilling.setDelegate.
 */
public interface MRGSBillingDelegate {
    void onReceiveProductsResponse(MRGSBillingEntities.MRGSBankProductsResponse response);
    void onReceiveProductsError(MRGSBillingEntities.MRGSBankProductsResponse response);
    void onReceiveSuccessfulPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result);
    void onReceiveFailedPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result);
    void onReceiveCancelledPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result);
    void onReceivePendingPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result);
    void onTransactionsRestoreCompleted();
}
