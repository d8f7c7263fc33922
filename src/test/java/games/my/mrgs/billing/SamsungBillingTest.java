/*
 * Tests billing on the SAMSUNG platform, started with Samsung billing in production mode and with
 * AppsFlyer params. setUp gives IapHelper an item and a subscription, rejects receipts on the
 * backend, sets the user and delegate, and loads products once, because the store answers any
 * request with its whole catalogue. Purchases open no store screen: the next payment result set on
 * IapHelper decides between cancel, error and payment. A paid purchase is checked with
 * BankCheckReceipt before the delegate hears of it. Restore sends owned consumables for checking
 * again, consumes them and reports each one under its own data.
 */
package games.my.mrgs.billing;

import static games.my.mrgs.billing.BillingRecorder.take;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.appsflyer.AppsFlyerLib;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import backend.BackendServer;
import games.my.mrgs.MRGSExternalSDKParams.AppsFlyerParams;
import games.my.mrgs.MRGSExternalSDKParams.SamsungBillingParams;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.TestSdk;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsResponse;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult;

/** Billing on the SAMSUNG platform with its settings, against the Samsung stand-in and the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SamsungBillingTest {

    private final BillingRecorder game = new BillingRecorder();
    private final MRGSBilling billing = MRGSBilling.getInstance();

    @Before
    public void setUp() {
        TestSdk.start(MRGServiceParams.init("1", "secret", MRGSPlatform.SAMSUNG),
            Arrays.asList(SamsungBillingParams.init(SamsungBillingParams.OperationMode.PRODUCTION), AppsFlyerParams.init("dev-key")), null);
        // Clears the catalogue, owned purchases and queued results from earlier tests.
        IapHelper.reset();
        IapHelper.addProduct("gems", "Gems", "A pile of gems", 0.99, "USD", "item");
        IapHelper.addProduct("pass", "Pass", "Season pass", 4.99, "USD", "subscription");
        // Receipts are rejected unless a test switches acceptance on.
        TestSdk.server().setAcceptReceipts(false);
        // Drops the start-up requests so the tests see only their own.
        TestSdk.server().clearRequests();
        MRGSUsers.getInstance().setUserId("player");
        billing.setDelegate(game);
        // The store ignores the request and sends its whole catalogue.
        billing.requestProductsInfo(new MRGSBankProductsRequest());
        take(game.products);
    }

    @Test
    public void samsungIsAvailableOnlyWithTheStoreApp() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(MRGSBilling.BILLING_SAMSUNG, billing.getBillingName());
        AtomicReference<Boolean> available = new AtomicReference<>();
        billing.isBillingAvailable(context, available::set);
        // Without the store app's package installed, both forms report false. The callback form
        // answers before the check runs, since no wait comes first.
        assertEquals(Boolean.FALSE, available.get());
        assertFalse(billing.isBillingAvailable(context));

        PackageInfo store = new PackageInfo();
        store.packageName = "com.sec.android.app.samsungapps";
        // Installing the store's package makes both forms report true.
        shadowOf(context.getPackageManager()).installPackage(store);
        billing.isBillingAvailable(context, available::set);
        assertEquals(Boolean.TRUE, available.get());
        assertTrue(billing.isBillingAvailable(context));
    }

    @Test
    public void productsAreTheWholeCatalogue() {
        // The requested "missing" is neither valid nor invalid: the response is the two-item
        // catalogue with no invalid items.
        billing.requestProductsInfo(new MRGSBankProductsRequest("missing", "cons"));
        MRGSBankProductsResponse response = take(game.products);
        assertEquals(2, response.getValidItems().size());
        assertTrue(response.getInvalidItems().isEmpty());
        // The store's "subscription" type is reported as "subs".
        assertEquals("subs", billing.getProductInfo("pass").getType());
        // The 0.99 price is kept in micros, as the string "990000".
        assertEquals("990000", ((BillingProduct) billing.getProductInfo("gems")).getPriceMicros());
        assertNull(billing.getProductInfo("missing"));
    }

    @Test
    public void paidPurchaseIsVerifiedThenReported() {
        TestSdk.server().setAcceptReceipts(true);
        // A payment result of 0 makes the purchase paid.
        IapHelper.setNextPaymentResult(0);
        billing.buyItem("gems", "level-3");

        BackendServer.Request receipt = TestSdk.await("BankCheckReceipt", 30000);
        assertEquals("samsung", receipt.post("billing"));
        assertEquals("level-3", receipt.post("developerPayload"));
        MRGSBankPurchaseResult result = take(game.successes);
        assertEquals("gems", result.getProductIdentifier());
        // Both the transaction id and the raw result match what was sent for checking.
        assertEquals(receipt.post("transactionId"), result.getTransaction().getTransactionIdentifier());
        assertEquals(receipt.post("transactionReceipt"), result.getTransaction().getRawPurchaseResult());
        assertEquals("level-3", result.getDeveloperPayload());
        // The verified purchase reaches AppsFlyer with its own order id.
        TestSdk.waitFor(() -> AppsFlyerLib.getInstance().getLoggedEvents().stream().anyMatch(e ->
            "af_purchase".equals(e.name) && receipt.post("transactionId").equals(e.values.get("af_order_id"))), 30000);
    }

    @Test
    public void cancelStoreErrorAndServerRejection() {
        // A payment result of 1 ends in a cancel.
        IapHelper.setNextPaymentResult(1);
        billing.buyItem("gems");
        assertEquals("gems", take(game.cancels).getProductIdentifier());

        // No new payment result is set for this purchase, and it ends in failure code 0.
        billing.buyItem("gems");
        assertEquals(0, take(game.failures).getError().getErrorCode());

        IapHelper.setNextPaymentResult(0);
        // The payment succeeds but the backend rejects the receipt. The result is failure code 5
        // and no success.
        billing.buyItem("gems");
        MRGSBankPurchaseResult rejected = take(game.failures);
        assertEquals(5, rejected.getError().getErrorCode());
        assertEquals("gems", rejected.getProductIdentifier());
        assertTrue(game.successes.isEmpty());
    }

    @Test
    public void preChecksFailBeforeTheStore() {
        game.assertPreChecksFail(billing, "gems");
    }

    @Test
    public void restoreReverifiesOwnedConsumablesWithoutEndReport() {
        TestSdk.server().setAcceptReceipts(true);
        // addOwned returns the purchase id, which restore sends as transactionReceipt.
        String purchaseId = IapHelper.addOwned("gems", "level-2");
        billing.restoreTransaction();
        assertEquals(purchaseId, TestSdk.await("BankCheckReceipt", 30000).post("transactionReceipt"));
        assertEquals("level-2", take(game.successes).getDeveloperPayload());
        // The restore-completed callback is never called here: its count stays at zero.
        assertEquals(0, game.restoresCompleted.get());
    }

    @Test
    public void restoreReportsEachOwnedConsumableAsItselfAndConsumesIt() {
        // A second consumable is added, and the catalogue is reloaded so coins is known.
        IapHelper.addProduct("coins", "Coins", "A bag of coins", 1.99, "USD", "item");
        billing.requestProductsInfo(new MRGSBankProductsRequest());
        take(game.products);
        TestSdk.server().setAcceptReceipts(true);
        String gems = IapHelper.addOwned("gems", "g");
        String coins = IapHelper.addOwned("coins", "c");
        billing.restoreTransaction();
        // Waits for both successes. Their order is not fixed, so the SKUs are sorted before
        // comparing.
        TestSdk.waitFor(() -> game.successes.size() >= 2, 30000);

        assertEquals(Arrays.asList("coins", "gems"),
            game.successes.stream().map(MRGSBankPurchaseResult::getProductIdentifier).sorted().collect(Collectors.toList()));
        for (MRGSBankPurchaseResult result : game.successes) {
            String sku = result.getProductIdentifier();
            // Finds each SKU's own check by its "sq" query value, to match the reported
            // transaction id.
            BackendServer.Request check = TestSdk.server().requests().stream()
                .filter(r -> "BankCheckReceipt".equals(r.action) && sku.equals(r.get("sq"))).findFirst().get();
            assertEquals(check.post("transactionId"), result.getTransaction().getTransactionIdentifier());
            assertEquals(sku.equals("gems") ? gems : coins, result.getTransaction().getRawPurchaseResult());
            assertEquals(sku.equals("gems") ? "g" : "c", result.getDeveloperPayload());
        }
        AtomicReference<List<OwnedProductVo>> owned = new AtomicReference<>();
        // Asking the store for "all" owned products afterwards returns an empty list, because
        // restore consumed both.
        IapHelper.getInstance(RuntimeEnvironment.getApplication()).getOwnedList("all", (error, list) -> owned.set(list));
        TestSdk.waitFor(() -> owned.get() != null, 30000);
        assertTrue(owned.get().isEmpty());
    }
}
