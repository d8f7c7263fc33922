/*
 * Broadcasts an install referrer before the SDK starts. It then checks that the decoded parameters
 * are kept, sent in a Tracking request, and cleared, with the checked flag set, once the server
 * answers.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

/** Job 9 of the start issue: the install referrer goes out as Tracking and an OK answer clears it. */
@RunWith(RobolectricTestRunner.class)
public class ReferrerTest {

    @Test
    public void installReferrerIsStoredSentAsTrackingAndClearedOnOk() {
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER")
            .putExtra("referrer", "utm_source%3Dads%26utm_medium%3Dcpc");
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Running the main looper lets the receiver handle the broadcast before the SDK starts.
        shadowOf(Looper.getMainLooper()).idle();
        TestSdk.start();
        // The parameters are still there right after start and are cleared only after the answer.
        assertEquals("ads", MRGSBroadcastReceiver.retrieveReferralParams().get("utm_source"));

        BackendServer.Request request = TestSdk.await("Tracking", 30000);
        assertEquals("ads", request.post("tracking", "utm_source"));
        assertEquals("cpc", request.post("tracking", "utm_medium"));
        TestSdk.waitFor(() -> MRGSBroadcastReceiver.retrieveReferralParams().isEmpty()
            && MRGS.<Boolean>getUserDefaults("MRGSIsRefferChecked", false), 30000);
    }
}
