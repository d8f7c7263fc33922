/*
 * Drives billing on the HUAWEI platform from start to finish. setUp starts the SDK for that
 * platform, gives the Iap class one consumable and one non-consumable product, makes the backend
 * reject receipts, sets the user and delegate, and starts an activity. Each test loads products,
 * buys, and plays the store screen through payOnTheStoreScreen, then reads outcomes from the
 * BillingRecorder queues with take. Tests switch receipt acceptance on the backend, so the same
 * payment path can end in success or failure. restoreTransaction is checked against what the Iap
 * class still lists as owned.
 */
package games.my.mrgs.billing;

import static games.my.mrgs.billing.BillingRecorder.take;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import backend.BackendServer;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.TestSdk;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsResponse;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult;
import games.my.mrgs.billing.internal.huawei.HuaweiBillingProxyActivity;

/** Billing on the HUAWEI platform, against the Huawei IAP stand-in and the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HuaweiBillingTest {

    /**
     * Records every delegate callback. take and the assertions read its queues, counters and event
     * list.
     */
    private final BillingRecorder game = new BillingRecorder();
    private final MRGSBilling billing = MRGSBilling.getInstance();
    /**
     * Kept so tearDown can stop it. preChecksFailBeforeTheStore stops it itself and sets the field
     * to null, which is why tearDown checks for null.
     */
    private ActivityController<Activity> activity;

    @Before
    public void setUp() {
        TestSdk.start(MRGServiceParams.init("1", "secret", MRGSPlatform.HUAWEI), null, null);
        // Clears products, owned purchases and queued results left by an earlier test before this
        // test's products are added.
        Iap.reset();
        Iap.addProduct("gems", IapClient.PriceType.IN_APP_CONSUMABLE, "Gems", "A pile of gems", 990000, "EUR");
        Iap.addProduct("vip", IapClient.PriceType.IN_APP_NONCONSUMABLE, "VIP", "VIP for ever", 4990000, "EUR");
        // Receipts are rejected by default. Tests that expect a verified purchase switch
        // acceptance on before paying.
        TestSdk.server().setAcceptReceipts(false);
        // Drops the requests made during start, so the request counts in the tests see only their
        // own calls.
        TestSdk.server().clearRequests();
        MRGSUsers.getInstance().setUserId("player");
        billing.setDelegate(game);
        activity = TestSdk.startActivity();
    }

    @After
    public void tearDown() {
        if (activity != null) {
            activity.stop();
        }
    }

    /**
     * Requests vip as non-consumable, any extra SKUs and gems as consumable, and returns the
     * delegate's product response. With "missing" passed in, that gives two valid items and one
     * invalid one.
     */
    private MRGSBankProductsResponse loadProducts(String... extra) {
        MRGSBankProductsRequest request = new MRGSBankProductsRequest("vip", "noncons");
        request.add(Arrays.asList(extra), "cons");
        request.add("gems", "cons");
        billing.requestProductsInfo(request);
        return take(game.products);
    }

    /** Plays the store's payment screen that the purchase opened, as the stand-in was set. */
    private void payOnTheStoreScreen() {
        // Polls the game activity for up to 30000 ms for the intent the purchase starts. The
        // one-element array lets the lambda hand that intent out.
        Intent[] started = new Intent[1];
        TestSdk.waitFor(() -> (started[0] = shadowOf(activity.get()).getNextStartedActivity()) != null, 30000);
        // The proxy is built from that intent, so it gets the purchase's extras, and during setup
        // it starts the store's payment intent.
        ActivityController<HuaweiBillingProxyActivity> proxy =
            Robolectric.buildActivity(HuaweiBillingProxyActivity.class, started[0]).setup();
        Intent payment = shadowOf(proxy.get()).getNextStartedActivity();
        // Returns RESULT_OK to the proxy, together with the data Iap builds from the result set by
        // setNextPurchaseResult. This is how the purchase outcome reaches billing.
        shadowOf(proxy.get()).receiveResult(payment, Activity.RESULT_OK, Iap.purchaseResultData(payment));
        // Runs the proxy through the rest of its lifecycle after the result is delivered.
        proxy.pause().stop().destroy();
    }

    @Test
    public void huaweiIsTheStoreAndAvailableOnceConnected() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(MRGSBilling.BILLING_HUAWEI, billing.getBillingName());
        AtomicReference<Boolean> available = new AtomicReference<>();
        // The callback form answers only once the store has been checked, so the test waits for
        // it. After that, the synchronous form also reports true.
        billing.isBillingAvailable(context, available::set);
        TestSdk.waitFor(() -> available.get() != null, 30000);
        assertTrue(available.get());
        assertTrue(billing.isBillingAvailable(context));
    }

    @Test
    public void productsLoadPerTypeWithTheMissingOnesInvalid() {
        MRGSBankProductsResponse response = loadProducts("missing");
        assertEquals(Arrays.asList("missing"), response.getInvalidItems());
        assertEquals(2, response.getValidItems().size());
        // vip keeps the type string it was requested with.
        assertEquals("noncons", billing.getProductInfo("vip").getType());
        assertNull(billing.getProductInfo("missing"));

        // An empty request gets no product response. It is answered on the products-error callback
        // with code 3.
        billing.requestProductsInfo(new MRGSBankProductsRequest());
        assertEquals(3, take(game.productErrors).getError().getErrorCode());
    }

    @Test
    public void paidConsumableIsVerifiedConsumedThenReported() {
        loadProducts();
        TestSdk.server().setAcceptReceipts(true);
        // Both values zero make the payment succeed, as this test expects.
        Iap.setNextPurchaseResult(0, 0);
        billing.buyItem("gems", "level-3");
        payOnTheStoreScreen();

        // The check carries the billing name and the user id set in setUp.
        BackendServer.Request receipt = TestSdk.await("BankCheckReceipt", 30000);
        assertEquals("huawei", receipt.post("billing"));
        assertEquals("player", receipt.post("userId"));
        MRGSBankPurchaseResult result = take(game.successes);
        assertEquals("gems", result.getProductIdentifier());
        assertEquals("level-3", result.getDeveloperPayload());
        // The raw purchase result contains the transaction id the backend received.
        assertTrue(result.getTransaction().getRawPurchaseResult().contains(receipt.post("transactionId").toString()));
        // Consumed: nothing is left to restore.
        billing.restoreTransaction();
        game.awaitRestoreCompleted();
        assertTrue(game.successes.isEmpty());
        // A store that can't list owned purchases ends the restore too.
        Iap.failNextOwnedPurchases(60050);
        billing.restoreTransaction();
        TestSdk.waitFor(() -> game.restoresCompleted.get() == 2, 30000);
    }

    @Test
    public void verifiedNonConsumableIsRestoredWithoutTheServer() {
        loadProducts();
        TestSdk.server().setAcceptReceipts(true);
        Iap.setNextPurchaseResult(0, 0);
        billing.buyItem("vip");
        payOnTheStoreScreen();
        // The order id of the paid purchase, compared later with what restore reports.
        String orderId = take(game.successes).getTransaction().getTransactionIdentifier();

        // vip stays owned and was already verified. Restore reports it again without a second
        // BankCheckReceipt, so the count stays at the one sent by the purchase.
        billing.restoreTransaction();
        assertEquals(orderId, take(game.successes).getTransaction().getTransactionIdentifier());
        game.awaitRestoreCompleted();
        assertEquals(1, TestSdk.server().requests().stream().filter(r -> "BankCheckReceipt".equals(r.action)).count());
    }

    @Test
    public void restoreVerifiesEachUnverifiedPurchaseAsItself() {
        loadProducts();
        // Paid while the server rejects receipts: both stay owned and unverified.
        Map<String, String> orderIds = new HashMap<>();
        for (String sku : new String[]{"gems", "vip"}) {
            Iap.setNextPurchaseResult(0, 0);
            billing.buyItem(sku, "for-" + sku);
            payOnTheStoreScreen();
            // While receipts are rejected, each purchase fails, yet the Iap class keeps it owned.
            orderIds.put(sku, take(game.failures).getTransaction().getTransactionIdentifier());
        }
        TestSdk.server().setAcceptReceipts(true);
        // Restore sends each owned purchase for checking. It must report each one under its own
        // SKU, order id and payload, never mixing them.
        billing.restoreTransaction();
        game.awaitRestoreCompleted();
        assertEquals(2, game.successes.size());
        for (MRGSBankPurchaseResult result : game.successes) {
            String sku = result.getProductIdentifier();
            // remove makes each SKU match exactly once.
            assertEquals(orderIds.remove(sku), result.getTransaction().getTransactionIdentifier());
            assertEquals("for-" + sku, result.getDeveloperPayload());
        }
        // gems consumed, vip still owned: a second restore reports vip alone.
        game.events.clear();
        billing.restoreTransaction();
        TestSdk.waitFor(() -> game.restoresCompleted.get() == 2, 30000);
        // gems was consumed by the first restore, so only vip comes back, followed by the
        // completion.
        assertEquals(Arrays.asList("succeeded vip", "restore completed"), game.events);
    }

    @Test
    public void cancelPendingStoreErrorAndServerRejection() {
        loadProducts();
        // A result code of 60000 ends in a cancel callback.
        Iap.setNextPurchaseResult(60000, 0);
        billing.buyItem("gems");
        payOnTheStoreScreen();
        assertEquals("gems", take(game.cancels).getProductIdentifier());

        // Integer.MIN_VALUE as the second value ends in a pending callback.
        Iap.setNextPurchaseResult(0, Integer.MIN_VALUE);
        billing.buyItem("gems");
        payOnTheStoreScreen();
        assertEquals("gems", take(game.pendings).getProductIdentifier());

        // No new setNextPurchaseResult is made for this purchase, and it ends in failure code -1.
        billing.buyItem("gems");
        payOnTheStoreScreen();
        assertEquals(-1, take(game.failures).getError().getErrorCode());

        // The payment succeeds, but the backend still rejects receipts as set in setUp. The result
        // is failure code 5 and no success.
        Iap.setNextPurchaseResult(0, 0);
        billing.buyItem("gems");
        payOnTheStoreScreen();
        MRGSBankPurchaseResult rejected = take(game.failures);
        assertEquals(5, rejected.getError().getErrorCode());
        assertEquals("gems", rejected.getProductIdentifier());
        assertTrue(game.successes.isEmpty());
    }

    @Test
    public void preChecksFailBeforeTheStore() {
        loadProducts();
        // Shared checks in BillingRecorder for purchases that must fail before the store opens.
        game.assertPreChecksFail(billing, "gems");
        // With no activity running, the purchase fails with code 1.
        activity.stop();
        activity = null;
        billing.buyItem("gems", "p");
        assertEquals(1, take(game.failures).getError().getErrorCode());
    }

    @Test
    public void subscriptionManagerOpensTheStoresScreen() {
        // The store screen is started from the given activity by an intent whose "type" extra is
        // 2.
        billing.openSubscriptionManager(activity.get());
        Intent[] started = new Intent[1];
        TestSdk.waitFor(() -> (started[0] = shadowOf(activity.get()).getNextStartedActivity()) != null, 30000);
        assertEquals(2, started[0].getIntExtra("type", -1));
    }
}
