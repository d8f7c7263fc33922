/*
 * Obtains the OpenDevice ODID once and caches it in a lazily created singleton. getInfo calls
 * fetchOdidBlocking on first use. That method submits a TaskRunner, which polls the OpenDevice
 * task on a single-thread executor, and waits up to 15 seconds for it. getId and hasId only read
 * the cached HuaweiInfo and never trigger a fetch.
 */
package games.my.mrgs.internal.identifier.vendor;

import android.content.Context;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.opendevice.OpenDevice;
import com.huawei.hms.support.api.opendevice.OdidResult;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.identifier.IdClient;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public final class HuaweiVendorIdClient implements IdClient {

    private static volatile IdClient instance;

    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * Written only inside the synchronized block in getInfo and never cleared, so a successful
     * fetch happens at most once per instance.
     */
    private volatile Info info = null;

    public static IdClient getClient() {
        IdClient result = instance;
        if (result == null) {
            synchronized (HuaweiVendorIdClient.class) {
                result = instance;
                if (result == null) {
                    result = new HuaweiVendorIdClient();
                    instance = result;
                }
            }
        }
        return result;
    }

    HuaweiVendorIdClient() {
    }

    String fetchOdidBlocking(Context context) throws Exception {
        // getOpenDeviceClient and getOdid run on the caller's thread; the executor only waits for
        // the returned Task to finish.
        FutureTask<OdidResult> futureRequest = new FutureTask<>(new TaskRunner(OpenDevice.getOpenDeviceClient(context).getOdid()));
        executorService.submit(futureRequest);
        // wait for at most 15 seconds
        OdidResult result = futureRequest.get(15L, TimeUnit.SECONDS);
        // A timeout surfaces as TimeoutException, and a task failure as ExecutionException
        // wrapping the task's exception.
        return result.getId();
    }

    @Override
    public String getId() {
        return info != null ? info.getId() : null;
    }

    @Override
    public Info getInfo(Context context) throws Exception, NoClassDefFoundError {
        MRGSLog.function();
        // Double-checked locking on this instance: threads that find info already set return
        // without taking the lock.
        Info result = info;
        if (result == null) {
            synchronized (this) {
                result = info;
                if (result == null) {
                    result = new HuaweiInfo(fetchOdidBlocking(context));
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

    private static final class HuaweiInfo implements Info {

        /**
         * Fixed at false; nothing in this class sets it from the fetched result.
         */
        private final boolean isLimitAdTrackingEnabled = false;
        private final String vendorId;

        private HuaweiInfo(String vendorId) {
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
            return "HuaweiVendor.Info{" +
                    "vendorId='" + vendorId + '\'' +
                    ", isLimitAdTrackingEnabled=" + isLimitAdTrackingEnabled +
                    '}';
        }
    }

    private static class TaskRunner implements Callable<OdidResult> {
        final Task<OdidResult> task;

        private TaskRunner(Task<OdidResult> task) {
            this.task = task;
        }

        @Override
        public OdidResult call() throws Exception {
            // Polls every 500 ms until the task reports completion, whether it succeeded, failed
            // or was cancelled.
            while (!task.isComplete()) {
                Thread.sleep(500);
            }
            if (task.isSuccessful()) {
                return task.getResult();
            } else {
                // Rethrows the task's own exception when present; otherwise throws
                // IllegalStateException so a failed task never yields a null result.
                Exception exception = task.getException();
                if (exception != null)
                    throw exception;
                throw new IllegalStateException();
            }
        }
    }

}
