/*
 * Queues analytics and service requests, keeps them on disk and sends them to the MRGS API from
 * one low-priority background thread. Callers pass request maps to addToSendingBuffer. Metric
 * requests are batched, five at a time or every five minutes. Each request is wrapped with device,
 * app and user fields once an OpenUDID is returned, then placed in the shared sending buffer. The
 * worker loop started by run wakes every five seconds or on sendNow. It moves the buffer into
 * runningRequests, posts each item with an MD5 hash, reports results to the delegate and re-queues
 * failures. Pending items are written to an encoded file on pause and reloaded when the thread
 * starts.
 */
package games.my.mrgs.internal;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSCrashReports;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Consumer;
import games.my.mrgs.utils.optional.Optional;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * All state is static, so every caller shares one buffer, one metric batch and one worker thread
 * per process.
 */
public class MRGSTransferManager {

    /**
     * Timing constants are in seconds and are compared against MRGS.timeUnix() differences.
     */
    private static final int FIRST_SEND_TIME_S = 5;
    private static final int SEND_INTERVAL_S = 5;
    /**
     * Once paused, data is still sent during this many seconds after onPause; later loop passes
     * skip sending.
     */
    private static final int BACKGROUND_SENDING_TIME_S = 15;
    /**
     * If nothing was queued for longer than this since the last send, sendData queues an "online"
     * request.
     */
    private static final int ONLINE_PERIOD_S = 3 * 60;
    private static final int METRICS_MERGE_SECONDS = 5 * 60;
    /**
     * A metric batch is merged and queued as soon as this many metrics have been stored.
     */
    private static final int METRICS_SIZE = 5;
    private static final int ERROR_COOL_DOWN_TIME = 2;

    private static final String J_REQUEST_UNIQUE_ID = "requestUniqueId";
    private static final String J_PREVIOUS_REQUEST_IDENTIFIER = "previousRequestIdentifier";
    private static final String J_PREVIOUS_REQUEST_FAIL_REASON = "previousRequestFailReason";

    /**
     * Receives upload results. It is set on every call to run and is used without a null check by
     * the send callbacks, so run must be called before any data is sent.
     */
    private static MRGSTransferManagerDelegate _delegate;

    private HashMap<String, AbstractMap.SimpleEntry<Integer, Integer>> _actionsMonitor;

    // sending data
    private static final List<MRGSMap> _sendingBuffer = new ArrayList<>();
    /**
     * Envelopes handed to requestRestClient and not yet finished. Each send callback removes its
     * item, and saveSendingBufferSync stores these together with the buffer.
     */
    private static final LinkedBlockingQueue<MRGSMap> runningRequests = new LinkedBlockingQueue<>();

    // last merge time for metrics
    private static int _metricsLastMergeTime;
    /**
     * Metrics waiting to be merged. mergeMetrics replaces the list instead of clearing it, so a
     * list taken earlier is never emptied under its holder.
     */
    private static List<MRGSMap> _metrics = new ArrayList<>();

    /**
     * Becomes true once the service reports the referrer as checked. Until then every send pass
     * posts another check to the handler.
     */
    private static volatile boolean _isReferChecked;
    private static long _pauseStartTimestamp;
    private static volatile boolean _isPause;
    private static Handler _handler = null;

    // thread
    private static Thread thread;
    private static ReentrantLock lock;
    private static Condition sendNowCondition;

    /**
     * Unix time of the last send pass that had work. At 0, no "online" ping is queued yet.
     */
    private static long _lastSendTime = 0;
    private static MRGSLogSender logSender = new MRGSLogSender();
    /**
     * Message tag in arg1 that marks a referrer-check request for the handler.
     */
    private static final int HANDLER_TYPE_WILL_SEND_DATA = 1000;


    /**
     * Receives one call per finished request. For a failure the envelope is passed, and it is null
     * when the server answered with an empty body.
     */
    public interface MRGSTransferManagerDelegate {
        void uploadFinished(final String data, final MRGSMap params);
        void uploadFailed(final MRGSMap sendObject, final String error, final MRGSMap params);
    }

