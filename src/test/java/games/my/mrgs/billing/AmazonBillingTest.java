/*
 * Drives billing through the public MRGSBilling API with the platform set to AMAZON, scripting the
 * store through PurchasingService's static controls and the backend through TestSdk.server(). Each
 * test starts from setUp, which leaves two products in the store, a server that refuses receipts,
 * an empty request log, a logged-in user, the BillingRecorder as delegate and a running activity.
 * A buyItem or restoreTransaction call goes to the store, then in some cases to the server's
 * BankCheckReceipt action, and comes back as delegate callbacks that the tests pull one by one
 * with take. The receipt preferences that some tests write decide which owned receipts a restore
 * sends for verification.
 */
package games.my.mrgs.billing;

import static games.my.mrgs.billing.BillingRecorder.take;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import backend.BackendServer;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.TestSdk;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsResponse;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult;

/** Billing on the AMAZON platform, against the Amazon stand-in and the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AmazonBillingTest {

    /**
     * Every delegate callback lands here; take removes them oldest first, so each assertion
     * consumes exactly one callback.
     */
    private final BillingRecorder game = new BillingRecorder();
    /**
     * A singleton shared by all tests; setUp points its delegate at this test's recorder each
     * time.
     */
    private final MRGSBilling billing = MRGSBilling.getInstance();
    /**
     * Set to null once a test has stopped the activity itself, which tells tearDown to skip the
     * stop.
     */
    private ActivityController<Activity> activity;

    @Before
    public void setUp() {
        TestSdk.start(MRGServiceParams.init("1", "secret", MRGSPlatform.AMAZON), null, null);
        PurchasingService.reset();
        PurchasingService.addProduct("gems", ProductType.CONSUMABLE, "$0.99", "Gems", "A pile of gems");
        PurchasingService.addProduct("vip", ProductType.ENTITLED, "$4.99", "VIP", "VIP for ever");
        // Receipts are refused unless a test turns acceptance on, and clearing the log makes later
        // request counts cover this test only.
        TestSdk.server().setAcceptReceipts(false);
        TestSdk.server().clearRequests();
        // A user must be set before buying, because a purchase without one fails (see
        // assertPreChecksFail).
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
     * Loads both skus so that buyItem finds them known; the response is taken and dropped so it
     * cannot be mistaken for a later one.
     */
    private void loadProducts() {
        MRGSBankProductsRequest request = new MRGSBankProductsRequest();
        request.add(Arrays.asList("gems", "vip"), "cons");
        billing.requestProductsInfo(request);
        take(game.products);
    }

    @Test
    public void amazonIsTheStoreAndAvailableAtOnce() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(MRGSBilling.BILLING_AMAZON, billing.getBillingName());
        assertTrue(billing.isBillingAvailable(context));
        AtomicReference<Boolean> available = new AtomicReference<>();
        // The callback form has already answered here, since the value is read without waiting.
        billing.isBillingAvailable(context, available::set);
        assertEquals(Boolean.TRUE, available.get());
    }

    @Test
    public void productsLoadWithTheStoreTypesAndTheUnavailableSkus() {
        MRGSBankProductsRequest request = new MRGSBankProductsRequest();
        request.add(Arrays.asList("gems", "vip", "missing"), "cons");
        billing.requestProductsInfo(request);
        MRGSBankProductsResponse response = take(game.products);
        // Only the sku the store lacks is invalid; the two it knows come back valid.
        assertEquals(Arrays.asList("missing"), response.getInvalidItems());
        assertEquals(2, response.getValidItems().size());
        // Though it was requested as "cons", the entitled product is typed "noncons": the store's
        // type wins over the requested one.
        assertEquals("noncons", billing.getProductInfo("vip").getType());
        assertNull(billing.getProductInfo("missing"));

        // An empty request never reaches the products callback; it fails on the error callback
        // with code 3.
        billing.requestProductsInfo(new MRGSBankProductsRequest());
        assertEquals(3, take(game.productErrors).getError().getErrorCode());
    }

    @Test
    public void paidPurchaseIsVerifiedThenReported() {
        loadProducts();
        TestSdk.server().setAcceptReceipts(true);
        // The next store purchase succeeds and the server now accepts, so the flow runs store,
        // then BankCheckReceipt, then success.
        PurchasingService.setNextPurchaseResult(PurchaseResponse.RequestStatus.SUCCESSFUL);
        billing.buyItem("gems", "level-3");

        BackendServer.Request receipt = TestSdk.await("BankCheckReceipt", 30000);
        assertEquals("amazon", receipt.post("billing"));
        assertEquals("player", receipt.post("userId"));
        assertEquals("level-3", receipt.post("developerPayload"));
        MRGSBankPurchaseResult result = take(game.successes);
        assertEquals("gems", result.getProductIdentifier());
        // The transaction id posted to the server is the one the game gets back, so both sides
        // name the same receipt.
        assertEquals(receipt.post("transactionId"), result.getTransaction().getTransactionIdentifier());
        assertEquals("level-3", result.getDeveloperPayload());
    }

    @Test
    public void sandboxPurchaseSkipsTheServer() {
        loadProducts();
        // In sandbox mode a successful store purchase is reported without any receipt check.
        PurchasingService.IS_SANDBOX_MODE = true;
        PurchasingService.setNextPurchaseResult(PurchaseResponse.RequestStatus.SUCCESSFUL);
        billing.buyItem("vip");
        assertEquals("vip", take(game.successes).getProductIdentifier());
        // Because setUp cleared the request log, this shows that no check was sent during this
        // test at all.
        assertTrue(TestSdk.server().requests().stream().noneMatch(r -> "BankCheckReceipt".equals(r.action)));
    }

    @Test
    public void refusalByTheStoreOrTheServerFailsThePurchase() {
        loadProducts();
        // No purchase result was set, and the store's answer fails the purchase with code 3,
        // keeping its sku.
        billing.buyItem("gems", "p");
        MRGSBankPurchaseResult refused = take(game.failures);
        assertEquals(3, refused.getError().getErrorCode());
        assertEquals("gems", refused.getProductIdentifier());

        PurchasingService.setNextPurchaseResult(PurchaseResponse.RequestStatus.SUCCESSFUL);
        // Now the store succeeds, but setUp left the server refusing receipts, so the failure is
        // code 5 and carries the server's text behind "[SrvAns]".
        billing.buyItem("gems", "p");
        MRGSBankPurchaseResult rejected = take(game.failures);
        assertEquals(5, rejected.getError().getErrorCode());
        assertTrue(rejected.getError().getErrorText().startsWith("[SrvAns]"));
        assertTrue(game.successes.isEmpty());
    }

    @Test
    public void preChecksFailBeforeTheStore() {
        loadProducts();
        game.assertPreChecksFail(billing, "gems");
        // assertPreChecksFail has logged the user out; with the activity stopped as well, the
        // expected code is 1, not the 2 of a missing user. Nulling the field keeps tearDown from
        // stopping the activity twice.
        activity.stop();
        activity = null;
        billing.buyItem("gems", "p");
        assertEquals(1, take(game.failures).getError().getErrorCode());
    }

    @Test
    public void restoreReverifiesUnfinishedReceiptsAndEnds() {
        loadProducts();
        // With nothing owned yet, a restore still ends with one completion callback.
        billing.restoreTransaction();
        game.awaitRestoreCompleted();

        // One receipt of a purchase whose verification never ended, one the SDK knows no user of.
        TestSdk.server().setAcceptReceipts(true);
        String unfinished = PurchasingService.addOwned("gems");
        PurchasingService.addOwned("vip");
        // The preferences map a receipt id to the user it was bought for; only the receipt with an
        // entry is sent for verification.
        MRGService.getAppContext().getSharedPreferences("amazon.receipt.preferences", Context.MODE_PRIVATE)
            .edit().putString(unfinished, "player").commit();
        billing.restoreTransaction();
        assertEquals(unfinished, TestSdk.await("BankCheckReceipt", 30000).post("transactionId"));
        // awaitRestoreCompleted waits for exactly one completion, so the second restore is awaited
        // on the counter directly.
        TestSdk.waitFor(() -> game.restoresCompleted.get() == 2, 30000);
        // Exactly one check, because the "vip" receipt had no user entry and never reached the
        // server.
        assertEquals(1, TestSdk.server().requests().stream().filter(r -> "BankCheckReceipt".equals(r.action)).count());
    }

    @Test
    public void restoreReportsEachUnverifiedReceiptAsItself() {
        loadProducts();
        // The store answers unpaid: only the payloads stay, kept by sku.
        billing.buyItem("gems", "g");
        billing.buyItem("vip", "v");
        // Neither buy had a result set, so both fail, yet the payloads "g" and "v" stay kept per
        // sku for the restore below.
        TestSdk.waitFor(() -> game.failures.size() == 2, 30000);
        TestSdk.server().setAcceptReceipts(true);
        String gems = PurchasingService.addOwned("gems");
        String vip = PurchasingService.addOwned("vip");
        MRGService.getAppContext().getSharedPreferences("amazon.receipt.preferences", Context.MODE_PRIVATE)
            .edit().putString(gems, "player").putString(vip, "player").commit();
        billing.restoreTransaction();
        game.awaitRestoreCompleted();

        assertEquals(Arrays.asList("gems", "vip"),
            game.successes.stream().map(MRGSBankPurchaseResult::getProductIdentifier).sorted().collect(Collectors.toList()));
        // Each result carries its own receipt id and the payload of the earlier buy of its sku, so
        // two receipts restored together are not mixed up.
        for (MRGSBankPurchaseResult result : game.successes) {
            boolean isGems = "gems".equals(result.getProductIdentifier());
            assertEquals(isGems ? gems : vip, result.getTransaction().getTransactionIdentifier());
            assertEquals(isGems ? "g" : "v", result.getDeveloperPayload());
        }
        // After the restore the consumable receipt is no longer owned, while the entitled one
        // stays.
        assertFalse(PurchasingService.isOwned(gems));
        assertTrue(PurchasingService.isOwned(vip));
    }

    @Test
    public void subscriptionManagerOpensAmazonsPage() {
        // The page opens as a view intent from the given activity, which is read back through its
        // Robolectric shadow.
        billing.openSubscriptionManager(activity.get());
        Intent page = shadowOf(activity.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://www.amazon.com/yourmembershipsandsubscriptions", page.getDataString());
    }
}
