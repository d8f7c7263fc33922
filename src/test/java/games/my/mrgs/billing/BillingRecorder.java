/*
 * Records every MRGSBillingDelegate callback for the store tests, in one concurrent list per kind
 * plus an events list that keeps the order across kinds. Tests read the lists with take, which
 * waits for the oldest entry and removes it. The shared pre-check routine buys through a given
 * MRGSBilling and reads its failures from the same list.
 */
package games.my.mrgs.billing;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import games.my.mrgs.MRGSUsers;
import games.my.mrgs.TestSdk;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsResponse;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult;

/** The game's billing delegate in the store tests: keeps every callback. */
final class BillingRecorder implements MRGSBillingDelegate {
    /**
     * The delegate writes these lists while test code polls them, so each one is copy-on-write.
     */
    final List<MRGSBankProductsResponse> products = new CopyOnWriteArrayList<>();
    final List<MRGSBankProductsResponse> productErrors = new CopyOnWriteArrayList<>();
    final List<MRGSBankPurchaseResult> successes = new CopyOnWriteArrayList<>();
    final List<MRGSBankPurchaseResult> failures = new CopyOnWriteArrayList<>();
    final List<MRGSBankPurchaseResult> cancels = new CopyOnWriteArrayList<>();
    final List<MRGSBankPurchaseResult> pendings = new CopyOnWriteArrayList<>();
    /**
     * Counts completions instead of storing them, so after repeated restores a test waits for 1,
     * then 2, and so on.
     */
    final AtomicInteger restoresCompleted = new AtomicInteger();
    /** Purchase results and restore ends in their order, e.g. "failed gems", "restore completed". */
    final List<String> events = new CopyOnWriteArrayList<>();

    /** Waits for the oldest callback not taken yet, and takes it. */
    static <T> T take(List<T> callbacks) {
        // Polls for up to 30000; remove(0) then hands out callbacks strictly in arrival order, so
        // of two failures the second call gets the second.
        TestSdk.waitFor(() -> !callbacks.isEmpty(), 30000);
        return callbacks.remove(0);
    }

    /** Waits for the end of one restore. */
    void awaitRestoreCompleted() {
        // Waits for the count to equal 1, so it only fits the first restore of a test; later
        // restores must wait on restoresCompleted themselves.
        TestSdk.waitFor(() -> restoresCompleted.get() == 1, 30000);
    }

    /**
     * The store's own pre-checks: an unknown sku fails with 3, a payload over 255 characters with
     * 1, a purchase without a logged-in user with 2. Logs the user out.
     */
    void assertPreChecksFail(MRGSBilling billing, String knownSku) {
        billing.buyItem("nope", "p");
        assertEquals(3, take(failures).getError().getErrorCode());
        // The new array holds 256 zero chars, and replacing them gives 256 'x', one past the 255
        // limit.
        billing.buyItem(knownSku, new String(new char[256]).replace('\0', 'x'));
        assertEquals(1, take(failures).getError().getErrorCode());
        // The logout is still in effect when this method returns, so callers go on with no user.
        MRGSUsers.getInstance().logoutCurrentUser();
        billing.buyItem(knownSku, "p");
        assertEquals(2, take(failures).getError().getErrorCode());
    }

    @Override
    public void onReceiveProductsResponse(MRGSBankProductsResponse response) {
        // Responses pile up until taken, so a response a test never takes is what its next take
        // returns.
        products.add(response);
    }

    @Override
    public void onReceiveProductsError(MRGSBankProductsResponse response) {
        productErrors.add(response);
    }

    @Override
    public void onReceiveSuccessfulPurchase(MRGSBankPurchaseResult result) {
        successes.add(result);
        events.add("succeeded " + result.getProductIdentifier());
    }

    @Override
    public void onReceiveFailedPurchase(MRGSBankPurchaseResult result) {
        failures.add(result);
        events.add("failed " + result.getProductIdentifier());
    }

    @Override
    public void onReceiveCancelledPurchase(MRGSBankPurchaseResult result) {
        cancels.add(result);
        events.add("cancelled " + result.getProductIdentifier());
    }

    @Override
    public void onReceivePendingPurchase(MRGSBankPurchaseResult result) {
        pendings.add(result);
        events.add("pending " + result.getProductIdentifier());
    }

    @Override
    public void onTransactionsRestoreCompleted() {
        restoresCompleted.incrementAndGet();
        events.add("restore completed");
    }
}
