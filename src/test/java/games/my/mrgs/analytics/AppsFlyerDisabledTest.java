/*
 * Starts the SDK with no AppsFlyer module params, then sends an analytics event and logs a user
 * in. It checks that AppsFlyerLib received no dev key and no events, while the SDK's wrapper
 * reports empty ids.
 */
package games.my.mrgs.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.appsflyer.AppsFlyerLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import games.my.mrgs.MRGSUsers;
import games.my.mrgs.TestSdk;

/** Without AppsFlyer params the SDK starts with AppsFlyer left alone. */
@RunWith(RobolectricTestRunner.class)
public class AppsFlyerDisabledTest {

    @Test
    public void nothingReachesAppsFlyerWithoutParams() {
        TestSdk.start();
        MRGSAnalytics.getInstance().sendEvent("level_up", Collections.<String, Object>singletonMap("level", 3));
        MRGSUsers.getInstance().setUserId("player-1");

        MRGSAppsFlyer appsFlyer = MRGSAnalytics.getInstance().getAppsFlyer();
        // Without an AppsFlyer setup the wrapper's ids are empty strings, not null.
        assertEquals("", appsFlyer.getAppsFlyerId());
        assertEquals("", appsFlyer.getCustomerUserId());
        assertNull(AppsFlyerLib.getInstance().getDevKey());
        assertTrue(AppsFlyerLib.getInstance().getLoggedEvents().isEmpty());
    }
}
