/*
 * Queues outgoing HTTP requests in a shared buffer and sends them from one low-priority background
 * thread. run stores the delegate, builds the REST client and service API, and starts the thread
 * on its first call. The thread first prepends requests restored from storage. It then loops: it
 * flushes metrics and the tracker if needed, tries to send, and waits up to SEND_INTERVAL_S
 * seconds or until sendNow signals. A send pass moves the whole buffer into runningRequests and
 * runs the requests one by one, reporting each result to the delegate. onPause saves running and
 * buffered requests, and while paused, passes keep sending only for BACKGROUND_SENDING_TIME_S
 * after the pause began.
 */
package games.my.mrgs.internal;

import android.util.Log;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSCrashReports;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MRGServiceApi;
import games.my.mrgs.internal.api.MRGServiceApiImpl;
import games.my.mrgs.internal.api.RequestStorage;
import games.my.mrgs.internal.api.RestClient;
import games.my.mrgs.internal.api.RetryRequestInterceptor;
import games.my.mrgs.internal.auth.AuthCenterImpl;
import games.my.mrgs.internal.auth.AuthHeaderProvider;
import games.my.mrgs.internal.utils.TransferUtils;
import games.my.mrgs.metrics.MetricsCenter;
import games.my.mrgs.tracker.Tracker;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

@AnyThread
public final class TransferManager {
    /**
     * Seconds the worker waits between send passes when sendNow does not signal it earlier.
     */
    private static final int SEND_INTERVAL_S = 5;
    /**
     * Length of the window after onPause in which passes still send, compared against differences
     * of MRGS.timeUnix values.
     */
    private static final int BACKGROUND_SENDING_TIME_S = 15;
    /**
     * Both timeouts are in seconds, since they are passed to the builder with TimeUnit.SECONDS.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT = 30;
    private static final int DEFAULT_READ_TIMEOUT = 30;
    /**
     * Worker thread, created once by run under the class lock and never replaced.
     */
    private static Thread thread;
    /**
     * Lock and condition are created in run before the thread starts; sendNow skips signalling
     * while either is still null.
     */
    private static Condition sendNowCondition;
    private static ReentrantLock lock;
    /**
     * Pending requests, guarded by synchronizing on the list itself; index 0 is the first moved
     * into runningRequests on the next pass.
     */
    private static final List<HttpRequest> _sendingBuffer = new ArrayList<>();
    /**
     * Requests taken from the buffer in the current pass; each stays here until its callback
     * removes it, so saveSendingBuffer also stores in-flight requests.
     */
    private static final LinkedBlockingQueue<HttpRequest> runningRequests = new LinkedBlockingQueue<>();
    private static final RequestStorage storage = new RequestStorage();
    /**
     * Volatile because lifecycle callbacks write it while the worker thread reads it in
     * tryToSendData and sendData.
     */
    private static volatile boolean _isPause = false;
    /**
     * Time of the last onPause, reset to 0 by onResume.
     */
    private static long _pauseStartTimestamp;
    private static MRGSTransferManager.MRGSTransferManagerDelegate _delegate;
    private static RestClient client;
    private static MRGServiceApi serviceApi;
    private static MetricsCenter metrics;
    private static Tracker tracker;

    /**
     * Add request to the front of the sending buffer
     */
    public static void addRequestFirst(HttpRequest request) {
        // Null requests are dropped without a log or a callback.
        if (request == null) {
            return;
        }
        synchronized (_sendingBuffer) {
            // Inserting at index 0 puts this request ahead of everything already waiting, so it is
            // the first one the next pass sends.
            _sendingBuffer.add(0, request);
            MRGSLog.d("addToSendingBufferReadyObject: " + _sendingBuffer.size());
        }
    }

    /**
     * Appends to the end, so the request goes after everything already queued; null is ignored.
     */
    public static void addRequestToBuffer(HttpRequest request) {
        if (request == null) {
            return;
        }
        synchronized (_sendingBuffer) {
            _sendingBuffer.add(request);
            MRGSLog.d("addToSendingBufferReadyObject: " + _sendingBuffer.size());
        }
    }

    /**
     * Builds the shared client lazily with double-checked locking: a lock-free read first, then a
     * recheck under the class lock, so concurrent first callers get the same instance. The client
     * uses 30 second timeouts, and the retry interceptor is added before the auth header provider.
     */
    public static RestClient getClient() {
        RestClient localClient = client;
        if (localClient != null) {
            return localClient;
        }
        synchronized (TransferManager.class) {
            localClient = client;
            if (localClient != null) {
                return localClient;
            }
            final MRGSApplication application = MRGSApplication.getInstance();
            final String appId = application.getAppId();
            final String appSecret = application.getAppSecret();
            final MRGSHost host = ((MRGServiceImpl) MRGService.getInstance()).getHost();
            final AuthCenterImpl authCenter = new AuthCenterImpl(appId, appSecret, host);
            client = new RestClient.Builder()
                    .connectTimeout(DEFAULT_CONNECT_TIMEOUT, TimeUnit.SECONDS)
                    .readTimeout(DEFAULT_READ_TIMEOUT, TimeUnit.SECONDS)
                    .addInterceptor(new RetryRequestInterceptor())
                    .addInterceptor(new AuthHeaderProvider(authCenter))
                    .build();
            return client;
        }
    }

