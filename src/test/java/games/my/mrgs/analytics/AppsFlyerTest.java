/*
 * Checks the AppsFlyer module when it is given in code. Analytics events are logged to
 * AppsFlyerLib, the AppsFlyer id goes to the backend with the login, and conversion results wait
 * until a listener is set. Verified purchases are forwarded once each as af_purchase, and invite
 * links are built from the OneLink id. Each test starts the SDK with dev key dev-key, OneLink id
 * Ab12 and user-id forwarding on. Logged events are read back through values(), which
 * AppsFlyerXmlTest also uses.
 */
package games.my.mrgs.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.appsflyer.AppsFlyerLib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import games.my.mrgs.MRGSExternalSDKParams;
import games.my.mrgs.MRGSPurchaseEvent;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.TestSdk;

/** AppsFlyer given in code: events, ids, conversion data, forwarded purchases, invite links. */
@RunWith(RobolectricTestRunner.class)
public class AppsFlyerTest {

    @Before
    public void start() {
        MRGSExternalSDKParams.AppsFlyerParams params = MRGSExternalSDKParams.AppsFlyerParams.init("dev-key");
        params.setAppInviteOneLink("Ab12");
        params.setForwardUserIdEnabled(true);
        TestSdk.start(TestSdk.params(), Collections.singletonList(params), null);
    }

    @Test
    public void eventsAreLogged() {
        Map<String, Object> values = new HashMap<>();
        values.put("level", 3);
        MRGSAnalytics.getInstance().sendEvent("level_up", values);
        // The JSON string is parsed into values, so step arrives as the integer 2.
        MRGSAnalytics.getInstance().getAppsFlyer().sendEvent("tutorial", "{\"step\":2}");

        // The map passed in comes back, equal, as the only level_up entry.
        assertEquals(Collections.singletonList(values), values("level_up"));
        assertEquals(2, values("tutorial").get(0).get("step"));
    }

    @Test
    public void idsGoToAppsFlyerAndTheBackend() {
        MRGSAppsFlyer appsFlyer = MRGSAnalytics.getInstance().getAppsFlyer();
        assertEquals("dev-key", AppsFlyerLib.getInstance().getDevKey());
        String id = appsFlyer.getAppsFlyerId();
        // The wrapper's id must equal the library's own UID.
        assertEquals(AppsFlyerLib.getInstance().getAppsFlyerUID(null), id);

        MRGSUsers.getInstance().setUserId("player-1");
        assertEquals("player-1", appsFlyer.getCustomerUserId());
        // The login request carries that same id under appsflyerId.
        assertEquals(id, TestSdk.await("userLogin", 30000).post("appsflyerId"));
    }

    @Test
    public void conversionDataReachesTheListenerAlsoWhenItCameFirst() {
        Map<String, Object> conversion = new HashMap<>();
        conversion.put("af_status", "Organic");
        // A result delivered before any listener exists; setting the listener below must replay
        // it, so it is first in got.
        AppsFlyerLib.conversionListenerForTest().onConversionDataSuccess(conversion);

        List<String> got = new ArrayList<>();
        MRGSAnalytics.getInstance().getAppsFlyer().setConversionListener(new MRGSAppsFlyer.MRGSAppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(String json) {
                got.add(json);
            }

            @Override
            public void onConversionDataFail(String error) {
                got.add("fail " + error);
            }

            @Override
            public void onAppOpenAttribution(String json) {
                got.add(json);
            }

            @Override
            public void onAttributionFailure(String error) {
                got.add("attribution fail " + error);
            }
        });
        // Delivered after the listener is set, so it comes second.
        AppsFlyerLib.conversionListenerForTest().onAttributionFailure("no link");

        assertEquals(2, got.size());
        // Spaces are stripped so that only the JSON content is compared, not its spacing.
        assertEquals("{\"af_status\":\"Organic\"}", got.get(0).replace(" ", ""));
        assertEquals("attribution fail no link", got.get(1));

