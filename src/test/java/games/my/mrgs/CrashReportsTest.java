/*
 * Starts the SDK with crash reports on, from a thread that then throws, and checks that the server
 * receives a HandleException request with the reason, the message and the thread's name. A manual
 * report sent afterwards must arrive as a UserException carrying its description.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

/** Crash reports on: an uncaught exception on the init thread and a manual report reach the server. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportsTest {

    @Test
    public void uncaughtAndHandledExceptionsReachTheServer() throws Exception {
        final MRGServiceParams params = TestSdk.params();
        params.setCrashReportEnabled(true);
        TestSdk.server();
        // The game's init thread dies of an exception after starting the SDK.
        Thread init = new Thread(() -> {
            // The thread prepares its own Looper because the SDK is started from it rather than
            // from the main thread.
            Looper.prepare();
            MRGService.service(RuntimeEnvironment.getApplication(), params, null, null);
            throw new IllegalStateException("game crashed");
        });
        init.start();
        // join returns only after the thread has died, so its uncaught handler has already run
        // when the await begins.
        init.join();

        BackendServer.Request crash = TestSdk.await("HandleException", 30000);
        assertEquals("UncaughtException", crash.post("Reason"));
        assertEquals("game crashed", crash.post("ExceptionReason"));
        assertEquals(init.getName(), crash.post("threadName"));

        // Clearing the recorded requests keeps the await below from matching the earlier crash
        // report.
        TestSdk.server().clearRequests();
        MRGSCrashReports.sendHandleException("handled");
        BackendServer.Request handled = TestSdk.await("HandleException", 30000);
        assertEquals("handled", handled.post("Description"));
        assertEquals("UserException", handled.post("Reason"));
    }
}
