/*
 * Runs the whole MyGames web market purchase flow in a single test. Products are loaded, a plain
 * activity is built as the game's screen, and each buyItem is expected to start
 * MyGamesBillingActivity from it. openMarket catches that intent and builds the market activity.
 * pay fetches the page the web view loaded and passes the argument of its
 * mrgsMarketPaymentCallback call to the SDK's JavaScript interface. close taps the toolbar button.
 * The backend's receipt setting decides whether the page reports payment or decline; closing
 * without a page result gives a cancel.
 */
package games.my.mrgs.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import backend.BackendServer;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.TestSdk;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult;
import games.my.mrgs.billing.internal.mygames.MyGamesBillingActivity;

/**
 * Purchases in the web market activity. One test: the SDK watches the activities of the
 * application it was started with, and Robolectric gives each test a new one.
 */
@RunWith(RobolectricTestRunner.class)
public class MyGamesPurchaseTest {

    private final BillingRecorder results = new BillingRecorder();
    private MRGSMyGamesBilling billing;
    /**
     * The game's activity. Every purchase intent is read from it.
     */
    private Activity game;

    @Test
    public void buyOpensTheMarketAndItsOutcomeReachesTheDelegate() throws Exception {
        TestSdk.start();
        BackendServer server = TestSdk.server();
        server.addMyGamesProduct("gem100", "100 gems", 0.99, "USD");
        billing = MRGSMyGamesBilling.getInstance();
        billing.setDelegate(results);
        billing.requestProductsInfo(new MRGSBankProductsRequest("gem100", "cons"));
        BillingRecorder.take(results.products);
        game = Robolectric.buildActivity(Activity.class).setup().get();

        // Without a logged-in user.
        billing.buyItem("gem100", "payload-1");
        assertEquals(MRGSBillingError.PurchasesAreUnavailableForUser,
            BillingRecorder.take(results.failures).getError().getErrorCode());

        // Paid: the screen opens on the market link, the page reports success.
        MRGSUsers.getInstance().setUserId("player-1");
        // The backend now accepts receipts, so the page reports a paid purchase.
        server.setAcceptReceipts(true);
        ActivityController<MyGamesBillingActivity> market = openMarket("payload-1");
        Toolbar toolbar = market.get().findViewById(R.id.toolbar);
        assertEquals("Market", toolbar.getTitle().toString());
        // The navigation icon is the close drawable, the button close() taps.
        assertEquals(R.drawable.mrgs_ic_close, shadowOf(toolbar.getNavigationIcon()).getCreatedFromResId());
        pay(market.get());
        // The page request carries the SKU, user id, payload and a hash.
        BackendServer.Request page = TestSdk.await("market", 30000);
        assertEquals("gem100", page.get("sku"));
        assertEquals("player-1", page.get("userId"));
        assertEquals("payload-1", page.get("developerPayload"));
        assertNotNull(page.get("hash"));
        // Closing after the page's callback must deliver that result, not the cancel that closing
        // alone gives.
        close(market);
        MRGSBankPurchaseResult paid = BillingRecorder.take(results.successes);
        assertEquals("gem100", paid.getPurchaseItem().getSku());
        assertEquals("payload-1", paid.getDeveloperPayload());
        assertTrue(paid.getTransaction().getTransactionIdentifier().length() > 0);

        // Declined by the page.
        server.setAcceptReceipts(false);
        market = openMarket("payload-2");
        pay(market.get());
        close(market);
        assertEquals(5, BillingRecorder.take(results.failures).getError().getErrorCode());

        // The page redirects to the invalid-parameters page: the screen closes itself.
        market = openMarket("payload-3");
        WebView web = market.get().findViewById(R.id.web_view);
        // The web view client intercepts navigation to the invalid-parameters page, returns true
        // and finishes the activity. The delegate then gets failure code 6.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://prod.billing.example/pub/400.html"));
        assertTrue(market.get().isFinishing());
        market.pause().stop().destroy();
        assertEquals(6, BillingRecorder.take(results.failures).getError().getErrorCode());

        // Closed without a result.
        close(openMarket("payload-4"));
        assertEquals("payload-4", BillingRecorder.take(results.cancels).getDeveloperPayload());
    }

    /**
     * Starts a purchase, waits up to 30000 ms for the intent on the game activity and checks that
     * it targets MyGamesBillingActivity. It then builds that activity from the intent, so it
     * receives the purchase extras.
     */
    private ActivityController<MyGamesBillingActivity> openMarket(String payload) {
        billing.buyItem("gem100", payload);
        final Intent[] started = new Intent[1];
        TestSdk.waitFor(() -> (started[0] = shadowOf(game).getNextStartedActivity()) != null, 30000);
        assertEquals(MyGamesBillingActivity.class.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(MyGamesBillingActivity.class, started[0]).setup();
    }

    /** Loads the market page and calls the SDK's JavaScript interface as its script does. */
    private static void pay(MyGamesBillingActivity market) throws Exception {
        WebView web = market.findViewById(R.id.web_view);
        String html;
        // Robolectric's WebView runs no scripts, so the HTML is read directly from the URL the web
        // view last loaded.
        try (InputStream in = new URL(shadowOf(web).getLastLoadedUrl()).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String call = "mrgsMarketPaymentCallback(";
        // Takes the text between the callback name and ");</script>", which is a JSON string
        // literal. nextValue turns it into the string the script would pass.
        String arg = html.substring(html.indexOf(call) + call.length(), html.indexOf(");</script>"));
        Object js = shadowOf(web).getJavascriptInterface("MRGSBilling");
        // The method is looked up by reflection on the registered object, so the test needs no
        // compile-time access to its class. setAccessible allows the call even when that class is
        // not public.
        Method callback = js.getClass().getMethod("mrgsMarketPaymentCallback", String.class);
        callback.setAccessible(true);
        callback.invoke(js, (String) new JSONTokener(arg).nextValue());
    }

    /** Taps the toolbar's close button; the finished activity goes away. */
    private static void close(ActivityController<MyGamesBillingActivity> market) {
        Toolbar toolbar = market.get().findViewById(R.id.toolbar);
        // The close button is the toolbar's ImageButton child, and every ImageButton child is
        // clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton) child.performClick();
        }
        assertTrue(market.get().isFinishing());
        // Runs the remaining lifecycle so the finished activity is destroyed.
        market.pause().stop().destroy();
    }
}
