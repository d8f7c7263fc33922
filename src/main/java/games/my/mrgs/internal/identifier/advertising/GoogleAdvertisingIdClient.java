/*
 * Gets the Google advertising id and the limited ad tracking flag, and caches them for the life of
 * the process. getInfo fetches under a lock the first time and then returns the cached Info. The
 * fetch itself runs on a private single-thread executor and waits at most 15 seconds. getId and
 * hasId only read that cache, so they return null or false until a getInfo call has succeeded.
 */
package games.my.mrgs.internal.identifier.advertising;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.identifier.IdClient;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Fetches the Google advertising id once per process and caches it. getId and hasId only read the
 * cache and never start a fetch.
 */
public final class GoogleAdvertisingIdClient implements IdClient {

    /**
     * Process-wide single instance, so every caller shares one cache and one executor.
     */
    private static volatile IdClient instance;
    /**
     * One thread, so fetch tasks run one after another; a retry's task starts only after any
     * earlier task has ended.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Null until a fetch succeeds; volatile so that reads without the lock in getId, hasId and
     * getInfo see the stored value.
     */
    private volatile Info info = null;

    /**
     * Double-checked creation on the class lock; the local copy means the volatile field is read
     * only once on the fast path.
     */
    public static IdClient getClient() {
        IdClient result = instance;
        if (result == null) {
            synchronized (GoogleAdvertisingIdClient.class) {
                result = instance;
                if (result == null) {
                    result = new GoogleAdvertisingIdClient();
                    instance = result;
                }
            }
        }
        return result;
    }

    GoogleAdvertisingIdClient() {
    }

    /**
     * Play services refuse the main thread, so the call runs on the executor. Its own failure is
     * rethrown as is, so a missing Play services library still surfaces as NoClassDefFoundError.
     */
    Info fetchInfoBlocking(final Context context) throws Exception, NoClassDefFoundError {
        // Wrapping the call in a FutureTask lets the caller wait with a time limit.
        FutureTask<AdvertisingIdClient.Info> futureRequest = new FutureTask<>(() -> AdvertisingIdClient.getAdvertisingIdInfo(context));
        executorService.submit(futureRequest);
        final AdvertisingIdClient.Info result;
        try {
            // wait for at most 15 seconds
            result = futureRequest.get(15L, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // Unwraps the task's failure so the caller sees the original throwable; only a cause
            // that is neither an Error nor an Exception leaves the ExecutionException itself. A
            // timeout surfaces as TimeoutException from get().
            if (e.getCause() instanceof Error) throw (Error) e.getCause();
            if (e.getCause() instanceof Exception) throw (Exception) e.getCause();
            throw e;
        }
        // Copies the two fields into an immutable GoogleInfo, so the cache holds no Play services
        // object.
        return new GoogleInfo(result.getId(), result.isLimitAdTrackingEnabled());
    }

    @Override
    public String getId() {
        return info != null ? info.getId() : null;
    }

    @Override
    public Info getInfo(Context context) throws Exception, NoClassDefFoundError {
        MRGSLog.function();
        // Reads the volatile field once; a cached Info returns without taking the lock.
        Info result = info;
        if (result == null) {
            // Only one thread fetches. If the fetch fails, info stays null and the next call
            // retries.
            synchronized (this) {
                // Checked again under the lock, so a thread that waited while another fetched uses
                // that result instead of fetching again.
                result = info;
                if (result == null) {
                    result = fetchInfoBlocking(context);
                    info = result;
                }
            }
        }
        return result;
    }

    @Override
    public boolean hasId() {
        // False both before a successful fetch and when the fetched Info has a null id.
        return info != null && info.getId() != null;
    }

    /**
     * Immutable value pair; toString prints both fields for logging.
     */
    private static final class GoogleInfo implements Info {
        private final String advertisingId;
        private final boolean isLimitAdTrackingEnabled;

        private GoogleInfo(String advertisingId, boolean isLimitAdTrackingEnabled) {
            this.advertisingId = advertisingId;
            this.isLimitAdTrackingEnabled = isLimitAdTrackingEnabled;
        }

        @Override
        public String getId() {
            return advertisingId;
        }

        @Override
        public boolean isLimitAdTrackingEnabled() {
            return isLimitAdTrackingEnabled;
        }

        @Override
        public String toString() {
            return "GoogleAdvertising.Info{" +
                    "advertisingId='" + advertisingId + '\'' +
                    ", isLimitAdTrackingEnabled=" + isLimitAdTrackingEnabled +
                    '}';
        }
    }
}