    /**
     * A null or empty body counts as a failure: for example "" leads to uploadFailed(null, "Load
     * Data is null", params), and any other text goes to uploadFinished.
     */
    private static void handleLoadData(String data, MRGSMap originParameters) {
        if (data == null || data.length() == 0) {
            _delegate.uploadFailed(null, "Load Data is null", originParameters);
        } else {
            _delegate.uploadFinished(data, originParameters);
        }
    }

    /**
     * Called from run under the class lock. Because it goes through getClient, a client that was
     * already built is kept, while the service API is rebuilt on each call.
     */
    private static void init() {
        final MRGSApplication application = MRGSApplication.getInstance();
        final String appId = application.getAppId();
        final MRGSHost host = ((MRGServiceImpl) MRGService.getInstance()).getHost();
        client = getClient();
        serviceApi = new MRGServiceApiImpl(appId, host);
        metrics = MetricsCenter.getInstance();
        tracker = Tracker.getInstance();
    }

    /**
     * Relies on run having called init first, because metrics and tracker are null until then. The
     * buffer is saved on a background thread after both flushes.
     */
    static void onPause() {
        _isPause = true;
        _pauseStartTimestamp = MRGS.timeUnix();
        metrics.flush();
        tracker.flush();
        saveSendingBuffer();
    }

    /**
     * With the timestamp cleared and the flag off, tryToSendData sends on every pass again.
     */
    static void onResume() {
        _isPause = false;
        _pauseStartTimestamp = 0;
    }

    /**
     * Runs once at the start of the worker thread. Restored requests go ahead of anything queued
     * before the thread started.
     */
    static void openSendingBuffer() {
        synchronized (_sendingBuffer) {
            _sendingBuffer.addAll(0, storage.read());
        }
    }

    /**
     * Runs the request synchronously through the client's interceptor chain. An IOException is
     * reported as failed with code -1. Only code 200 counts as success, so a 204 response, for
     * example, becomes failed(request, 204, ...). Each request gets exactly one callback unless an
     * unchecked exception escapes.
     */
    private static void requestRestClient(HttpRequest request, SendCallback callback) {
        final HttpResponse response;
        try {
            response = client.newCall(request).execute();
        } catch (IOException e) {
            callback.failed(request, -1, new MRGSTransferManager.MRGSTransferException("IOException url = " + request.url() + " message = " + e.getMessage()));
            return;
        }
        final int responseCode = response.code();
        final String responseMessage = response.body();
        if (responseCode == 200) {
            callback.succeeded(request, responseMessage);
            return;
        }
        MRGSLog.vp("request url = " + request.url());
        MRGSLog.vp("responseCode = " + responseCode);
        MRGSLog.vp("response = " + responseMessage);
        callback.failed(request, responseCode, new MRGSTransferManager.MRGSTransferException("ResponseCode = " + responseCode + " url = " + request.url() + " response = " + response.message()));
    }

