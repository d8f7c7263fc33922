/*
 * Exercises Google billing through MRGSBilling after the SDK's default start, scripting the
 * BillingClient library through its static controls and the backend through TestSdk.server(). A
 * nested Recorder delegate appends each callback kind to events and keeps the latest result per
 * kind in last. event waits on last, so helpers clear or remove keys before an action whose answer
 * they need. setUp waits for the store connection, so every test starts with billing available,
 * products registered as JSON and receipts refused. owned reads what the store holds after a flow,
 * which shows whether purchases were consumed or acknowledged.
 */
package games.my.mrgs.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import backend.BackendServer;
import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSPurchaseEvent;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.TestSdk;

/** Google Play billing from the public API against the Play Billing and backend stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class GoogleBillingTest {

    private static final int OK = BillingClient.BillingResponseCode.OK;
    /**
     * Passed together with OK, this state makes the next store purchase complete as paid.
     */
    private static final int PURCHASED = Purchase.PurchaseState.PURCHASED;

    /**
     * Callback kinds in arrival order, used to assert ordering and that a kind never came.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /** Each success as "sku transactionId". */
    private final List<String> successes = new CopyOnWriteArrayList<>();
    /**
     * The latest result per kind; a repeated callback overwrites the previous one, so waiting for
     * a new one needs the key removed first.
     */
    private final Map<String, Object> last = new ConcurrentHashMap<>();
    private MRGSBilling billing;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        TestSdk.start();
        TestSdk.server().setAcceptReceipts(false);
        TestSdk.server().clearRequests();
        BillingClient.reset();
        // Each product gets a JSON entry with its store type, "inapp" for gems and sword and
        // "subs" for the two subscriptions, all at the same price.
        for (String[] p : new String[][]{{"gems", "inapp"}, {"sword", "inapp"}, {"vip", "subs"}, {"vip_plus", "subs"}}) {
            BillingClient.addProduct("{\"productId\":\"" + p[0] + "\",\"type\":\"" + p[1] + "\",\"title\":\"T " + p[0]
                    + "\",\"price\":\"$0.99\",\"price_amount_micros\":990000,\"price_currency_code\":\"USD\"}");
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        MRGSUsers.getInstance().setUserId("player-1");
        billing = MRGSBilling.getInstance();
        billing.setDelegate(new Recorder());
        // The store connects asynchronously after the start, so this wait keeps purchases from
        // finding billing unavailable.
        TestSdk.waitFor(() -> billing.isBillingAvailable(activity), 30000);
    }

    @Test
    public void productsLoadWithValidAndInvalidItemsAndAnEmptyRequestFails() {
        MRGSBillingEntities.MRGSBankProductsRequest request = new MRGSBillingEntities.MRGSBankProductsRequest();
        request.add(Arrays.asList("gems", "missing"), "cons");
        request.add("vip", "subs");
        billing.requestProductsInfo(request);
        // event returns the stored result cast to the type the caller assigns it to.
        MRGSBillingEntities.MRGSBankProductsResponse response = event("products");
        List<String> valid = new ArrayList<>();
        for (MRGSBillingProduct product : response.getValidItems()) {
            valid.add(product.getSku());
        }
        // Compared as sets, since the order of valid items is not asserted.
        assertEquals(new HashSet<>(Arrays.asList("gems", "vip")), new HashSet<>(valid));
        assertEquals(Arrays.asList("missing"), response.getInvalidItems());
        // The type comes from the request ("cons"), while the title comes from the store's JSON,
        // "T " plus the sku.
        assertEquals("cons", billing.getProductInfo("gems").getType());
        assertEquals("T vip", billing.getProductInfo("vip").getTitle());
        assertNull(billing.getProductInfo("missing"));

        billing.requestProductsInfo(new MRGSBillingEntities.MRGSBankProductsRequest());
        MRGSBillingEntities.MRGSBankProductsResponse error = event("productsError");
        assertEquals(MRGSBillingError.InvalidProductIdentifier, error.getError().getErrorCode());
    }

    @Test
    public void paidConsumableIsCheckedByTheServerConsumedAndReported() {
        loadProducts();
        TestSdk.server().setAcceptReceipts(true);
        BillingClient.setNextPurchaseResult(OK, PURCHASED);
        billing.buyItem("gems", "order-7");

        BackendServer.Request check = TestSdk.await("BankCheckReceipt", 30000);
        // The sku travels as the query parameter "sq"; the other purchase fields go in the POST
        // body.
        assertEquals("gems", check.get("sq"));
        assertEquals("cons", check.post("productType"));
        assertEquals("order-7", check.post("developerPayload"));
        assertEquals("player-1", check.post("userId"));
        MRGSBillingEntities.MRGSBankPurchaseResult result = event("success");
        assertEquals("gems", result.getPurchaseItem().getSku());
        assertEquals("order-7", result.getDeveloperPayload());
        assertEquals(check.post("transactionId"), result.getTransaction().getTransactionIdentifier());
        // The store got the user as an obfuscated account id.
        assertTrue(result.getTransaction().getRawPurchaseResult().contains(MRGS.md5("player-1")));
        // The raw purchase contains the MD5 of the user id, so the store got the hashed id and not
        // plain "player-1". Accepted consumables are consumed, so no in-app purchase is left
        // owned.
        assertTrue(owned(BillingClient.SkuType.INAPP).isEmpty());
    }

    @Test
    public void paidNonConsumableAndSubscriptionAreAcknowledged() {
        loadProducts();
        TestSdk.server().setAcceptReceipts(true);
        for (String[] item : new String[][]{{"sword", BillingClient.SkuType.INAPP}, {"vip", BillingClient.SkuType.SUBS}}) {
            // Clearing last makes event wait for this round's success instead of returning the
            // previous one.
            last.clear();
            BillingClient.setNextPurchaseResult(OK, PURCHASED);
            billing.buyItem(item[0]);
            MRGSBillingEntities.MRGSBankPurchaseResult result = event("success");
            assertEquals(item[0], result.getProductIdentifier());
            List<Purchase> owned = owned(item[1]);
            assertEquals(1, owned.size());
            // Non-consumables and subscriptions stay owned but are acknowledged.
            assertTrue(owned.get(0).isAcknowledged());
        }
    }

    @Test
    public void cancelledAndPendingPurchasesAreReported() {
        loadProducts();
        // USER_CANCELED with purchase state 0 becomes the cancel callback, with sku and payload
        // kept.
        BillingClient.setNextPurchaseResult(BillingClient.BillingResponseCode.USER_CANCELED, 0);
        billing.buyItem("gems", "p1");
        MRGSBillingEntities.MRGSBankPurchaseResult cancelled = event("cancelled");
        assertEquals("gems", cancelled.getProductIdentifier());
        assertEquals("p1", cancelled.getDeveloperPayload());

        // An OK answer with the PENDING state gives the pending callback and no success.
        BillingClient.setNextPurchaseResult(OK, Purchase.PurchaseState.PENDING);
        billing.buyItem("sword", "p2");
        MRGSBillingEntities.MRGSBankPurchaseResult pending = event("pending");
        assertEquals("sword", pending.getProductIdentifier());
        assertEquals("p2", pending.getDeveloperPayload());
        assertFalse(events.contains("success"));
    }

    @Test
    public void refusedPurchasesFailWithTheirCodes() {
        loadProducts();
        // The server cannot be reached, then rejects the receipt sent again.
        TestSdk.server().failNext("BankCheckReceipt", 1, 500);
        // Only the next BankCheckReceipt fails, with HTTP 500; the first failure reports the
        // server unreachable. The empty action that follows only waits, because the second failure
        // comes from the automatic resend that the refusing server rejects.
        BillingClient.setNextPurchaseResult(OK, PURCHASED);
        assertEquals(MRGSBillingError.ValidationIsPending_ServerUnreachable, failedCode(() -> billing.buyItem("gems")));
        assertEquals(MRGSBillingError.ValidationFailed_PurchaseIsInvalid, failedCode(() -> { }));
        // The store's own answer: no payment.
        assertEquals(6, failedCode(() -> billing.buyItem("sword")));
        // The sword buy has no result set, and the store's answer alone fails it with 6. The
        // remaining checks fail before the store: an unknown sku, a 256-character payload, then no
        // user.
        assertEquals(MRGSBillingError.InvalidProductIdentifier, failedCode(() -> billing.buyItem("nothing")));
        char[] longPayload = new char[256];
        Arrays.fill(longPayload, 'x');
        assertEquals(MRGSBillingError.InnerError, failedCode(() -> billing.buyItem("vip", new String(longPayload))));
        MRGSUsers.getInstance().logoutCurrentUser();
        assertEquals(MRGSBillingError.PurchasesAreUnavailableForUser, failedCode(() -> billing.buyItem("vip")));
        assertFalse(events.contains("success"));
    }

    @Test
    public void statOnlyPurchaseEventGetsNoCallbackWhenItsUploadFails() {
        TestSdk.server().failNext("BankCheckReceipt", 1, 500);
        // A purchase sent only for statistics also goes to BankCheckReceipt, though no buyItem
        // call started it.
        MRGService.sendPurchaseEvent(MRGSPurchaseEvent.google("{\"productId\":\"gems\",\"type\":\"inapp\"}",
                "{\"orderId\":\"GPA.e\",\"productId\":\"gems\",\"purchaseToken\":\"t\"}", "sig"));
        // The failed upload is sent again; the game hears of neither.
        TestSdk.waitFor(() -> TestSdk.server().requests().stream().filter(r -> "BankCheckReceipt".equals(r.action)).count() == 2, 30000);
        TestSdk.waitFor(() -> true, 0);
        // The two requests show that the upload was retried after the 500, while events stays
        // empty, so neither the failure nor the retry reaches the delegate.
        assertTrue(events.isEmpty());
    }

    @Test
    public void subscriptionChangeReplacesTheOldSubscription() throws Exception {
        loadProducts();
        // The old subscription is owned and acknowledged before the change is bought.
        BillingClient.addOwnedPurchase(BillingClient.SkuType.SUBS, "{\"orderId\":\"GPA.old\",\"productId\":\"vip\","
                + "\"purchaseToken\":\"old-token\",\"purchaseState\":1,\"acknowledged\":true}", "sig");
        TestSdk.server().setAcceptReceipts(true);
        BillingClient.setNextPurchaseResult(OK, PURCHASED);
        MRGSBillingEntities.MRGSBankPurchaseRequest request = new MRGSBillingEntities.MRGSBankPurchaseRequest("vip_plus", "upgrade");
        // Naming the old subscription turns this purchase into a replacement of "vip".
        request.setOldSubscriptionId("vip");
        billing.buyItem(request);

        assertEquals("vip_plus", TestSdk.await("BankCheckReceipt", 30000).get("sq"));
        MRGSBillingEntities.MRGSBankPurchaseResult result = event("success");
        assertEquals("upgrade", result.getDeveloperPayload());
        List<Purchase> owned = owned(BillingClient.SkuType.SUBS);
        assertEquals(1, owned.size());
        // After the change only vip_plus is held among the subscriptions. Buying the same request
        // again then fails on its old id, because "vip" is no longer owned.
        assertEquals(Arrays.asList("vip_plus"), owned.get(0).getSkus());

        // "vip" is no longer owned, so there is nothing to change from.
        assertEquals(MRGSBillingError.InvalidProductIdentifier, failedCode(() -> billing.buyItem(request)));
    }

    @Test
    public void restoreResendsOwnedPurchasesThenCompletesAlsoAfterAProductLoad() throws Exception {
        loadProducts();
        TestSdk.server().setAcceptReceipts(true);
        // Two owned in-app purchases, a non-consumable and a consumable, both paid and not
        // acknowledged.
        BillingClient.addOwnedPurchase(BillingClient.SkuType.INAPP, "{\"orderId\":\"GPA.r1\",\"productId\":\"sword\","
                + "\"purchaseToken\":\"r1-token\",\"purchaseState\":1}", "sig");
        BillingClient.addOwnedPurchase(BillingClient.SkuType.INAPP, "{\"orderId\":\"GPA.r2\",\"productId\":\"gems\","
                + "\"purchaseToken\":\"r2-token\",\"purchaseState\":1}", "sig");
        events.clear();
        billing.restoreTransaction();
        event("restored");
        // Both wait for the server at once; each is reported once as itself, then consumed or acknowledged.
        assertEquals(Arrays.asList("success", "success", "restored"), events);
        // The completion comes only after both checks have answered, and each purchase is reported
        // under its own order id.
        assertEquals(new HashSet<>(Arrays.asList("sword GPA.r1", "gems GPA.r2")), new HashSet<>(successes));
        List<Purchase> owned = owned(BillingClient.SkuType.INAPP);
        // gems was consumed after its restore, and sword was kept but acknowledged, which leaves
        // one owned.
        assertEquals(1, owned.size());
        assertTrue(owned.get(0).isAcknowledged());

        // With auto-restore on, loading products also runs a restore and reports its completion.
        billing.autoRestoreTransactions(true);
        try {
            loadProducts();
            // There are still two checks afterwards: the orders already verified are not sent
            // again.
            assertEquals("restored", event("restored"));
            // The order is known now: no second receipt check.
            assertEquals(2, TestSdk.server().requests().stream().filter(r -> "BankCheckReceipt".equals(r.action)).count());
        } finally {
            // Turned off in finally, so the flag is reset even when an assertion fails.
            billing.autoRestoreTransactions(false);
        }
    }

    /**
     * Clears both records before loading, so event("products") waits for this load's answer.
     */
    private void loadProducts() {
        MRGSBillingEntities.MRGSBankProductsRequest request = new MRGSBillingEntities.MRGSBankProductsRequest();
        request.add(Arrays.asList("gems"), "cons");
        request.add(Arrays.asList("sword"), "noncons");
        request.add(Arrays.asList("vip", "vip_plus"), "subs");
        events.clear();
        last.clear();
        billing.requestProductsInfo(request);
        event("products");
    }

    private int failedCode(Runnable buy) {
        // Removing the key makes event wait for a new failure instead of returning an older one;
        // an empty action just awaits a failure already under way.
        last.remove("failed");
        buy.run();
        MRGSBillingEntities.MRGSBankPurchaseResult result = event("failed");
        return result.getError().getErrorCode();
    }

    @SuppressWarnings("unchecked")
    private <T> T event(String kind) {
        // Polls for up to 30000 for the kind; the cast is unchecked, so asking for the wrong type
        // fails only where the caller uses the value.
        TestSdk.waitFor(() -> last.containsKey(kind), 30000);
        return (T) last.get(kind);
    }

    /** What the store lists as owned, asked through a client of its own. */
    private static List<Purchase> owned(String skuType) {
        // A client of its own, separate from the SDK's, with listeners that do nothing.
        BillingClient client = BillingClient.newBuilder(RuntimeEnvironment.getApplication()).setListener((r, p) -> {
        }).build();
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        // Its connection also finishes asynchronously, so the query waits until it is ready, for
        // up to 5000.
        TestSdk.waitFor(client::isReady, 5000);
        return client.queryPurchases(skuType).getPurchasesList();
    }

    private final class Recorder implements MRGSBillingDelegate {
        private void record(String kind, Object result) {
            events.add(kind);
            // ConcurrentHashMap takes no null values, so a callback without a result stores its
            // kind name instead, and event("restored") returns "restored".
            last.put(kind, result == null ? kind : result);
        }

        @Override
        public void onReceiveProductsResponse(MRGSBillingEntities.MRGSBankProductsResponse response) {
            record("products", response);
        }

        @Override
        public void onReceiveProductsError(MRGSBillingEntities.MRGSBankProductsResponse response) {
            record("productsError", response);
        }

        @Override
        public void onReceiveSuccessfulPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
            record("success", result);
            // Kept as "sku transactionId" so that restores can be checked per purchase, whatever
            // their order.
            successes.add(result.getProductIdentifier() + " " + result.getTransaction().getTransactionIdentifier());
        }

        @Override
        public void onReceiveFailedPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
            record("failed", result);
        }

        @Override
        public void onReceiveCancelledPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
            record("cancelled", result);
        }

        @Override
        public void onReceivePendingPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
            record("pending", result);
        }

        @Override
        public void onTransactionsRestoreCompleted() {
            record("restored", null);
        }
    }
}
