/*
 * Obtains the app set ID from the AppSet client once and caches it for the life of the singleton.
 * getClient lazily creates one shared instance. getInfo runs fetchAppSetIdBlocking on first use: a
 * TaskRunner polls the AppSet task on a private single-thread executor while the caller waits up
 * to 15 seconds. The resulting GoogleInfo goes into a volatile field that getId and hasId read
 * without locking, so they report null and false until getInfo has succeeded.
 */
package games.my.mrgs.internal.identifier.vendor;

import android.content.Context;

import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.Task;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.identifier.IdClient;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public final class GoogleVendorIdClient implements IdClient {

    /**
     * Volatile so that threads skipping the lock in getClient's double-checked locking see a fully
     * constructed object.
     */
    private static volatile IdClient instance;
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Stays null after a failed fetch, so the next getInfo call retries.
     */
    private volatile Info info = null;

    public static IdClient getClient() {
        IdClient result = instance;
        if (result == null) {
            synchronized (GoogleVendorIdClient.class) {
                result = instance;
                if (result == null) {
                    result = new GoogleVendorIdClient();
                    instance = result;
                }
            }
        }
        return result;
    }

    GoogleVendorIdClient() {
    }

    String fetchAppSetIdBlocking(Context context) throws Exception, NoClassDefFoundError {
        // AppSet.getClient and getAppSetIdInfo run on the calling thread; only the wait on the
        // returned Task moves to the executor.
        FutureTask<AppSetIdInfo> futureRequest = new FutureTask<>(new TaskRunner(AppSet.getClient(context).getAppSetIdInfo()));
        executorService.submit(futureRequest);
        // wait for at most 15 seconds
        AppSetIdInfo result = futureRequest.get(15L, TimeUnit.SECONDS);
        // Timing out or a failed task makes get throw, and getInfo then leaves info unset.
        return result.getId();
    }

    @Override
    public String getId() {
        return info != null ? info.getId() : null;
    }

    @Override
    public Info getInfo(Context context) throws Exception, NoClassDefFoundError {
        MRGSLog.function();
        // Reads the volatile field once on the fast path; the second check inside the lock stops
        // two threads that both saw null from fetching twice.
        Info result = info;
        if (result == null) {
            synchronized (this) {
                result = info;
                if (result == null) {
                    result = new GoogleInfo(fetchAppSetIdBlocking(context));
                    info = result;
                }
            }
        }
        return result;
    }

    @Override
    public boolean hasId() {
        return info != null && info.getId() != null;
    }

    private static final class GoogleInfo implements Info {

        private final boolean isLimitAdTrackingEnabled = false;
        private final String vendorId;

        private GoogleInfo(String vendorId) {
            this.vendorId = vendorId;

        }

        @Override
        public String getId() {
            return vendorId;
        }

        @Override
        public boolean isLimitAdTrackingEnabled() {
            return isLimitAdTrackingEnabled;
        }

        @Override
        public String toString() {
            return "GoogleVendor.Info{" +
                    "vendorId='" + vendorId + '\'' +
                    ", isLimitAdTrackingEnabled=" + isLimitAdTrackingEnabled +
                    '}';
        }
    }

    private static class TaskRunner implements Callable<AppSetIdInfo> {
        final Task<AppSetIdInfo> task;

        private TaskRunner(Task<AppSetIdInfo> task) {
            this.task = task;
        }

        @Override
        public AppSetIdInfo call() throws Exception {
            // Checks every 500 ms instead of blocking, so the outer 15-second get bounds how long
            // the caller waits.
            while (!task.isComplete()) {
                Thread.sleep(500);
            }
            if (task.isSuccessful()) {
                return task.getResult();
            } else {
                // A task that finished without success or an exception, such as a cancelled one,
                // becomes an IllegalStateException, so call never returns null for a failed task.
                Exception exception = task.getException();
                if (exception != null)
                    throw exception;
                throw new IllegalStateException();
            }
        }
    }

}