    /**
     * Each call replaces the delegate and runs init again, but only the first call starts a
     * thread. The lock and condition exist before start(), so the loop never sees them null.
     */
    static void run(@NonNull MRGSTransferManager.MRGSTransferManagerDelegate delegate) {
        synchronized (TransferManager.class) {
            _delegate = delegate;
            init();
            if (thread == null) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        openSendingBuffer();
                        // The loop never ends. The worker holds the lock for the whole pass, so a
                        // sendNow signal is delivered only while await has released the lock, and
                        // it wakes the worker early for the next pass.
                        while (true) {
                            lock.lock();
                            try {
                                metrics.flushIfNeed();
                                tracker.flushIfNeed();
                                tryToSendData();
                                // Returns after the interval or on a signal; an early wakeup only
                                // causes one extra pass.
                                sendNowCondition.await(SEND_INTERVAL_S, TimeUnit.SECONDS);
                            } catch (InterruptedException e) {
                                // When await is interrupted it clears the interrupt flag; the
                                // worker then makes one send attempt and continues looping.
                                sendData();
                            } finally {
                                lock.unlock();
                            }
                        }
                    }
                };
                thread = new Thread(runnable, "MRGSTransferManagerThreadV2");
                lock = new ReentrantLock();
                sendNowCondition = lock.newCondition();
                thread.setPriority(Thread.MIN_PRIORITY);
                thread.start();
                if (MRGService.getInstance().isCrashReportEnabled()) {
                    // Crash reports subscribe to the worker only when the service has them
                    // enabled.
                    MRGSCrashReports.subscribe(thread);
                }
            }
        }
    }

    /**
     * Does nothing before the service is initialized. Otherwise it writes a snapshot on a
     * background thread, with running requests first and then the buffer, so stored order matches
     * send order. Any error is logged and not rethrown.
     */
    private static void saveSendingBuffer() {
        if (!MRGService.getInstance().isInitialized()) {
            return;
        }

        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // The buffer lock keeps the list from changing while it is copied;
                    // runningRequests is a concurrent queue and can be copied directly.
                    synchronized (_sendingBuffer) {
                        final int bufferSize = _sendingBuffer.size();
                        final int runningSize = runningRequests.size();
                        final List<HttpRequest> allRequests = new ArrayList<>(bufferSize + runningSize);
                        allRequests.addAll(runningRequests);
                        allRequests.addAll(_sendingBuffer);
                        storage.write(allRequests);
                    }
                } catch (Throwable e) {
                    Log.e("MRGService", e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Calls dateChange on every pass. If the buffer is empty or reachability is not positive,
     * nothing is sent and the requests stay buffered. Otherwise the whole buffer moves to
     * runningRequests under the lock, so requests added during the pass wait for the next one.
     * Requests are sent one after another on the calling thread.
     */
    private static void sendData() {
        ((MRGSApplicationImpl) MRGSApplication.getInstance()).dateChange();
        boolean isEmpty;
        synchronized (_sendingBuffer) {
            isEmpty = _sendingBuffer.isEmpty();
        }
        if (!isEmpty) {
            if (MRGSDevice.getInstance().getReachability() > 0) {
                SendCallback callback = new SendCallback() {
                    @Override
                    public void failed(HttpRequest request, int responseCode, Exception exception) {
                        MRGSLog.vp("exception = " + exception.getLocalizedMessage());
                        // Removing the request lets the peek loop in sendData move to the next
                        // one.
                        runningRequests.remove(request);
                        // persistent requests are queued again, except those rejected with 400 or 404
                        if (request.persistent() && responseCode != 400 && responseCode != 404) {
                            synchronized (_sendingBuffer) {
                                _sendingBuffer.add(request);
                            }
                        }

                        MRGSMap params = TransferUtils.toMRGSMap(request);
                        // The delegate gets the map built from the request and its "params" entry
                        // as the original parameters.
                        _delegate.uploadFailed(params, exception.getMessage(), (MRGSMap) params.get("params"));
                    }

                    @Override
                    public void succeeded(HttpRequest request, String response) {
                        // Removal first, so the peek loop advances even if the delegate throws...
                        // handleLoadData then decides between finished and failed.
                        runningRequests.remove(request);
                        MRGSMap params = TransferUtils.toMRGSMap(request);
                        handleLoadData(response, (MRGSMap) params.get("params"));
                    }
                };
                synchronized (_sendingBuffer) {
                    runningRequests.addAll(_sendingBuffer);
                    _sendingBuffer.clear();
                }
                // peek rather than poll keeps the request at the head until a callback removes it.
                // Without that removal the loop would send the same request forever.
                HttpRequest request = runningRequests.peek();
                while (request != null) {
                    requestRestClient(request, callback);
                    request = runningRequests.peek();
                }
            } else {
                MRGSLog.function();
                MRGSLog.vp("can`t send, no internet connection");
            }
        }

        // While paused, each pass saves what remains, so storage reflects the requests that are
        // still unsent.
        if (_isPause) {
            saveSendingBuffer();
        }
    }

    /**
     * The request goes to the front of the buffer. The signal is sent from a background thread, so
     * the caller never blocks on the lock the worker holds during a pass. If the worker has not
     * started, the request is only queued.
     */
    public static void sendNow(HttpRequest request) {
        synchronized (_sendingBuffer) {
            _sendingBuffer.add(0, request);
            MRGSLog.d("addToSendingBufferReadyObject: " + _sendingBuffer.size());
        }
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                if (lock == null || sendNowCondition == null) {
                    return;
                }
                lock.lock();
                sendNowCondition.signal();
                lock.unlock();
            }
        });
    }

    /**
     * Null until run has called init.
     */
    public static MRGServiceApi serviceApi() {
        return serviceApi;
    }

    /**
     * Sends when not paused, or when fewer than BACKGROUND_SENDING_TIME_S have passed since the
     * pause. For example, after a pause at 100 it sends at 110 but not at 115, because 15 < 15 is
     * false.
     */
    private static void tryToSendData() {
        if (!_isPause || (_isPause && (MRGS.timeUnix() - _pauseStartTimestamp < BACKGROUND_SENDING_TIME_S))) {
            sendData();
        }
    }

    /**
     * requestRestClient calls exactly one of these per request, and sendData's peek loop depends
     * on that.
     */
    interface SendCallback {
        void succeeded(@NonNull HttpRequest request, String response);

        void failed(HttpRequest request, int responseCode, Exception exception);
    }
}
