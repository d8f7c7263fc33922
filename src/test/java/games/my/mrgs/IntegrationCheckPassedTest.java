/*
 * Drives a debuggable SDK through what a fully integrated game does: an AppsFlyer external SDK, a
 * user id, a product request, a purchase and a restore. The integration check then runs twice. The
 * first attempt meets a 500 and its result is discarded, and the second must report PASSED.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.billing.MRGSBillingEntities;

/** A fully integrated game in debug mode passes the integration check, also after a check request failed once. */
@RunWith(RobolectricTestRunner.class)
public class IntegrationCheckPassedTest {

    @Test
    public void fullyIntegratedGamePasses() {
        MRGServiceParams params = TestSdk.params();
        params.setDebuggable(true);
        TestSdk.start(params, Collections.singletonList(MRGSExternalSDKParams.AppsFlyerParams.init("dev-key")), null);
        MRGSUsers.getInstance().setUserId("player-1");
        MRGSBilling billing = MRGSBilling.getInstance();
        billing.requestProductsInfo(new MRGSBillingEntities.MRGSBankProductsRequest());
        billing.buyItem("gems");
        billing.restoreTransaction();
        // Waiting for the config request makes sure the start-up requests have gone out before the
        // check runs.
        TestSdk.await("config", 30000);

        AtomicReference<MRGSIntegrationCheckResult> result = new AtomicReference<>();
        // Only the next checkIntegration request fails. Its result is awaited and dropped, so the
        // second call shows that the failure left nothing behind.
        TestSdk.server().failNext("checkIntegration", 1, 500);
        MRGService.getInstance().checkIntegration(result::set);
        TestSdk.waitFor(() -> result.get() != null, 30000);
        result.set(null);
        MRGService.getInstance().checkIntegration(result::set);
        TestSdk.waitFor(() -> result.get() != null, 30000);
        // The check text is the assertion message, so a failure prints the report.
        assertEquals(result.get().getCheckResult(), MRGSIntegrationCheckResult.Status.PASSED, result.get().getStatus());
        assertTrue(result.get().getCheckResult().contains("All checks have passed correctly."));
    }
}