        // A null listener clears the one set: later results reach nobody.
        MRGSAnalytics.getInstance().getAppsFlyer().setConversionListener(null);
        AppsFlyerLib.conversionListenerForTest().onConversionDataFail("late");
        assertEquals(2, got.size());
    }

    @Test
    public void verifiedPurchaseIsForwardedOnceWithItsQuantity() {
        // failNext is aimed at the first BankCheckReceipt, which belongs to the rejected purchase
        // sent next, so that purchase never reaches af_purchase.
        TestSdk.server().setAcceptReceipts(true);
        TestSdk.server().failNext("BankCheckReceipt", 1, 200);
        // One at a time, as the sender may reorder: rejected (errorText), accepted, the same
        // purchase again (already reported), then another one that shows the earlier replies are done.
        send(purchase("rejected", "GPA.0", 1), "rejected", 1);
        // Each send waits for its own receipt check, so the checks happen in this order.
        send(purchase("gems", "GPA.1", 3), "gems", 1);
        // Same order id GPA.1: the receipt is checked a second time (nth is 2), but the purchase
        // is forwarded only once.
        send(purchase("gems", "GPA.1", 3), "gems", 2);
        // Not awaited through send. Two af_purchase entries mean gems and coins were both
        // forwarded, and coins coming second shows the earlier replies were handled first.
        MRGService.sendPurchaseEvent(purchase("coins", "GPA.2", 1));
        TestSdk.waitFor(() -> values("af_purchase").size() == 2, 30000);

        assertEquals("coins", values("af_purchase").get(1).get("af_content_id"));
        Map<String, Object> gems = values("af_purchase").get(0);
        assertEquals("gems", gems.get("af_content_id"));
        assertEquals("GPA.1", gems.get("af_order_id"));
        assertEquals("USD", gems.get("af_currency"));
        assertEquals(3, gems.get("af_quantity"));
        // 990000 micros / 1,000,000 = 0.99, so revenue is the single-item price, not multiplied by
        // the quantity of 3.
        assertEquals(0.99, (Double) gems.get("af_revenue"), 1e-9);

        // A Huawei price of 3000.00 keeps its value in micros.
        MRGService.sendPurchaseEvent(MRGSPurchaseEvent.huawei("{\"productId\":\"h\",\"kind\":0,\"orderId\":\"H.1\","
            + "\"purchaseToken\":\"ht\",\"price\":300000,\"currency\":\"EUR\"}", "hsig"));
        TestSdk.waitFor(() -> values("af_purchase").size() == 3, 30000);
        // A price field of 300000 gives revenue 3000.0, which is divided by 100, not by a million
        // as for the purchases above.
        assertEquals(3000.0, (Double) values("af_purchase").get(2).get("af_revenue"), 1e-9);
    }

    @Test
    public void inviteLinkIsBuiltFromItsParameters() {
        MRGSAppsFlyerLinkGenerator generator = MRGSAppsFlyerLinkGenerator.generateInviteUrl(RuntimeEnvironment.getApplication())
            .setChannel("chat")
            .addParameter("level", "5")
            .addParameters(Collections.singletonMap("room", "7"));
        String link = generator.generateLink();
        // Built locally from the OneLink id Ab12, with pid=af_app_invites first and every other
        // parameter after an &.
        assertTrue(link.startsWith("https://app.onelink.me/Ab12?pid=af_app_invites&"));
        for (String part : new String[]{"af_channel=chat", "level=5", "room=7",
            "af_referrer_uid=" + MRGSAnalytics.getInstance().getAppsFlyer().getAppsFlyerId()}) {
            assertTrue(part, link.contains("&" + part));
        }

        List<String> async = new ArrayList<>();
        generator.generateLink(RuntimeEnvironment.getApplication(), new MRGSAppsFlyerLinkGenerator.ResponseListener() {
            @Override
            public void onResponse(String s) {
                async.add(s);
            }

            @Override
            public void onResponseError(String s) {
                async.add("error " + s);
            }
        });
        // Checked right after the call: the listener must be called synchronously, with the same
        // link and never with an error.
        assertEquals(Collections.singletonList(link), async);
    }

    /** Sends the purchase and waits until the backend stand-in has it for the nth time. */
    private static void send(MRGSPurchaseEvent purchase, String sku, int nth) {
        // The sku is matched against the request's sq parameter, and nth counts every check so far
        // for that sku, which is why the repeated gems waits for 2.
        MRGService.sendPurchaseEvent(purchase);
        TestSdk.waitFor(() -> TestSdk.server().requests().stream()
            .filter(r -> "BankCheckReceipt".equals(r.action) && sku.equals(r.get("sq"))).count() == nth, 30000);
    }

    private static MRGSPurchaseEvent purchase(String sku, String orderId, int quantity) {
        String skuDetails = "{\"productId\":\"" + sku + "\",\"type\":\"inapp\",\"title\":\"T\",\"description\":\"D\","
            + "\"price\":\"$0.99\",\"price_amount_micros\":990000,\"price_currency_code\":\"USD\"}";
        // The purchase token is derived from the order id, so a repeated order id also repeats its
        // token.
        String purchaseData = "{\"orderId\":\"" + orderId + "\",\"productId\":\"" + sku + "\",\"quantity\":" + quantity
            + ",\"purchaseToken\":\"token-" + orderId + "\"}";
        return MRGSPurchaseEvent.google(skuDetails, purchaseData, "signature");
    }

    /** Values of each logged AppsFlyer event with this name, in order. */
    static List<Map<String, Object>> values(String name) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (AppsFlyerLib.Event e : AppsFlyerLib.getInstance().getLoggedEvents()) {
            if (name.equals(e.name)) {
                result.add(e.values);
            }
        }
        return result;
    }
}
