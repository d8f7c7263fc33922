/*
 * Tests MRGSMyGamesBilling alongside the default Google store. setUp starts the SDK, registers one
 * MyGames product on the backend and attaches a recorder as delegate. Product requests go to the
 * backend's mygames_products action with a bearer token. Known SKUs come back as valid products
 * that keep the requested type, and unknown ones come back as invalid. A failing call, an empty
 * request and a purchase of a SKU that was never loaded each end in an error callback with the
 * codes asserted.
 */
package games.my.mrgs.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import backend.BackendServer;
import games.my.mrgs.TestSdk;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsResponse;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult;

/** MyGames billing beside the main store: the swap to it and products from the MyGames API. */
@RunWith(RobolectricTestRunner.class)
public class MyGamesBillingTest {

    private final BillingRecorder results = new BillingRecorder();
    private MRGSMyGamesBilling billing;

    @Before
    public void setUp() {
        TestSdk.start();
        TestSdk.server().addMyGamesProduct("gem100", "100 gems", 0.99, "USD");
        billing = MRGSMyGamesBilling.getInstance();
        billing.setDelegate(results);
    }

    @Test
    public void useAsMainBillingSwapsTheStore() {
        assertEquals(MRGSBilling.BILLING_GOOGLE, MRGSBilling.getInstance().getBillingName());
        // The swap changes what the shared MRGSBilling instance reports, not only the MyGames
        // object.
        billing.useAsMainBilling();
        assertEquals(MRGSBilling.BILLING_MY_GAMES, MRGSBilling.getInstance().getBillingName());
    }

    @Test
    public void productsComeFromTheMyGamesApi() {
        MRGSBankProductsRequest request = new MRGSBankProductsRequest("gem100", "cons");
        request.add("unknown", "cons");
        billing.requestProductsInfo(request);

        MRGSBankProductsResponse response = BillingRecorder.take(results.products);
        assertEquals(1, response.getValidItems().size());
        MRGSBillingProduct product = response.getValidItems().get(0);
        assertEquals("gem100", product.getSku());
        assertEquals("100 gems", product.getTitle());
        assertEquals("cons", product.getType());
        assertEquals(Collections.singletonList("unknown"), response.getInvalidItems());
        // getProductInfo returns the product cached from this response, equal to the one delivered
        // to the delegate.
        assertEquals(product, billing.getProductInfo("gem100"));
        BackendServer.Request api = TestSdk.await("mygames_products", 30000);
        // The products call carries an authorization header holding a bearer token.
        assertTrue(api.headers.get("authorization").startsWith("Bearer "));
    }

    @Test
    public void failingApiOrEmptyRequestGivesProductsError() {
        // Makes the next mygames_products call fail once with status 400. That reaches the
        // delegate as error code 1.
        TestSdk.server().failNext("mygames_products", 1, 400);
        billing.requestProductsInfo(new MRGSBankProductsRequest("gem100", "cons"));
        assertEquals(1, BillingRecorder.take(results.productErrors).getError().getErrorCode());

        // An empty request fails with code 3, the same code the Huawei store gives.
        billing.requestProductsInfo(new MRGSBankProductsRequest());
        assertEquals(3, BillingRecorder.take(results.productErrors).getError().getErrorCode());
    }

    @Test
    public void buyingAnUnloadedSkuFailsWithCode3() {
        // This SKU was never requested, so nothing is cached for it. The failure has code 3 and
        // still carries the SKU.
        billing.buyItem("not-loaded", "payload");
        MRGSBankPurchaseResult result = BillingRecorder.take(results.failures);
        assertEquals(3, result.getError().getErrorCode());
        assertEquals("not-loaded", result.getPurchaseItem().getSku());
    }
}
