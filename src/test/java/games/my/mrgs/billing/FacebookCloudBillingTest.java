/*
 * Runs the billing flows with the platform FACEBOOK_CLOUD, scripting the cloud gaming purchase
 * library through InAppPurchaseLibrary's static controls and the backend through TestSdk.server().
 * setUp leaves two priced products, a server that refuses receipts, an empty request log, a
 * logged-in user, the recorder and a live activity. A paid purchase goes through BankCheckReceipt
 * and is then consumed in the store, so a later restore no longer finds it. Consumables still
 * owned at restore are failed instead of verified.
 */
package games.my.mrgs.billing;

import static games.my.mrgs.billing.BillingRecorder.take;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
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

/** Billing on the FACEBOOK_CLOUD platform, against the cloud gaming stand-in and the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FacebookCloudBillingTest {

    private final BillingRecorder game = new BillingRecorder();
    private final MRGSBilling billing = MRGSBilling.getInstance();
    private ActivityController<Activity> activity;

    @Before
    public void setUp() {
        TestSdk.start(MRGServiceParams.init("1", "secret", MRGSPlatform.FACEBOOK_CLOUD), null, null);
        InAppPurchaseLibrary.reset();
        InAppPurchaseLibrary.addProduct("gems", "Gems", "A pile of gems", 0.99, "USD");
        InAppPurchaseLibrary.addProduct("vip", "VIP", "VIP for ever", 4.99, "USD");
        TestSdk.server().setAcceptReceipts(false);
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
     * Requests gems as "cons" and vip plus any extra skus as "noncons", then returns the taken
     * response so that tests can inspect it.
     */
    private MRGSBankProductsResponse loadProducts(String... extra) {
        MRGSBankProductsRequest request = new MRGSBankProductsRequest("gems", "cons");
        request.add("vip", "noncons");
        request.add(Arrays.asList(extra), "noncons");
        billing.requestProductsInfo(request);
        return take(game.products);
    }

    @Test
    public void facebookIsTheStoreAndReadyWhenTheServiceIs() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(MRGSBilling.BILLING_FACEBOOK_CLOUD, billing.getBillingName());
        // The synchronous check is true right after setUp, with no wait.
        assertTrue(billing.isBillingAvailable(context));
        AtomicReference<Boolean> available = new AtomicReference<>();
        billing.isBillingAvailable(context, available::set);
        // The callback form is awaited, since it may answer only after the service is ready.
        TestSdk.waitFor(() -> available.get() != null, 30000);
        assertTrue(available.get());
    }

    @Test
    public void productsComeFromTheCatalogWithTheRequestedTypes() {
        MRGSBankProductsResponse response = loadProducts();
        // Here vip is "noncons" because the request asked for it that way.
        assertEquals(2, response.getValidItems().size());
        assertTrue(response.getInvalidItems().isEmpty());
        assertEquals("noncons", billing.getProductInfo("vip").getType());
        assertNull(billing.getProductInfo("missing"));

        billing.requestProductsInfo(new MRGSBankProductsRequest());
        // An empty request fails with code 3 on the error callback.
        assertEquals(3, take(game.productErrors).getError().getErrorCode());
    }

    @Test
    public void paidPurchaseIsVerifiedConsumedThenReported() {
        loadProducts();
        TestSdk.server().setAcceptReceipts(true);
        // Result 0 lets the purchase through the store, and with receipts accepted it goes on to
        // BankCheckReceipt.
        InAppPurchaseLibrary.setNextPurchaseResult(0);
        billing.buyItem("gems", "level-3");

        BackendServer.Request receipt = TestSdk.await("BankCheckReceipt", 30000);
        assertEquals("facebook-cloud", receipt.post("billing"));
        assertEquals("player", receipt.post("userId"));
        MRGSBankPurchaseResult result = take(game.successes);
        assertEquals("gems", result.getProductIdentifier());
        assertEquals("level-3", result.getDeveloperPayload());
        assertEquals(receipt.post("transactionId"), result.getTransaction().getTransactionIdentifier());
        // Consumed: nothing is left to restore.
        billing.restoreTransaction();
        // The restore after the success reports no purchase, only its completion, because the
        // verified purchase was consumed.
        game.awaitRestoreCompleted();
        assertTrue(game.successes.isEmpty() && game.failures.isEmpty());
    }

    @Test
    public void cancelStoreErrorAndServerRejection() {
        loadProducts();
        // The cancelled result keeps the sku and payload of the buy.
        InAppPurchaseLibrary.setNextPurchaseResult(2581004);
        billing.buyItem("gems", "level-1");
        MRGSBankPurchaseResult cancelled = take(game.cancels);
        assertEquals("gems", cancelled.getProductIdentifier());
        assertEquals("level-1", cancelled.getDeveloperPayload());

        // No result is set for this buy, and it fails with code 1.
        billing.buyItem("gems");
        assertEquals(1, take(game.failures).getError().getErrorCode());

        // Result 0 passes the store, but setUp left the server refusing, which gives code 5 and no
        // success.
        InAppPurchaseLibrary.setNextPurchaseResult(0);
        billing.buyItem("gems");
        MRGSBankPurchaseResult rejected = take(game.failures);
        assertEquals(5, rejected.getError().getErrorCode());
        assertEquals("gems", rejected.getProductIdentifier());
        assertTrue(game.successes.isEmpty());
    }

    @Test
    public void preChecksFailBeforeTheStore() {
        loadProducts();
        game.assertPreChecksFail(billing, "gems");
        // A stopped activity with the user logged out yields code 1.
        activity.stop();
        activity = null;
        billing.buyItem("gems", "p");
        assertEquals(1, take(game.failures).getError().getErrorCode());
    }

    @Test
    public void restoreSkipsConsumablesVerifiesEachOfTheRestAndEnds() throws Exception {
        // sword goes into the catalog before the load so that it becomes a known "noncons"
        // product.
        InAppPurchaseLibrary.addProduct("sword", "Sword", "A gold sword", 2.99, "USD");
        loadProducts("sword");
        TestSdk.server().setAcceptReceipts(true);
        Map<String, String> tokens = new HashMap<>();
        for (String sku : new String[]{"gems", "vip", "sword"}) {
            // Each owned purchase gets "for-" plus its sku as payload, and its returned token is
            // kept to tell which result carries which purchase.
            tokens.put(sku, InAppPurchaseLibrary.addOwned(sku, "for-" + sku));
        }
        billing.restoreTransaction();
        game.awaitRestoreCompleted();
        // The owned consumable fails first, with code 1, before either verified purchase is
        // reported.
        assertEquals("failed gems", game.events.get(0));
        assertEquals(2, game.successes.size());
        assertEquals(1, game.failures.get(0).getError().getErrorCode());
        for (MRGSBankPurchaseResult result : game.successes) {
            String sku = result.getProductIdentifier();
            JSONObject purchase = new JSONObject(result.getTransaction().getRawPurchaseResult());
            // remove lets each token match at most one result; a second result for the same sku
            // would compare against null.
            assertEquals(tokens.remove(sku), purchase.getString("purchaseToken"));
            // The transaction id is the purchase's paymentID from the raw result, not its token.
            assertEquals(purchase.getString("paymentID"), result.getTransaction().getTransactionIdentifier());
            assertEquals("for-" + sku, result.getDeveloperPayload());
        }
        // Both consumed in the store: a second restore finds the consumable alone.
        game.events.clear();
        // vip and sword were consumed after verification, so only the gems failure and the
        // completion remain.
        billing.restoreTransaction();
        TestSdk.waitFor(() -> game.restoresCompleted.get() == 2, 30000);
        assertEquals(Arrays.asList("failed gems", "restore completed"), game.events);
    }
}
