/*
 * Starts the SDK on the SAMSUNG platform with only app id, secret and platform set and null for
 * the other two start arguments, then expects billing never to be instantiated while getInstance
 * still answers with BILLING_UNKNOWN as its billing name.
 */
package games.my.mrgs.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.TestSdk;

/** A fresh start on the SAMSUNG platform without SamsungBillingParams. */
@RunWith(RobolectricTestRunner.class)
public class SamsungBillingWithoutSettingsTest {

    @Test
    public void billingFailsAtInitAndNoStoreIsInstalled() {
        TestSdk.start(MRGServiceParams.init("1", "secret", MRGSPlatform.SAMSUNG), null, null);
        assertFalse(MRGSBilling.isInstantiated());
        assertEquals(MRGSBilling.BILLING_UNKNOWN, MRGSBilling.getInstance().getBillingName());
    }
}
