/*
 * Shared helpers for the SDK tests. They give a lazily started local BackendServer whose URL goes
 * into the mrgs.host system property, default start parameters, polling waits that drive the
 * Robolectric main looper, and an activity starter that keeps the SDK's lifecycle watcher on the
 * current application. start always goes through server() first, so the property is set before the
 * SDK starts. waitFor is the one waiting primitive; await builds on it to find a recorded request
 * by its action.
 */
package games.my.mrgs;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import org.robolectric.Robolectric;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;
import games.my.mrgs.internal.lifecycle.ActivityLifecycleWatcher;
import games.my.mrgs.internal.lifecycle.LifecycleWatcher;

/** Test helper: the backend stand-in on this machine, the SDK start, and waiting on the main looper. */
public final class TestSdk {
    /**
     * Static, so one server and its recorded requests are shared by every test in the JVM.
     */
    private static BackendServer server;
    /**
     * The last application hooked by startActivity, so that one application is registered with the
     * watcher at most once.
     */
    private static Application watchedApplication;

    private TestSdk() {
    }

    /** The backend stand-in, started once per test JVM; mrgs.host points at it. */
    public static synchronized BackendServer server() {
        // The class lock keeps two callers from starting two servers. A start failure becomes an
        // AssertionError, so the test fails instead of running with no backend.
        if (server == null) {
            try {
                server = new BackendServer().start();
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            // Set only after a successful start, and only once per JVM.
            System.setProperty("mrgs.host", server.url());
        }
        return server;
    }

    public static MRGServiceParams params() {
        // Builds a fresh params object on each call, so a test can change one (as setDebuggable
        // does) without touching the next test's.
        return MRGServiceParams.init("1", "secret", MRGSPlatform.ANDROID);
    }

    /** Starts the SDK from code against the backend stand-in. */
    public static void start(MRGServiceParams params, List<MRGSModuleParams> modules,
                             MRGSServerData.MRGSServerDataDelegate delegate) {
        // Called for its side effect: it starts the server and sets mrgs.host if that has not
        // happened yet.
        server();
        MRGService.service(RuntimeEnvironment.getApplication(), params, modules, delegate);
    }

    public static void start() {
        start(params(), null, null);
    }

    /** Runs the main looper until the condition holds, or fails after the timeout. */
    public static void waitFor(Callable<Boolean> condition, long timeoutMs) {
        // The deadline is checked only after the condition fails, so a condition that is already
        // true returns at once, even with a timeout of 0.
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("condition not met in " + timeoutMs + " ms");
                }
                // idle() runs the tasks posted to the main looper, where SDK callbacks land. The
                // 20 ms sleep lets background threads progress between polls, so a 30000 ms
                // timeout allows at most about 1500 polls.
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the backend stand-in to get a request with this action, running the main looper meanwhile. */
    public static BackendServer.Request await(final String action, long timeoutMs) {
        // A one-element array lets the lambda hand back the match, because locals captured by a
        // lambda must be effectively final.
        final BackendServer.Request[] found = new BackendServer.Request[1];
        waitFor(() -> {
            // The first match in recorded order wins, so an earlier request with the same action
            // is returned before a later one.
            for (BackendServer.Request r : server().requests()) {
                if (action.equals(r.action)) {
                    found[0] = r;
                    return true;
                }
            }
            return false;
        }, timeoutMs);
        return found[0];
    }

    /**
     * Starts a plain activity that the started SDK takes as the game's current one; stop it before
     * the test ends. Robolectric makes a new application for each test while the SDK watches the
     * first one, so in later tests the SDK's lifecycle watcher is hooked on this test's one too.
     */
    public static ActivityController<Activity> startActivity() {
        Application application = RuntimeEnvironment.getApplication();
        // Hooks the watcher only when this application is neither the one the SDK started with nor
        // one already hooked, so repeated calls within one test register it once.
        if (application != MRGService.getAppContext() && application != watchedApplication) {
            watchedApplication = application;
            ((ActivityLifecycleWatcher) LifecycleWatcher.getInstance()).registerActivityLifecycle(application);
        }
        return Robolectric.buildActivity(Activity.class).setup();
    }
}
