/*
 * Sets useMyGamesBillingOnly on the params before start, then checks that MRGSBilling reports
 * MyGames as its store from the beginning.
 */
package games.my.mrgs.billing;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.TestSdk;

/** A fresh start with the option useMyGamesBillingOnly. */
@RunWith(RobolectricTestRunner.class)
public class MyGamesBillingOnlyTest {

    @Test
    public void optionMakesMyGamesTheStore() {
        MRGServiceParams params = TestSdk.params();
        params.setUseMyGamesBillingOnly(true);
        TestSdk.start(params, null, null);
        assertEquals(MRGSBilling.BILLING_MY_GAMES, MRGSBilling.getInstance().getBillingName());
    }
}
