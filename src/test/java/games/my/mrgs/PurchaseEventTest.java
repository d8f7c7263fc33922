/*
 * Sends one purchase event from each of four stores, built from their raw JSON, and checks that
 * each reaches the server as a BankCheckReceipt marked stat_only. Each receipt carries its store's
 * billing name and the product id, and the Google and Amazon receipts also carry the quantity and
 * the user id. A second test checks that an empty or null argument is refused at once with
 * IllegalArgumentException.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class PurchaseEventTest {

    @Test
    public void eachStoreEventReachesServerAsStatOnlyReceipt() {
        TestSdk.start();
        MRGService.sendPurchaseEvent(MRGSPurchaseEvent.google(
            "{\"productId\":\"g_sku\",\"type\":\"inapp\",\"title\":\"Gems\",\"price\":\"$0.99\","
                + "\"price_amount_micros\":990000,\"price_currency_code\":\"USD\"}",
            "{\"orderId\":\"GPA.1\",\"productId\":\"g_sku\",\"purchaseToken\":\"t\",\"quantity\":2}", "sig"));
        MRGService.sendPurchaseEvent(MRGSPurchaseEvent.amazon(
            "{\"sku\":\"a_sku\",\"productType\":\"CONSUMABLE\",\"price\":\"$1.99\"}",
            "{\"receiptId\":\"r1\"}", "{\"userId\":\"amazonUser\"}"));
        MRGService.sendPurchaseEvent(MRGSPurchaseEvent.huawei(
            "{\"productId\":\"h_sku\",\"kind\":0,\"purchaseToken\":\"ht\",\"price\":199,\"currency\":\"EUR\"}", "hsig"));
        MRGService.sendPurchaseEvent(MRGSPurchaseEvent.samsung(
            "{\"mItemId\":\"s_sku\",\"mType\":\"item\",\"mItemPrice\":0.99,\"mCurrencyCode\":\"KRW\"}",
            "{\"mPaymentId\":\"p1\",\"mPurchaseId\":\"pur1\"}"));

        // Requests are keyed by their sq value, which holds the SKU. The scan repeats on each poll
        // until four distinct SKUs are seen, and a repeat of a SKU just overwrites its entry.
        Map<String, BackendServer.Request> bySku = new HashMap<>();
        TestSdk.waitFor(() -> {
            for (BackendServer.Request r : TestSdk.server().requests()) {
                if ("BankCheckReceipt".equals(r.action)) bySku.put(String.valueOf(r.get("sq")), r);
            }
            return bySku.size() == 4;
        }, 30000);
        // Each row pairs a SKU with the billing name its store's receipt must carry.
        String[][] expected = {{"g_sku", "google"}, {"a_sku", "amazon"}, {"h_sku", "huawei"}, {"s_sku", "samsung"}};
        for (String[] e : expected) {
            BackendServer.Request receipt = bySku.get(e[0]);
            assertEquals(e[1], receipt.post("billing"));
            assertEquals("1", receipt.post("stat_only"));
            // The two-name form of post reads productIdentifier inside product.
            assertEquals(e[0], receipt.post("product", "productIdentifier"));
        }
        // The quantity of 2 in the Google purchase JSON arrives as the string "2".
        assertEquals("2", bySku.get("g_sku").post("quantity"));
        assertEquals("amazonUser", bySku.get("a_sku").post("transactionUser"));
    }

    @Test
    public void emptyArgumentIsRejected() {
        // Each case has one empty or null argument: Google's purchase, Amazon's user data,
        // Huawei's signature and Samsung's product JSON; "{}" by itself is accepted.
        assertThrows(IllegalArgumentException.class,
            () -> MRGService.sendPurchaseEvent(MRGSPurchaseEvent.google("{}", "", "sig")));
        assertThrows(IllegalArgumentException.class,
            () -> MRGService.sendPurchaseEvent(MRGSPurchaseEvent.amazon("{}", "{}", null)));
        assertThrows(IllegalArgumentException.class,
            () -> MRGService.sendPurchaseEvent(MRGSPurchaseEvent.huawei("{}", "")));
        assertThrows(IllegalArgumentException.class,
            () -> MRGService.sendPurchaseEvent(MRGSPurchaseEvent.samsung("", "{}")));
    }
}
