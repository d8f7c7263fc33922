/*
 * Checks the SDK start from code under Robolectric. Null arguments are refused with fixed
 * messages, and a second start keeps the first call's options. The server time follows the offset
 * that the local backend applies, and the integration check reports DISABLED while debug is off.
 * Every test starts through TestSdk, so the backend is up and mrgs.host is set before
 * MRGService.service runs. The class-wide offset is set before any test runs, so the first server
 * reply already carries a clock 100000 seconds ahead.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

/** Start from code (debug off), server time, and the integration check when not debuggable. */
@RunWith(RobolectricTestRunner.class)
public class ServiceStartTest {

    @BeforeClass
    public static void serverAheadOfThisMachine() {
        // The offset is in seconds, since serverTimeFollowsTheReply adds it to this machine's
        // epoch seconds. That test sets it back to 0 for whatever runs after it.
        TestSdk.server().setTimeOffset(100000);
    }

    @Test
    public void startFromCodeInitializesOnceAndRejectsNulls() {
        try {
            // Each call must throw NullPointerException with exactly this message; fail() is
            // reached only if the call returns normally.
            MRGService.service(null, TestSdk.params(), null, null);
            fail("null context");
        } catch (NullPointerException e) {
            assertEquals("context cannot be null", e.getMessage());
        }
        try {
            MRGService.service(RuntimeEnvironment.getApplication(), (MRGServiceParams) null, null, null);
            fail("null params");
        } catch (NullPointerException e) {
            assertEquals("MRGServiceParams cannot be null", e.getMessage());
        }
        TestSdk.start();
        assertTrue(MRGService.getInstance().isInitialized());
        assertFalse(MRGService.getInstance().isDebuggable());

        // A second call only warns: the options of the first call stay.
        MRGServiceParams other = TestSdk.params();
        other.setDebuggable(true);
        TestSdk.start(other, null, null);
        assertFalse(MRGService.getInstance().isDebuggable());
    }

    @Test
    public void serverTimeFollowsTheReply() {
        TestSdk.start();
        TestSdk.waitFor(() -> MRGService.getInstance().getServerTime() != 0, 30000);
        // A local time of T seconds gives an expected T + 100000. The 5-second tolerance covers
        // the time between the reply and this check.
        int expected = (int) (System.currentTimeMillis() / 1000) + 100000;
        assertTrue(Math.abs(MRGService.getInstance().getServerTime() - expected) <= 5);

        // A server whose clock agrees with this machine's gives a known time too.
        TestSdk.server().setTimeOffset(0);
        // A further request brings a reply with the new offset; the wait below runs the main
        // looper until the SDK's time matches this machine's.
        MRGService.mmCookieSend(new String[]{"clocks agree"});
        TestSdk.waitFor(() -> Math.abs(MRGService.getInstance().getServerTime() - System.currentTimeMillis() / 1000) <= 5, 30000);
    }

    @Test
    public void integrationCheckIsDisabledWhenNotDebuggable() {
        TestSdk.start();
        AtomicReference<MRGSIntegrationCheckResult> result = new AtomicReference<>();
        // The result is read right after the call, so the DISABLED result must be delivered
        // synchronously on this thread; otherwise result.get() is null.
        MRGService.getInstance().checkIntegration(result::set);
        assertEquals(MRGSIntegrationCheckResult.Status.DISABLED, result.get().getStatus());
    }
}
