/*
 * Checks in one fresh JVM that billing has no store before the SDK starts, that TestSdk.start()
 * with its default settings installs Google billing, and that availability turns true only after
 * the store connection finishes.
 */
package games.my.mrgs.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import games.my.mrgs.TestSdk;

/** The store is chosen at start; needs a JVM where the SDK has not started yet. */
@RunWith(RobolectricTestRunner.class)
public class BillingStartTest {

    @Test
    public void storeIsChosenAtStartAndAvailabilityWaitsForTheConnection() {
        MRGSBilling billing = MRGSBilling.getInstance();
        Context context = RuntimeEnvironment.getApplication();
        // Before the start no store is installed (every platform has one, so this is the only "unknown").
        assertEquals(MRGSBilling.BILLING_UNKNOWN, billing.getBillingName());
        assertFalse(MRGSBilling.isInstantiated());

        // isInstantiated is false before this call and true after it, so the store is chosen when
        // the SDK starts, not when getInstance runs.
        TestSdk.start();
        assertEquals(MRGSBilling.BILLING_GOOGLE, billing.getBillingName());
        assertTrue(MRGSBilling.isInstantiated());

        // Not connected yet: the callback waits for the setup and then reports the store available.
        assertFalse(billing.isBillingAvailable(context));
        // Right after the start the connection is not set up, so the synchronous check answers
        // false while the callback form waits for the setup.
        AtomicReference<Boolean> available = new AtomicReference<>();
        billing.isBillingAvailable(context, available::set);
        TestSdk.waitFor(() -> available.get() != null, 30000);
        assertTrue(available.get());
        // Once the callback has reported, the synchronous check agrees with it.
        assertTrue(billing.isBillingAvailable(context));
    }
}
