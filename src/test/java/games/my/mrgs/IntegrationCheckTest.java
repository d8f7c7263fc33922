/*
 * Calls checkIntegration before init, where it answers FAILED at once. It then starts a debuggable
 * SDK whose backend reply flags the platform, and checks that the report names that check and
 * explains it, and that the request sent platform ANDROID.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/** The integration check before init and, in debug mode, the report from the server's answer. */
@RunWith(RobolectricTestRunner.class)
public class IntegrationCheckTest {

    @Test
    public void integrationCheckFailsBeforeInitAndReportsTheServersAnswer() throws Exception {
        AtomicReference<MRGSIntegrationCheckResult> result = new AtomicReference<>();
        MRGService.getInstance().checkIntegration(result::set);
        // No wait is needed, because before init the result is set before checkIntegration
        // returns.
        assertEquals(MRGSIntegrationCheckResult.Status.FAILED, result.get().getStatus());

        MRGServiceParams params = TestSdk.params();
        params.setDebuggable(true);
        TestSdk.start(params, null, null);
        // The server finds the app id's platform invalid.
        TestSdk.server().setResponse("checkIntegration", new JSONObject()
            .put("ivalid_platform", 1).put("empty_payments_secret", 0).put("invalid_payments_settings", ""));
        // result is reset so the wait below sees only the second answer.
        result.set(null);
        MRGService.getInstance().checkIntegration(result::set);
        TestSdk.waitFor(() -> result.get() != null, 30000);
        assertEquals(MRGSIntegrationCheckResult.Status.FAILED, result.get().getStatus());
        assertTrue(result.get().getCheckResult().contains("MRGSAppIdPlatformIsValid: false"));
        assertTrue(result.get().getCheckResult().contains("MRGS appId is incorrect."));
        // A timeout of 0 reads the request the check above has already recorded.
        assertEquals("ANDROID", TestSdk.await("checkIntegration", 0).post("platform"));
    }
}
