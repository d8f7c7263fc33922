/*
 * Checks on the default store that the subscription manager and promo-code redemption start view
 * intents on Play Store addresses, and that consume notices reach the backend as a
 * BankFinishReceipt request. The activity is built after the SDK starts, so the SDK tracks it as
 * the game's current activity. redeemPromoCode takes no activity and relies on that tracking.
 */
package games.my.mrgs.billing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;
import games.my.mrgs.TestSdk;

/**
 * Play Store pages and the consume notice. One test: the SDK follows the activities of the
 * application it started with, which Robolectric replaces for every further test.
 */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayLinksTest {

    @Test
    public void subscriptionManagerAndPromoCodeOpenThePlayStoreAndConsumeIsReported() {
        TestSdk.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MRGSBilling billing = MRGSBilling.getInstance();

        billing.openSubscriptionManager(activity);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://play.google.com/store/account/subscriptions?package=" + activity.getPackageName(),
                intent.getDataString());

        // Opened from the game's current activity.
        billing.redeemPromoCode("CODE1");
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://play.google.com/redeem?code=CODE1", intent.getDataString());

        // The first two calls, one with an empty SKU and one with a null transaction id, must send
        // nothing. The count at the end shows that only the third call produced a request.
        billing.notifyMRGSAboutConsume("", "GPA.1");
        billing.notifyMRGSAboutConsume("gems", null);
        billing.notifyMRGSAboutConsume("gems", "GPA.1");
        // Blocks for up to 30000 ms until the backend has recorded the request, then reads its
        // post fields.
        BackendServer.Request finish = TestSdk.await("BankFinishReceipt", 30000);
        assertEquals("gems", finish.post("transactionIdentifier"));
        assertEquals("GPA.1", finish.post("transactionId"));
        assertEquals("Android", finish.post("platform"));
        // Empty arguments were only logged.
        assertEquals(1, TestSdk.server().requests().stream().filter(r -> "BankFinishReceipt".equals(r.action)).count());
    }
}
