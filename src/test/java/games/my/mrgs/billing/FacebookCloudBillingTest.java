package games.my.mrgs.billing;

import static games.my.mrgs.billing.BillingRecorder.take;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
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

    private MRGSBankProductsResponse loadProducts() {
        MRGSBankProductsRequest request = new MRGSBankProductsRequest("gems", "cons");
        request.add("vip", "noncons");
        billing.requestProductsInfo(request);
        return take(game.products);
    }

    @Test
    public void facebookIsTheStoreAndReadyWhenTheServiceIs() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(MRGSBilling.BILLING_FACEBOOK_CLOUD, billing.getBillingName());
        assertTrue(billing.isBillingAvailable(context));
        AtomicReference<Boolean> available = new AtomicReference<>();
        billing.isBillingAvailable(context, available::set);
        TestSdk.waitFor(() -> available.get() != null, 30000);
        assertTrue(available.get());
    }

    @Test
    public void productsComeFromTheCatalogWithTheRequestedTypes() {
        MRGSBankProductsResponse response = loadProducts();
        assertEquals(2, response.getValidItems().size());
        assertTrue(response.getInvalidItems().isEmpty());
        assertEquals("noncons", billing.getProductInfo("vip").getType());
        assertNull(billing.getProductInfo("missing"));

        billing.requestProductsInfo(new MRGSBankProductsRequest());
        assertEquals(3, take(game.productErrors).getError().getErrorCode());
    }

    @Test
    public void paidPurchaseIsVerifiedConsumedThenReported() {
        loadProducts();
        TestSdk.server().setAcceptReceipts(true);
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
        game.awaitRestoreCompleted();
        assertTrue(game.successes.isEmpty() && game.failures.isEmpty());
    }

    @Test
    public void cancelStoreErrorAndServerRejection() {
        loadProducts();
        InAppPurchaseLibrary.setNextPurchaseResult(2581004);
        billing.buyItem("gems");
        assertEquals("gems", take(game.cancels).getProductIdentifier());

        billing.buyItem("gems");
        assertEquals(1, take(game.failures).getError().getErrorCode());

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
        activity.stop();
        activity = null;
        billing.buyItem("gems", "p");
        assertEquals(1, take(game.failures).getError().getErrorCode());
    }

    @Test
    public void restoreSkipsConsumablesVerifiesTheRestAndEnds() {
        loadProducts();
        TestSdk.server().setAcceptReceipts(true);
        InAppPurchaseLibrary.addOwned("gems", "level-1");
        InAppPurchaseLibrary.addOwned("vip", "level-2");
        billing.restoreTransaction();
        game.awaitRestoreCompleted();
        assertEquals(Arrays.asList("failed gems", "succeeded vip", "restore completed"), game.events);
        assertEquals(1, game.failures.get(0).getError().getErrorCode());
        assertEquals("level-2", game.successes.get(0).getDeveloperPayload());
    }
}
