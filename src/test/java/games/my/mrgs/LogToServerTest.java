/*
 * Makes the backend reply with isTest "1" and waits until that makes the SDK debuggable. It then
 * logs a private line with vp and an ordinary one with d. Stopping the activity sends the log,
 * which must hold only the second line.
 */
package games.my.mrgs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import backend.BackendServer;

/** Job 11 of the start issue: after a reply with isTest "1" the logs go to the server, private lines aside. */
@RunWith(RobolectricTestRunner.class)
public class LogToServerTest {

    @Test
    public void logsGoToServerAfterIsTestReply() {
        // The flag is set before start, so the first reply already carries it.
        TestSdk.server().setIsTest("1");
        TestSdk.start();
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        TestSdk.waitFor(() -> MRGService.getInstance().isDebuggable(), 30000);
        MRGSLog.vp("a private line");
        MRGSLog.d("a line for the server");

        // The log request is awaited only after pause and stop move the app to the background.
        activity.pause().stop();
        BackendServer.Request request = TestSdk.await("LogToServer", 30000);
        assertTrue(String.valueOf(request.post("log")).contains("a line for the server"));
        assertFalse(String.valueOf(request.post("log")).contains("a private line"));
    }
}
