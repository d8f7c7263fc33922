/*
 * Starts a local BackendServer, points the SDK at it through the "mrgs.host" system property, and
 * registers a ServerData reply and one billing product. It then builds GameActivity under
 * Robolectric and pumps the main looper until GameActivity's static fields hold both server data
 * and a purchase result, or 60 seconds pass. Finally it asserts that both arrived.
 */
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

/** Runs the example (mvn -Pexample test) doing the host's part only. */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

    @Test
    public void runGame() throws Exception {
        BackendServer server = new BackendServer().start();
        // Set before the activity is built, so the host is already in place when onCreate starts
        // the SDK.
        System.setProperty("mrgs.host", server.url());
        server.setResponse("ServerData", new JSONObject()
            .put("client", new JSONObject().put("motd", "Welcome back")));
        // The store stand-in lists the product the game buys; it still takes no payment.
        BillingClient.addProduct("{\"productId\":\"gems_100\",\"type\":\"inapp\",\"title\":\"100 gems\","
            + "\"price\":\"$0.99\",\"price_amount_micros\":990000,\"price_currency_code\":\"USD\"}");

        Robolectric.buildActivity(GameActivity.class).setup();
        long end = System.currentTimeMillis() + 60000;
        while ((GameActivity.serverData == null || GameActivity.purchase == null) && System.currentTimeMillis() < end) {
            // Callbacks posted to the main looper run only when it is idled here; without this the
            // loop would just time out.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertNotNull("no server data", GameActivity.serverData);
        assertNotNull("no purchase result", GameActivity.purchase);
        server.stop();
    }
}