    /**
     * Starts the worker thread once, no matter how many times it is called; later calls only
     * replace the delegate and reload the referrer flag. The worker loads the stored buffer and
     * waits up to five seconds for the advertising ID. It then loops forever under the lock: merge
     * metrics when due, send logs, send data, and wait five seconds or until sendNow signals.
     */
    static void run(final MRGSTransferManagerDelegate delegate) {
        synchronized (MRGSTransferManager.class) {
            MRGSTransferManager._delegate = delegate;
            // On a test device the flag is forced to false, so the referrer check runs again on
            // each start.
            MRGSTransferManager._isReferChecked = MRGS.getUserDefaults("MRGSIsRefferChecked", false);
            if (MRGService.getInstance().isTestDevice())
                MRGSTransferManager._isReferChecked = false;

            if (thread == null) {
                // The handler binds to the Looper of the thread calling run, so this thread must
                // have one; the referrer check then runs on that thread.
                initHandler();
                Runnable logsRunnable = new Runnable() {
                    @Override
                    public void run() {
                        openSendingBuffer();
                        int deviceIdAwaitCounter = 0;
                        // Gives the advertising ID up to five one-second tries, so that the first
                        // requests can carry the idfa.
                        while (deviceIdAwaitCounter < 5 && !MRGSDevice.getInstance().isAdvertisingIdSet()) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                // noop
                            }
                            deviceIdAwaitCounter++;
                        }
                        while(true) {
                            lock.lock();
                            try {
                                tryToMergeMetrics();
                                tryToSendLogs(false);
                                tryToSendData();
                                // await releases the lock while waiting. A sendNow signal ends the
                                // wait early, otherwise the pass repeats after SEND_INTERVAL_S.
                                sendNowCondition.await(SEND_INTERVAL_S, TimeUnit.SECONDS);
                            } catch (InterruptedException e) {
                                // On interruption the pass still sends data before looping again.
                                sendData();
                            } finally {
                                lock.unlock();
                            }
                        }
                    }
                };
                thread = new Thread(logsRunnable, "MRGSTransferManagerThread");
                // The lock and condition are created before start, because the runnable uses them
                // right away.
                lock = new ReentrantLock();
                sendNowCondition = lock.newCondition();
                thread.setPriority(Thread.MIN_PRIORITY);
                thread.start();

                if (MRGService.getInstance().isCrashReportEnabled()) {
                    // Registers the worker thread with crash reporting only when that feature is
                    // enabled.
                    MRGSCrashReports.subscribe(thread);
                }
            }
        }
    }

    /**
     * Records when the pause began, so tryToSendData can allow the background sending window.
     * Pending metrics are merged however many there are, and logs are forced out. The buffer is
     * then saved in the background.
     */
    static void onPause() {
        _isPause = true;
        _pauseStartTimestamp = MRGS.timeUnix();

        MRGSMap mergedMetrics = null;
        if((mergedMetrics = mergeMetrics())!= null && mergedMetrics.size() > 0) {
            internalAddToSendingBuffer(mergedMetrics);
        }

        tryToSendLogs(true);
        saveSendingBuffer();
    }


    /**
     * Clears the pause state, so tryToSendData sends on every pass again.
     */
    static void onResume() {
        _isPause = false;
        _pauseStartTimestamp = 0;
    }


    /**
     * Adds an envelope that is ready to send. With sendNow it goes to the front so the next pass
     * sends it first, for example a buffer [A, B] plus urgent C gives [C, A, B].
     */
    static void addToSendingBufferReadyObject(MRGSMap readySendingObject, boolean sendNow) {
        synchronized (_sendingBuffer) {
            if (sendNow) {
                _sendingBuffer.add(0, readySendingObject);
            } else {
                _sendingBuffer.add(readySendingObject);
            }
            MRGSLog.d("addToSendingBufferReadyObject: "+_sendingBuffer.size());
        }
    }


    /**
     * Returns a copy taken under the buffer lock, so the caller can iterate it while the worker
     * changes the buffer.
     */
    static ArrayList<MRGSMap> getItemsFromSendingBuffer() {
        synchronized (_sendingBuffer) {
            return new ArrayList<>(_sendingBuffer);
        }
    }


    static void clearSendingBuffer() {
        synchronized (_sendingBuffer) {
            _sendingBuffer.clear();
        }
    }


    /**
     * Only posts a message; the referrer check itself runs on the handler's thread and sets the
     * flag when checkReferrer returns true.
     */
    private static void checkReferer() {
        if (!_isReferChecked) {
            Message msg = new Message();
            msg.arg1 = HANDLER_TYPE_WILL_SEND_DATA;
            _handler.sendMessage(msg);
        }
    }


    private static void initHandler() {
        _handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                boolean  ret = false;
                // Messages with any other arg1 are not handled here and return false.
                if (msg.arg1 == HANDLER_TYPE_WILL_SEND_DATA) {
                    if(((MRGServiceImpl)MRGService.getInstance()).checkReferrer()) {
                        _isReferChecked = true;
                    }
                    ret = true;
                }
                return ret;
            }
        });
    }


    /**
     * Metric requests are held back until METRICS_SIZE have been stored; the fifth call queues one
     * merged request instead of its own map. Other requests are wrapped right away.
     */
    public static void addToSendingBuffer(MRGSMap params) {
        if (isMetric(params)) {
            // Storing, counting and merging form one step, so no caller merges an emptied list.
            synchronized (MRGSTransferManager.class) {
                saveMetric(params);
                if (!enoughMetricsToSend()) {
                    return;
                }
                params = mergeMetrics();
            }
        }
        internalAddToSendingBuffer(params);
    }

    /**
     * Convenience overload that builds the map from the request object first.
     */
    public static void addToSendingBuffer(MRGSRequest params)
    {
        addToSendingBuffer(params.build());
    }

    /**
     * Wraps a request in an envelope once the OpenUDID is returned, so the work happens inside the
     * callback. The GET map must already exist in params, and POST is created when absent. GET
     * gets session, device, app and time fields. POST gets device IDs, memory, reachability and
     * the request IDs.
     */
    private static void internalAddToSendingBuffer(final MRGSMap params) {
        MRGSDevice.CallbackOpenUDID cb = new MRGSDevice.CallbackOpenUDID(){
            @Override
            public void result(String openUDID) {
                MRGSMap readySendingObject = new MRGSMap();
                readySendingObject.put("status", 1);

                MRGSMap getDict = (MRGSMap)params.get("GET");
                MRGSMap postDict = params.get("POST", new MRGSMap());

                boolean sendNow = false;
                // SENDING_PARAMS.SEND_NOW decides both queue position and whether the worker is
                // woken right away.
                Object obj = params.getFromPath("SENDING_PARAMS", "SEND_NOW");
                if(obj != null){
                    sendNow = (boolean)obj;
                }

                final Optional<String> optionalGdprHash = MRGSIDCache.getGDPRHash();
                if (optionalGdprHash.isPresent()) {
                    getDict.put("gdprHash", optionalGdprHash.get());
                }

                getDict.put("sessionId", ((MRGSApplicationImpl)MRGSApplication.getInstance()).getSessionId());

                postDict.put("openUDID", openUDID);
                postDict.put("udid", MRGSDevice.getInstance().getAndroidId());

                getDict.put("deviceName", MRGSDevice.getInstance().getName());
                postDict.put("localizedModel", MRGSDevice.getInstance().getModel());
                getDict.put("platform", MRGSDevice.getInstance().getPlatform());

                getDict.put("currentTime", MRGS.timeUnix());
                getDict.put("libVersion", "6.0.0-a03:11363");
                getDict.put("protocol", "5.0");
                getDict.put("appId", MRGSApplication.getInstance().getAppId());

                if (DeviceUtils.hasAdvertisingId()) {
                    postDict.put("idfa", DeviceUtils.getAdvertisingId());
                }
                if (DeviceUtils.hasVendorId()) {
                    postDict.put("idfv", DeviceUtils.getVendorId());
                }
                getDict.put("appVersion", MRGSApplication.getInstance().getApplicationVersion());
                getDict.put("appBuild", MRGSApplication.getInstance().getApplicationBuild());
                getDict.put("systemVersion", MRGSDevice.getInstance().getSystemVersion());
                getDict.put("country", MRGSDevice.getInstance().getCountry());
                getDict.put("language",  MRGSDevice.getInstance().getLanguage());
                // A userId already set by the caller is kept; otherwise the current user's ID is
                // added when one exists.
                if (postDict.objectForKey("userId") == null) {
                    MRGSUsers.getInstance().getCurrentUserIdOptional().ifPresent(new Consumer<String>() {
                        @Override
                        public void accept(String value) {
                            postDict.put("userId", value);
                        }
                    });
                }
                String appsFlyerId = ((MRGServiceImpl) MRGService.getInstance()).getAppsFlyerId();
                if (MRGSStringUtils.isNotEmpty(appsFlyerId)) {
                    postDict.put("appsflyerId", appsFlyerId);
                }

                postDict.put("memoryMax", MRGSDevice.getInstance().getHwMemoryMax());
                postDict.put("memoryUse", MRGSDevice.getInstance().getHwMemoryUse());

                if (DeviceUtils.isTestDevice()) {
                    postDict.put("testDevice", 1);
                }

                postDict.put("reachability", MRGSDevice.getInstance().getReachability());
                // Each request gets a fresh unique ID. The previous-request fields stay empty
                // until a failed attempt fills them in the failure callback.
                postDict.put(J_REQUEST_UNIQUE_ID, generateUniqueRequestIdentifier());
                postDict.put(J_PREVIOUS_REQUEST_IDENTIFIER, "");
                postDict.put(J_PREVIOUS_REQUEST_FAIL_REASON, "");

                String utmSource = MRGS.getUserDefaults("MRGSUtmSource", "");
                if (utmSource.length() > 0) {
                    postDict.put("tracking", new MRGSMap("utm_source", utmSource));
                }
                params.put("POST", postDict);

                params.put("GET", getDict);
                readySendingObject.put("params", params);

                addToSendingBufferReadyObject(readySendingObject, sendNow);

                //  check if messages should be sent immediately
                if (sendNow) {
                    // Wakes the worker so the item goes out without waiting for the five-second
                    // interval.
                    sendNow();
                }
            }
        };
        MRGSDevice.getInstance().getOpenUDID(cb);

    }

    /**
     * Joins MRGS.generateUniqueId() with the current millisecond time, so two IDs from the same
     * generator value still differ by time.
     */
    private static String generateUniqueRequestIdentifier() {
        return MRGS.generateUniqueId() + System.currentTimeMillis();
    }

    private static boolean enoughMetricsToSend() {
        return _metrics != null && _metrics.size() >= METRICS_SIZE;
    }


    /**
     * Must be called under the class lock, as addToSendingBuffer does, so adding and merging do
     * not interleave.
     */
    private static void saveMetric(MRGSMap params)
    {
        _metrics.add(params);
    }


    /**
     * Takes the current metric list and starts a new one. All GET maps are combined into a single
     * addMetric request with multimetrics=1, and each GET map loses its action key. For example,
     * five metrics with GET {action:addMetric, id:n} give GET {action:addMetric, multimetrics:1}
     * and POST {metrics:[{id:1}..{id:5}]}. With no metrics the result is an empty map, which
     * callers skip by checking size.
     */
    private static synchronized MRGSMap mergeMetrics() {
        List<MRGSMap> currentMetrics = _metrics;
        _metrics = new ArrayList<>();
        MRGSMap result = new MRGSMap();

        if (currentMetrics.size() > 0) {
            MRGSMap postParams = new MRGSMap();
            MRGSList metrics = new MRGSList();

            for (MRGSMap item : currentMetrics) {
                MRGSMap itemToMerge = null;
                // Null entries or entries without a GET map are dropped from the batch.
                if ((item != null) && (((itemToMerge = (MRGSMap) item.get("GET")) != null))) {
                    itemToMerge.remove("action");
                    metrics.add(itemToMerge);
                }
            }

            postParams.addObject("metrics", metrics);

            MRGSMap getParams = new MRGSMap();
            getParams.put("action", "addMetric");
            getParams.put("multimetrics", 1);
            result.put("GET", getParams);
            result.put("POST", postParams);
        }
        return result;
    }

    /**
     * Called from the worker loop so that fewer than METRICS_SIZE metrics are still sent within
     * about METRICS_MERGE_SECONDS.
     */
    private static void tryToMergeMetrics() {
        int dt = MRGS.timeUnix() - _metricsLastMergeTime;
        if (dt >= METRICS_MERGE_SECONDS) {
            _metricsLastMergeTime = MRGS.timeUnix();
            MRGSMap readySendingObject;
            if ((readySendingObject = mergeMetrics()) != null && readySendingObject.size() > 0) {
                internalAddToSendingBuffer(readySendingObject);
            }
        }
    }

    /**
     * A request counts as a metric only when its GET map has action exactly "addMetric"; a missing
     * GET or action means a normal request.
     */
    private static boolean isMetric(MRGSMap params) {
        MRGSMap getParams = (MRGSMap)params.get("GET");
        if (getParams != null) {
            String action = (String)getParams.get("action");
            if (!MRGSStringUtils.isEmpty(action) && action.equals("addMetric")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the file write off the calling thread and only logs any error, so onPause and sendData
     * do not block or throw.
     */
    private static void saveSendingBuffer() {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    saveSendingBufferSync();
                } catch (Throwable e){
                    Log.e("MRGService", e.getMessage(), e);
                }
            }
        });

    }

    /**
     * Writes running requests first and then the buffer, so on reload in-flight items come ahead
     * of queued ones. Items whose SENDING_PARAMS contain NOT_STORE are skipped. The list is
     * written with Java serialization under the buffer lock and then encoded with MRGS.encode
     * before being written to sendBuf.buf.
     */
    public static void saveSendingBufferSync() throws IOException {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        final ObjectOutputStream  oos = new ObjectOutputStream(bos);
        synchronized (_sendingBuffer) {
            final int tempListCapacity = _sendingBuffer.size() + MRGSTransferManager.runningRequests.size();
            ArrayList<MRGSMap> tempList = new ArrayList<>(tempListCapacity);
            tempList.addAll(MRGSTransferManager.runningRequests);
            tempList.addAll(_sendingBuffer);
            ArrayList<MRGSMap> listToStore = new ArrayList<>(tempListCapacity);
            for (MRGSMap readySendingObject : tempList) {
                MRGSMap params =  (MRGSMap)readySendingObject.get("params");
                boolean isStore = true;
                if (params != null) {
                    MRGSMap sendingParams = (MRGSMap)params.get("SENDING_PARAMS");
                    if (sendingParams != null) {
                        isStore = !sendingParams.containsKey("NOT_STORE");
                    }
                }
                if (isStore) {
                    listToStore.add(readySendingObject);
                }
            }
            oos.writeObject(listToStore);
        }

        byte[] file = MRGS.encode(bos.toByteArray(),MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER).getBytes());
        MRGSFileManager.writeFile(file, MRGSFileManager.getWritableAppPath()+"sendBuf.buf");
    }

    /**
     * Reverses saveSendingBufferSync. Stored envelopes are put in front of anything queued since
     * start. A missing file, failed decoding or failed deserialization leaves the buffer
     * unchanged.
     */
    static void openSendingBuffer() {
        byte[] buffer = MRGSFileManager.readFile(MRGSFileManager.getWritableAppPath()+"sendBuf.buf");
        if (buffer != null) {
            byte[] decodedData = MRGS.decode(buffer, MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER).getBytes());
            if(decodedData != null){
                List<MRGSMap> readySendingObjects = null;
                try {
                    ByteArrayInputStream bis = new ByteArrayInputStream(decodedData);
                    ObjectInputStream ois = new ObjectInputStream(bis);
                    readySendingObjects = (List<MRGSMap>)ois.readObject();
                } catch (Exception e) {
                    Log.e("MRGService", e.getMessage(), e);
                }
                if(readySendingObjects != null){
                    synchronized (_sendingBuffer) {
                        _sendingBuffer.addAll(0, readySendingObjects);
                    }
                }
            }
        }

    }

    /**
     * Signals from a background thread, because taking the lock here could wait while the worker
     * is in a send pass. It does nothing before run has created the lock.
     */
    private static void sendNow() {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                if (lock != null && sendNowCondition != null) {
                    lock.lock();
                    sendNowCondition.signal();
                    lock.unlock();
                }
            }
        });
    }

    /**
     * With force set, onPause asks the log sender to send regardless of whether it is ready.
     */
    private static void tryToSendLogs(boolean force) {
        logSender.sendIfReady(force);
    }

    /**
     * Sends when active, or for up to BACKGROUND_SENDING_TIME_S after a pause. For example, with a
     * pause at t=100 the passes at 105 and 110 send and the one at 115 does not.
     */
    private static void tryToSendData() {
        if ((!_isPause) ||
                (_isPause && (MRGS.timeUnix() - _pauseStartTimestamp) < BACKGROUND_SENDING_TIME_S)) {
            checkReferer();
            sendData();
        }
    }

    /**
     * Moves the whole buffer into runningRequests and posts each item in order. The callbacks
     * remove finished items and re-queue failures into the buffer for a later pass. With no
     * network the items stay in the buffer. While paused, the buffer is saved after each pass.
     */
    private static void sendData() {
        ((MRGSApplicationImpl)MRGSApplication.getInstance()).dateChange();
        boolean sendingBufferEmpty;
        synchronized (_sendingBuffer){
            sendingBufferEmpty = _sendingBuffer.isEmpty();
            if(sendingBufferEmpty){
                long interval = MRGS.timeUnix() - _lastSendTime;
                // For example, with a last send at t=1000 and an empty buffer, a pass at t=1181
                // queues an "online" request, but a pass at t=1180 does not.
                if(_lastSendTime > 0 && interval > ONLINE_PERIOD_S){
                    MRGSMap params = new MRGSMap();
                    MRGSMap getParams = new MRGSMap("action","online");
                    params.put("GET", getParams);
                    addToSendingBuffer(params);
                    sendingBufferEmpty = false;
                }
            }
        }
        if (!sendingBufferEmpty) {
            if ( MRGSDevice.getInstance().getReachability() > 0) {
                SendCallback callback = new SendCallback() {
                    @Override
                    public void failed(MRGSMap sendItem, Exception exception) {
                        MRGSTransferManager.runningRequests.remove(sendItem);
                        _delegate.uploadFailed(sendItem, exception.getMessage(), (MRGSMap)sendItem.get("params"));
                        MRGSLog.d("exception = " + exception.getLocalizedMessage());

                        synchronized (_sendingBuffer) {
                            MRGSMap paramsObj = (MRGSMap) sendItem.get("params");
                            boolean needToSendNow = false;
                            boolean dontResend = false;

                            if (paramsObj != null && (paramsObj = (MRGSMap) paramsObj.get("SENDING_PARAMS")) != null) {
                                Object sendNowFlag = paramsObj.get("SEND_NOW");
                                Object dontResendFlag = paramsObj.get("DONT_RESEND");
                                needToSendNow = (sendNowFlag != null && ((boolean) sendNowFlag));
                                dontResend = (dontResendFlag != null && ((boolean) dontResendFlag));
                            }
                            if (!dontResend) {
                                if ((paramsObj = (MRGSMap) sendItem.get("params")) != null && (paramsObj = (MRGSMap) paramsObj.get("POST")) != null) {
                                    paramsObj.addObject(J_PREVIOUS_REQUEST_IDENTIFIER, paramsObj.get(J_REQUEST_UNIQUE_ID, ""));
                                    paramsObj.addObject(J_PREVIOUS_REQUEST_FAIL_REASON, exception.getMessage());
                                    paramsObj.addObject(J_REQUEST_UNIQUE_ID, generateUniqueRequestIdentifier());
                                }
                                if (needToSendNow) {
                                    _sendingBuffer.add(0, sendItem);
                                } else {
                                    _sendingBuffer.add(sendItem);
                                }
                            }
                        }
                    }

                    @Override
                    public void succeeded(MRGSMap sendItem, String response) {
                        MRGSTransferManager.runningRequests.remove(sendItem);
                        handleLoadData(response, (MRGSMap)sendItem.get("params"));
                    }
                };
                // The buffer is emptied under its lock, so items added during the sends wait for
                // the next pass.
                synchronized (_sendingBuffer) {
                    runningRequests.addAll(_sendingBuffer);
                    _sendingBuffer.clear();
                }
                MRGSMap sendItem;
                // The loop only moves on once a callback has removed the head item from
                // runningRequests.
                while((sendItem = runningRequests.peek()) != null) {
                    requestRestClient(sendItem, callback);
                }

                _lastSendTime = MRGS.timeUnix();

            }
            else {
                MRGSLog.function();
                MRGSLog.d("can`t send, no internet connection");
            }
        }

        if(_isPause){
            saveSendingBuffer();
        }
    }


    /**
     * A 200 response with an empty body counts as a failure, and the delegate gets a null
     * envelope.
     */
    private static void handleLoadData(String stringData, final MRGSMap sendItem) {
        if (stringData == null || stringData.length() == 0) {
            _delegate.uploadFailed(null, "Load Data is null", sendItem);
        }
        else {
            _delegate.uploadFinished(stringData, sendItem);
        }
    }


    /**
     * The hash is MD5 of "GET&POST&appSecret" over the encoded strings. The server can check it
     * against the hash parameter in the URL. The debug lines are skipped for log-sender requests.
     */
    private static String getHash( String action, String getString, String postString) {
        if (!action.equals(MRGSLogSender.MRGSLogRequest.ACTION)) {
            MRGSLog.d("GETString = " + getString);
            MRGSLog.d("--------------------------");
            MRGSLog.d("POSTString = " + postString);
            MRGSLog.d("getHashString = " + String.format("%s&%s&%s", getString, postString, "<secret>"));
        }

        return MRGS.md5(String.format("%s&%s&%s", getString , postString, MRGSApplication.getInstance().getAppSecret()));
    }



    /**
     * Keeps the request data for the OpenUDID callback. Its sendItem field hides the enclosing
     * local of the same name, so callbacks get the original queued item that
     * runningRequests.remove looks for.
     */
    abstract static class SendUIDCallback implements MRGSDevice.CallbackOpenUDID {
        final MRGSMap params;
        final MRGSMap sendItem;
        final SendCallback callback;
        SendUIDCallback(MRGSMap params, MRGSMap sendItem, SendCallback callback) {
            this.params = params;
            this.sendItem = sendItem;
            this.callback = callback;
        }
    }


    /**
     * Works on a clone of the envelope for the request itself. Missing params or a missing GET map
     * fail at once with the original item.
     */
    private static void requestRestClient(MRGSMap item, SendCallback callback) {
        final MRGSMap sendItem = (MRGSMap)item.clone();
        if (Integer.parseInt(sendItem.get("status").toString()) > 1) {
            MRGSLog.d("status > 1");
        }

        // get params
        final MRGSMap params = (MRGSMap)sendItem.get("params");
        if (params == null) {
            sendItem.put("status", 3);
            callback.failed(item, new MRGSTransferException("Send object hasn't params"));
            return;
        }

        MRGSMap get;
        if ((get = (MRGSMap)params.get("GET")) == null) {
            sendItem.put("status", 3);
            callback.failed(item, new MRGSTransferException("Send object hasn't in params GET"));
            return;
        }

        SendUIDCallback onOpenUDIDGot = new SendUIDCallback(params, item, callback) {
            @Override
            public void result(String openUDID) {

                // idfa, idfv and openUDID are removed from GET so they only travel in POST; the
                // POST values are filled in below when missing.
                MRGSMap getPrm = (MRGSMap)params.get("GET");
                if (getPrm.containsKey( "idfa"))
                    getPrm.remove("idfa");
                if (getPrm.containsKey( "idfv"))
                    getPrm.remove("idfv");

                if (getPrm.containsKey( "openUDID"))
                    getPrm.remove("openUDID");

                boolean sSecure = false;
                MRGSMap sParams;
                if ((sParams = (MRGSMap)params.get("SENDING_PARAMS")) != null) {
                    Object secure = sParams.get("SECURE");
                    sSecure = (secure != null) && (boolean)secure;
                }

                String refNumber = MRGS.generateUniqueId();

                MRGSMap postParams;
                if ((postParams = (MRGSMap)params.get("POST")) != null){
                    // openUDID is null when the GET map already had one, and then POST keeps any
                    // value it holds.
                    if (openUDID != null) {
                        postParams.put("openUDID", openUDID);
                    }
                    if (!postParams.containsKey("idfa") && DeviceUtils.hasAdvertisingId()) {
                        postParams.put("idfa", DeviceUtils.getAdvertisingId());
                    }
                    if (!postParams.containsKey("idfv") && DeviceUtils.hasVendorId()) {
                        postParams.put("idfv", DeviceUtils.getVendorId());
                    }
                }

                String getString = MRGS.formatForHTTP(getPrm, null);
                String postString = MRGS.formatForHTTP(postParams, null);
                // Every request must carry an action in GET, because its text is used in the hash,
                // the logs and the action header.
                String action = getPrm.get("action").toString();

                MRGSHost host = ((MRGServiceImpl)MRGService.getInstance()).getHost();
                // SENDING_PARAMS.SECURE selects the SSL API host; otherwise the plain API host is
                // used.
                String requestedUrl = (sSecure) ? host.getSSLAPI() : host.getAPI();
                String internalURL = String.format("%s?%s&hash=%s", requestedUrl, getString, getHash(action, getString, postString));
                MRGSRestClient request = new MRGSRestClient(internalURL);
                request.AddHeader("User-Agent", "MRGSHTTPRequest");
                request.AddHeader("ref", refNumber);
                request.AddHeader("action", action);
                request.AddParam("POST", postString);


                try {
                    request.Execute(MRGSRestClient.RequestMethod.POST);
                }
                catch ( IOException e) {
                    callback.failed(sendItem, new MRGSTransferException("IOException url = " + internalURL + " message = " + e.getMessage()));
                    return;
                }

                String response = request.getResponse();
                int responseCode = request.getResponseCode();
                // Any status other than 200, including other 2xx codes, is reported as a failure
                // and can lead to a resend.
                if (responseCode != 200) {
                    MRGSLog.d("request url = " + internalURL);
                    MRGSLog.d("responseCode = " + responseCode);
                    MRGSLog.d("response = " + response);
                    callback.failed(sendItem, new MRGSTransferException("ResponseCode = " + responseCode + " url = " + internalURL + " response = " + response));
                    return;
                }
                callback.succeeded(sendItem, response);
            }
        };

        // The OpenUDID is fetched again only when GET does not already hold one.
        if( get.valueForKey("openUDID") == null )
            MRGSDevice.getInstance().getOpenUDID(onOpenUDIDGot);
        else
            onOpenUDIDGot.result(null);
    }

    /**
     * Carries the failure description that the failure callback passes to the delegate and stores
     * as the fail reason.
     */
    public static class MRGSTransferException extends Exception {
        public MRGSTransferException(String msg){
            super(msg);
        }
    }

    /**
     * Called once per item with the queued envelope, after which the item is no longer in
     * runningRequests.
     */
    interface SendCallback {
        void failed(MRGSMap sendItem, Exception exception);
        void succeeded(MRGSMap sendItem, String response);
    }

}
