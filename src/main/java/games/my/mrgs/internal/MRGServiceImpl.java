/*
 * Acts as the SDK's central service singleton. A static entry checks its input, loads settings
 * from an XML asset or from passed parameters, and runs a one-time initialization. That
 * initialization stores the application context, sets up identifiers, starts modules, transfer
 * managers, crash reporting, lifecycle watching and remote config. Afterwards, activity start and
 * stop callbacks keep a stack and a count of started activities, and the first start and last stop
 * drive the app-level session, transfer manager resume/pause and module hooks. Server responses
 * come back through uploadFinished and uploadFailed, which update server time and debug flags,
 * notify delegates registered per action name, and post server-data and promo-banner results
 * through a Handler.
 */
package games.my.mrgs.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSBroadcastReceiver;
import games.my.mrgs.MRGSCrashReports;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSIntegrationCheckResult;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSMetrics;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGSServerData;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.config.RemoteConfigImpl;
import games.my.mrgs.internal.identifier.AdvertisingIdClientWrapper;
import games.my.mrgs.internal.identifier.OpenUDID;
import games.my.mrgs.internal.identifier.VendorIdClientWrapper;
import games.my.mrgs.internal.integration.IntegrationCheckResult;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.lifecycle.ActivityLifecycleWatcher;
import games.my.mrgs.internal.lifecycle.LifecycleWatcher;
import games.my.mrgs.internal.settings.MRGSSettings;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Consumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Besides being the MRGService singleton, it is passed to both transfer managers as their result
 * delegate and listens for remote config updates.
 */
public final class MRGServiceImpl extends MRGService
    implements MRGSTransferManager.MRGSTransferManagerDelegate, MRGSRemoteConfig.OnUpdateConfigListener {

    private final MRGSHostImpl mHost = new MRGSHostImpl();
    /**
     * Holds started activities in start order; its top is reported as the current activity and
     * used to drop a repeated start of the same activity.
     */
    private final MRGSActivityStack activityStack = new MRGSActivityStack();
    private Context context;
    private final MRGSModulesManager moduleManager = new MRGSModulesManager();

    /**
     * Guarded by synchronizing on the list itself, not on the instance.
     */
    private final List<OnActivityResultListener> resultListeners = new ArrayList<>();
    /**
     * Maps an action name to the delegates told about uploads with that action; every read and
     * write holds the instance lock.
     */
    private final Map<String, List<MRGSTransferManager.MRGSTransferManagerDelegate>> transferManagerDelegates = new HashMap<>();

    /**
     * Created in initHandler during initialization; uploadFinished posts server-data and
     * promo-banner results to it.
     */
    private Handler handler = null;

    private MRGSServerData.MRGSServerDataDelegate serverDataDelegate = null;
    /**
     * Set on the first initialization attempt and never reset, so any later call, even after an
     * aborted one, only logs a warning.
     */
    private boolean initCalled = false;

    /**
     * Becomes true only after every initialization step has finished; checkIntegration refuses to
     * run until then.
     */
    private boolean isInitialized = false;
    private boolean isDebuggable = false;
    private boolean isTestDevice = false;
    private boolean isCrashReportEnabled = false;
    /**
     * Started minus stopped activities; the 0 to 1 step triggers onAppStart and the 1 to 0 step
     * triggers onAppStop.
     */
    private int activitiesCount = 0;

    /**
     * Copied from the options in updateOptions; trackSource prefers it over the companion app
     * lookup.
     */
    private String _utm_source = null; //пришедший из настроек

    /**
     * Stays null until the first background registration in this process has run; it selects which
     * metric value a failed registration reports.
     */
    private Object cleanStart = null;

    private boolean isAppActive = false;

    // дельта серверного времени
    private int serverTimeDelta = 0;
    /**
     * Separates an unknown server time from a known delta of zero; both fields are reset in
     * onAppStop.
     */
    private boolean serverTimeKnown = false;

    /**
     * Package whose string resources trackSource reads when no utm source is configured.
     */
    private static final String SOURCE_APP_PACKAGE_NAME =
        "com.my.games.vendorapp"; // наименование дополнительного приложения

    /**
     * Values carried in Message.arg1 that the handler callback dispatches on; any other value is
     * left unhandled.
     */
    private static final int HANDLER_TYPE_SERVER_DATA = 1000;
    private static final int HANDLER_TYPE_SERVER_PROMOBANNER = 1001;

    /**
     * Reads the XML config with the given credentials and throws IllegalArgumentException if that
     * fails, then continues with the full overload and an empty module parameter list.
     */
    public static void service(Context context, String appId, String appSecret,
        MRGSServerData.MRGSServerDataDelegate serverDataDelegate) {
        Preconditions.checkNotNull(context, "context cannot be null");
        Preconditions.checkStringNotEmpty(appId, "MRGS appId cannot be null or empty");
        Preconditions.checkStringNotEmpty(appSecret, "MRGS appSecret cannot be null or empty");

        MRGSSettings settings = MRGSSettings.getDefault();
        boolean success = settings.readXmlConfig(context, appId, appSecret, true);

        if (!success) {
            throw new IllegalArgumentException("Couldn't read MRGService.xml config! \n"
                + "Make sure you put your xml config in root assets folder or use "
                + "MRGService.service(Context, MRGServiceParams, MRGSExternalSDKParams, MRGSServerDataDelegate); "
                + "to initialise MRGService through code. \n"
                + "Learn more: https://sdk-docs.example/Doc/ru/install/android/#2-");
        }

        service(
            context, settings.getOptions(), Collections.<MRGSModuleParams>emptyList(),
            serverDataDelegate
        );
    }

    public static void service(Context context, MRGServiceParams serviceParams,
        List<MRGSModuleParams> moduleParamsList,
        MRGSServerData.MRGSServerDataDelegate serverDataDelegate) {
        // The class lock serializes concurrent callers of either overload before the instance lock
        // in serviceInternal is taken.
        synchronized (MRGServiceImpl.class) {
            Preconditions.checkNotNull(context, "context cannot be null");
            Preconditions.checkNotNull(serviceParams, "MRGServiceParams cannot be null");

            // The cast assumes MRGService.getInstance returns this implementation.
            MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();

            service.serviceInternal(context, serviceParams, moduleParamsList, serverDataDelegate);
        }
    }

    /**
     * The order of steps matters: options and flags are set before modules start, the handler
     * exists before the transfer managers can deliver results, and isInitialized is set last.
     */
    private void serviceInternal(final Context context, final MRGServiceParams serviceParams,
        final List<MRGSModuleParams> moduleParamsList,
        final MRGSServerData.MRGSServerDataDelegate serverDataDelegate) {
        synchronized (this) {
            // A repeated call is only logged and reported to the integration check, so its
            // parameters and delegate are ignored.
            if (initCalled) {
                MRGSLog.warning("MRGService initialization method was called more than once!");
                MRGSIntegrationCheck.getInstance().initializationMethodCalledMoreThanOnce();
                return;
            }
            initCalled = true;

            final long start = System.currentTimeMillis();

            MRGSLog.function();

            MRGSIntegrationCheck.getInstance().mrgsStartedInitialization();

            MRGSLog.d(String.format("MRGS Initialization (%s:%s)", "6.0.0-a03", 11363));
            // Only the application context is kept; subscribeOnLifecycle later casts it to
            // Application.
            final Context appContext = context.getApplicationContext();
            this.context = appContext;
            this.serverDataDelegate = serverDataDelegate;

            final MRGSApplicationImpl application = (MRGSApplicationImpl) MRGSApplication.getInstance();

            application.setAppId(serviceParams.getAppId());
            application.setAppSecret(serviceParams.getAppSecret());

            MRGSSettings mrgsSettings = MRGSSettings.getDefault();
            mrgsSettings.setOptions(serviceParams.copy());
            mrgsSettings.setExtSdkOptions(moduleParamsList);
            // Settings are saved before anything else reads them back through getOptions.
            mrgsSettings.saveSettings(this.context);

            // Runs before modules start, so the debuggable flag already controls
            // MRGSReflection.THROW_EXCEPTIONS while they initialize.
            updateOptions(serviceParams);

            AdvertisingIdClientWrapper.init(serviceParams.getPlatform());
            VendorIdClientWrapper.init(serviceParams.getPlatform());
            OpenUDID.getInstance().setPlatform(serviceParams.getPlatform());

            Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> sdkOptions = mrgsSettings.getExtSdkOptions();
            Map<String, JSONObject> xmlParamsMap = mrgsSettings.getXmlParams();

            // Modules get the saved options, their parameters keyed by parameter class, and the
            // raw XML parameter objects.
            moduleManager.initModules(this, mrgsSettings.getOptions(), sdkOptions, xmlParamsMap);

            initHandler();

            MRGSCrashReports.subscribe(Thread.currentThread());

            MRGSLog.d("initialization MRGService!");

            // On a version mismatch a RuntimeException aborts the rest of initialization;
            // isInitialized stays false while initCalled stays true.
            checkMRGServiceDependencies();

            MRGSTransferManager.run(this);
            TransferManager.run(this);

            // Gets the context exactly as passed by the caller, not the application context stored
            // above.
            trackSource(context);

            // Server data loading is switched on only when a delegate was given, matching the null
            // checks in uploadFinished.
            if (serverDataDelegate != null) {
                MRGSServerData.getInstance().enable();
            }

            this.subscribeOnLifecycle();

            //noinspection CastToConcreteClass
            RemoteConfigImpl remoteConfig = (RemoteConfigImpl) MRGSRemoteConfig.getInstance();
            // Mob tracking counts as enabled exactly when the module manager provides a bridge.
            boolean isMobTrackingEnabled = getMobTrackingBridge() != null;
            remoteConfig.setMobTrackingEnabled(isMobTrackingEnabled);

            remoteConfig.addOnUpdateConfigListener(this);
            // Responses whose action is config are routed to remote config by uploadFinished; it
            // is registered before updateConfig so the first response has a receiver.
            registerTransferManagerDelegate("config", remoteConfig);
            remoteConfig.updateConfig();

            isInitialized = true;
            MRGSIntegrationCheck.getInstance().mrgsInitialized();

            MRGSLog.d("[TIMING] MRGS.service() took " + (System.currentTimeMillis() - start) + " ms");
        }
    }

    /**
     * A null context is logged and ignored; an Application is stored as is, any other context is
     * replaced by its application context.
     */
    public static void setAppContext(Context context) {
        if (context == null) {
            MRGSLog.error("setAppContext value is null!!!");
            return;
        }

        MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();
        // устанавливаем context Application если он доступен
        service.context =
            context instanceof Application ? context : context.getApplicationContext();
    }

    private void checkMRGServiceDependencies() {
        if (!MRGSDependenciesChecker.hasSameVersion("6.0.0-a03")) {
            throw new RuntimeException(
                "MRGService and MRGServiceDependencies have different version!!!");
        }
    }

    private void initHandler() {
        // A Handler built without a Looper binds to the calling thread's Looper, so the delegate
        // callbacks run on the thread that initialized the service, and that thread must have a
        // Looper. The callback returns true only when arg1 matches and obj is an MRGSMap.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.arg1 == HANDLER_TYPE_SERVER_DATA) {
                    if (msg.obj != null && msg.obj instanceof MRGSMap) {
                        MRGSMap ret = (MRGSMap) msg.obj;
                        serverDataDelegate.loadServerDataDidFinished(ret);
                        return true;
                    }
                } else if (msg.arg1 == HANDLER_TYPE_SERVER_PROMOBANNER) {
                    if (msg.obj != null && msg.obj instanceof MRGSMap) {
                        MRGSMap ret = (MRGSMap) msg.obj;
                        serverDataDelegate.loadPromoBannersDidFinished(ret);
                        return true;
                    }
                }
                return false;
            }
        });
    }

    private void subscribeOnLifecycle() {
        ((ActivityLifecycleWatcher) LifecycleWatcher.getInstance()).registerActivityLifecycle((Application) this.context);
        // Only start and stop are forwarded; these two callbacks drive the whole activity count.
        LifecycleWatcher.getInstance().setOnLifecycleListener(new LifecycleWatcher.OnLifecycleListener() {
            @Override
            public void onActivityStarted(Activity activity) {
                onStartInternal(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                onStopInternal(activity);
            }
        });
    }

    /**
     * A start for the activity already on top returns early, so it neither pushes nor counts
     * twice. Example: A starts and the count becomes 1; another start for A is dropped and the
     * count stays 1.
     */
    private void onStartInternal(final Activity activity) {
        MRGSIntegrationCheck.getInstance().onStartCalled();
        MRGSLog.d("MRGService.onStart() called for: " + activity.getClass().getName());

        Activity prevActivity = activityStack.peek();

        if (prevActivity != null && prevActivity.equals(activity)) {
            MRGSLog.vp("MRGService.onStart() trying to call onStart for previous Activity");
            return;
        }
        long start = System.currentTimeMillis();

        activityStack.push(activity);
        // Tested before the increment, so for the first activity onAppStart and then the module
        // onStart both run while the count is still 0.
        if (activitiesCount == 0) {
            onAppStart(activity);
        }
        moduleManager.onStart(activity);

        activitiesCount++;
        MRGSLog.d("MRGService.onStart() activitiesCount: " + activitiesCount);

        MRGSLog.d("[TIMING] MRGS.onStart() took " + (System.currentTimeMillis() - start) + " ms");
    }

    /**
     * There is no duplicate guard here, so every stop decrements. Example: with A and B started
     * the count is 2; B stops and it becomes 1; A stops and it becomes 0, so onAppStop runs after
     * the module onStop.
     */
    private void onStopInternal(final Activity activity) {
        MRGSIntegrationCheck.getInstance().onStopCalled();
        MRGSLog.d("MRGService.onStop() called for: " + activity.getClass().getName());

        activityStack.pop(activity);
        moduleManager.onStop(activity);
        activitiesCount--;
        MRGSLog.d("MRGService.onStop() activitiesCount: " + activitiesCount);

        if (activitiesCount == 0) {
            onAppStop(activity);
        }
    }

    /**
     * Resumes both transfer managers and starts the session on the calling thread, then registers
     * the application on a background thread.
     */
    private void onAppStart(Activity activity) {
        MRGSLog.d("App is starting");
        isAppActive = true;
        MRGSTransferManager.onResume();
        TransferManager.onResume();

        final MRGSApplicationImpl application = (MRGSApplicationImpl) MRGSApplication.getInstance();
        application.startSession();
        moduleManager.onAppStart(activity);

        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                // Reports 1 when registration succeeds; on failure it reports 3 before the first
                // background run in this process has finished and 2 afterwards.
                if (!application.registerApplication()) {
                    MRGSMetrics.addMetric(-1, 1, 0,
                        cleanStart == null ? 3 : 2);
                } else {
                    MRGSMetrics.addMetric(-1, 1, 0,
                        1);
                }
                // Set after the first run whatever its outcome, so only the first failure can
                // report 3.
                cleanStart = new Object();
            }
        });
    }

    /**
     * Hardware memory use is updated before the session ends.
     */
    private void onAppStop(Activity activity) {
        MRGSLog.d("App is closing");
        ((DeviceImpl) MRGSDevice.getInstance()).updateHwMemoryUse();
        ((MRGSApplicationImpl) MRGSApplication.getInstance()).endSession();
        MRGSTransferManager.onPause();
        TransferManager.onPause();
        // Clearing both fields makes getServerTime return 0 until a later response carries
        // currentTime.
        serverTimeDelta = 0;
        serverTimeKnown = false;

        moduleManager.onAppStop(activity);

        isAppActive = false;
    }

    private void updateOptions(MRGServiceParams options) {
        MRGSLog.function();
        isDebuggable = options.isDebuggable();
        isCrashReportEnabled = options.isCrashReportEnabled();
        isTestDevice = options.isTestDevice();
        _utm_source = options.getUtmSource();

        // Reflection helpers throw only in debuggable builds.
        MRGSReflection.THROW_EXCEPTIONS = isDebuggable;
    }

    /**
     * Keys are stored under their index as a string, so ["a","b"] becomes {"0":"a","1":"b"}; an
     * empty array sends an empty cookie map. The request is queued to be sent at once and marked
     * secure.
     */
    public void mmCookieSendInternal(String[] keys) {
        MRGSMap cookie = new MRGSMap();

        for (int i = 0; i < keys.length; i++) {
            cookie.addObject("" + i, keys[i]);
        }

        MRGSMap params = new MRGSMap();

        params.put("GET", new MRGSMap("action", "mmCookieSend"));
        params.put("POST", new MRGSMap("cookie", cookie));
        // говорим менеджеру отправки, что нужно отправить сразу
        MRGSMap sendingParams = new MRGSMap();
        sendingParams.put("SEND_NOW", true);
        sendingParams.put("SECURE", true);

        params.put("SENDING_PARAMS", sendingParams);
        MRGSTransferManager.addToSendingBuffer(params);
    }

    /**
     * Returns false without a context, with no referral parameters, or when the _mrgs_removed
     * marker is present; otherwise it queues a Tracking request and returns true. The parameters
     * are removed only once the server answers OK in uploadFinished.
     */
    public boolean checkReferrer() {
        if (context == null) {
            return false;
        }
        Map<String, String> referralParams = MRGSBroadcastReceiver.retrieveReferralParams();

        MRGSMap map = new MRGSMap();
        map.putAll(referralParams);

        if (map.size() <= 0 || map.containsKey("_mrgs_removed")) {
            return false;
        }

        MRGSMap params = new MRGSMap();
        params.put("GET", new MRGSMap("action", "Tracking"));
        params.put("POST", new MRGSMap("tracking", map));

        MRGSMap sendingParams = new MRGSMap();
        sendingParams.put("SEND_NOW", true);
        params.put("SENDING_PARAMS", sendingParams);

        MRGSTransferManager.addToSendingBuffer(params);
        return true;
    }

    /**
     * Runs until MRGSIsSourceSent is stored, which happens in uploadFinished only after an OK
     * answer to a request carrying the VENDOR flag.
     */
    private void trackSource(Context context) {
        final boolean isSourceSent = MRGS
            .getUserDefaults("MRGSIsSourceSent", false);

        if (isSourceSent) {
            return;
        }

        String source = null;

        // The configured utm source wins; otherwise the source is the companion app's string
        // resource named after this app's package.
        if (MRGSStringUtils.isNotEmpty(_utm_source)) {
            // строковый параметр из настроек
            source = _utm_source;
        } else {
            // if the utm source parameter is empty then we search SOURCE_APP_PACKAGE_NAME app
            try {
                Context sourceContext =
                    context.createPackageContext(SOURCE_APP_PACKAGE_NAME, Context.CONTEXT_RESTRICTED);
                String packageName = context.getPackageName();
                int sourceResourceID = sourceContext.getResources()
                    .getIdentifier(packageName, "string", sourceContext.getPackageName());
                // getIdentifier returns 0 when no such resource exists, which leaves source null.
                if (sourceResourceID > 0) {
                    source = sourceContext.getResources().getString(sourceResourceID);
                }
            } catch (PackageManager.NameNotFoundException e) {
                MRGSLog.d(String.format("Could not find source app %s", SOURCE_APP_PACKAGE_NAME));
            }
        }

        if (source != null && source.length() > 0) {
            MRGSMap params = new MRGSMap();
            params
                .put("GET", new MRGSMap("action", "Tracking"));

            MRGSMap tracking = new MRGSMap();
            tracking.put("utm_source", source);

            params.put("POST", new MRGSMap("tracking", tracking));

            MRGSMap sendingParams = new MRGSMap();
            sendingParams.put("SEND_NOW", true);
            // marks the request as a vendor source tracking
            sendingParams.addObject("VENDOR", true);
            params.put("SENDING_PARAMS", sendingParams);

            MRGSTransferManager.addToSendingBuffer(params);

            // The source is stored and the broadcast receiver notified once the request is queued,
            // before the server confirms it.
            MRGS.setUserDefaults("MRGSUtmSource", source);
            MRGSBroadcastReceiver.onVendorReceive(context, source);
        }
    }

    /* Public section */
    /**
     * @return MRGSHost instance.
     */
    public MRGSHost getHost() {
        return mHost;
    }

    /**
     * @return {@code Context} for current application
     */
    public Context getContext() {
        return context;
    }

    @Override
    public Activity getCurrentActivity() {
        // The most recently started activity that has not stopped yet.
        return activityStack.peek();
    }

    /**
     * @param listener to be subscribed to receive activity results
     */
    public void registerResultListener(OnActivityResultListener listener) {
        synchronized (resultListeners) {
            // Null and duplicate listeners are ignored.
            if (listener != null && !resultListeners.contains(listener)) {
                resultListeners.add(listener);
            }
        }
    }

    /**
     * @param listener to be unsubscribed from receiving activity results
     */
    public void unregisterResultListener(OnActivityResultListener listener) {
        synchronized (resultListeners) {
            resultListeners.remove(listener);
        }
    }

    public void onActivityResultInternal(Activity activity, final int requestCode,
        final int resultCode, final Intent data) {
        MRGSLog.d(
            String.format(
                "MRGService.onActivityResult(%s, %d, %d, %s)",
                activity.getComponentName().flattenToShortString(), requestCode, resultCode, data
            )
        );

        synchronized (resultListeners) {
            // The loop walks a copy, so a listener may unregister itself from inside its callback;
            // the lock is reentrant for that thread.
            for (OnActivityResultListener listener : new ArrayList<>(resultListeners)) {
                listener.onActivityResult(activity, requestCode, resultCode, data);
            }
        }
    }

    /**
     * Stores delegate in the internal collection. Used to pass upload results of the given action
     * to subscribed objects
     *
     * @param object object to be registered in the internal collection
     * @param type a {@link String} type
     */
    public void registerTransferManagerDelegate(String type,
        MRGSTransferManager.MRGSTransferManagerDelegate object) {
        synchronized (this) {
            List<MRGSTransferManager.MRGSTransferManagerDelegate> list =
                transferManagerDelegates.get(type);
            // A list is created on first use for each type; an object already present is not added
            // again.
            if (list == null) {
                list = new LinkedList<>();
            }

            if (!list.contains(object)) {
                list.add(object);
            }

            transferManagerDelegates.put(type, list);
        }
    }

    /**
     * Removes the object from the internal collection.
     *
     * @param object object to be unregistered from the internal collection
     * @param type a {@link String} type the object was registered with
     */
    public void unregisterTransferManagerDelegate(String type,
        MRGSTransferManager.MRGSTransferManagerDelegate object) {
        synchronized (this) {
            List<MRGSTransferManager.MRGSTransferManagerDelegate> list =
                transferManagerDelegates.get(type);
            if (list != null) {
                // An emptied list stays in the map, and delegatesFor then returns an empty copy.
                list.remove(object);
            }
        }
    }

    public String getAppsFlyerId() {
        return moduleManager.getAppsFlyerId(context);
    }

    MobTrackingBridge getMobTrackingBridge() {
        return moduleManager.getMobTrackingBridge();
    }

    @Override
    public void checkIntegration() {
        checkIntegration(null);
    }

    @Override
    public void checkIntegration(final Consumer<MRGSIntegrationCheckResult> callback) {
        // Before initialization a non-null callback receives a FAILED result; with a null callback
        // the error is only logged.
        if (!isInitialized) {
            MRGSLog.error("MRGService#checkIntegration failed: MRGService wasn't initialised");
            if (callback != null) {
                callback.accept(
                    IntegrationCheckResult.newInstance(
                        MRGSIntegrationCheckResult.Status.FAILED,
                        "MRGService wasn't initialised"
                    )
                );
            }
            return;
        }

        final MRGServiceParams serviceParams = MRGSSettings.getDefault().getOptions();

        MRGSIntegrationCheck.getInstance().checkIntegration(serviceParams, moduleManager, callback);
    }

    @Override
    public boolean isAppActive() {
        return isAppActive;
    }

    /**
     * Example: currentTime 1010 received at local time 1000 gives a delta of 10, so at local time
     * 1200 this returns 1210.
     */
    @Override
    public int getServerTime() {
        // 0 means no server time is known yet; a delta of 0 is a known one.
        return serverTimeKnown ? serverTimeDelta + MRGS.timeUnix() : 0;
    }

    @Override
    public boolean isDebuggable() {
        return isDebuggable;
    }

    @Override
    public boolean isTestDevice() {
        return isTestDevice;
    }

    @Override
    public boolean isInitialized() {
        return isInitialized;
    }

    @Override
    public boolean isCrashReportEnabled() {
        return isCrashReportEnabled;
    }

    /**
     * Callback for MRGSTransferManager, calls when request failed
     *
     * @param params parameters of the failed request
     * @param reason failure description
     * @param errorParams additional error parameters
     */
    @Override
    public void uploadFailed(MRGSMap params, String reason, MRGSMap errorParams) {
        MRGSLog.error("uploadFailed error = " + reason);

        String action;
        // The action is read from params.params.GET.action of the request; if any level is
        // missing, no delegate is told about the failure.
        if (params != null) {
            MRGSMap requestParams = (MRGSMap) params.valueForKey("params");
            if (requestParams != null) {
                MRGSMap getParams = (MRGSMap) requestParams.valueForKey("GET");
                if (getParams != null) {
                    action = (String) getParams.valueForKey("action");
                    MRGSLog.error("action = " + action + " uploadFailed error = " + reason);

                    callUploadFailedOnDelegates(params, reason, errorParams, action);
                }
            }
        }
    }

    /**
     * A copy of the delegates registered under exactly this action, taken under the lock that
     * guards their writes, or null. The copy is iterated, so delegates may unregister while being
     * notified.
     */
    private synchronized List<MRGSTransferManager.MRGSTransferManagerDelegate> delegatesFor(String action) {
        List<MRGSTransferManager.MRGSTransferManagerDelegate> list = transferManagerDelegates.get(action);
        return list != null ? new ArrayList<MRGSTransferManager.MRGSTransferManagerDelegate>(list) : null;
    }

    /**
     * Only delegates registered under exactly this action name are notified; with none registered
     * nothing happens.
     */
    private void callUploadFailedOnDelegates(MRGSMap params, String reason, MRGSMap errorParams, String action) {
        List<MRGSTransferManager.MRGSTransferManagerDelegate> toInform = delegatesFor(action);

        if(toInform != null) {
            for (MRGSTransferManager.MRGSTransferManagerDelegate tmd: toInform) {
                tmd.uploadFailed(params, reason, errorParams);
            }
        }
    }

    private void callUploadFinishedOnDelegates(String loaddata, MRGSMap params, String action) {
        List<MRGSTransferManager.MRGSTransferManagerDelegate> toInform = delegatesFor(action);

        if(toInform != null) {
            for (MRGSTransferManager.MRGSTransferManagerDelegate tmd: toInform) {
                tmd.uploadFinished(loaddata, params);
            }
        }
    }

    /* MRGSTransferManagerDelegate implementation */
    @Override
    public void uploadFinished(String loaddata, MRGSMap params) {
        // Unlike uploadFailed, the action here comes from the response body, not from the request
        // parameters.
        MRGSLog.function();
        MRGSLog.d("loadData = " + loaddata);
        MRGSMap map = MRGSJson.mapWithString(loaddata);

        // A response without an action is dropped entirely, including any currentTime it carries.
        if (map == null || map.valueForKey("action") == null) {
            return;
        }

        if (map.containsKey("isTest")) {
            String isTest = (String) map.get("isTest");
            // isTest equal to "1" can switch debuggable on but never off, while sending logs to
            // the server follows the value both ways.
            isDebuggable = isDebuggable || isTest.equals("1");
            MRGSLogImpl.getInstance().setSendToServerEnabled(isTest.equals("1"));
        }

        final String action = map.valueForKey("action").toString();

        // Delegates are notified before server time, referral state and server data are handled.
        callUploadFinishedOnDelegates(loaddata, params, action);

        if(map.containsKey("currentTime")) {
            // Delta is server time minus local time: currentTime 1010 at local 1000 stores 10.
            serverTimeDelta = Integer.parseInt(map.valueForKey("currentTime").toString()) - MRGS.timeUnix();
            serverTimeKnown = true;
        }

        // Referral parameters are cleared only on a Tracking response whose response field equals
        // OK.
        if (action.equals("Tracking") && map.containsKey("response") && map.get("response").equals("OK")) {
            // удаляем ключи брода-резиверов только в случае успешного ответа сервера
            MRGSBroadcastReceiver.removeReferralParams();
            MRGS.setUserDefaults("MRGSIsRefferChecked", true);
            Object obj = params.getFromPath("SENDING_PARAMS", "VENDOR");

            if (obj != null ? (Boolean)obj : false) { // the vendor source tracking request was delivered
                MRGS.setUserDefaults("MRGSIsSourceSent", true);
            }
        }

        Object object = map.valueForKey("errorText");
        final String errorText = object != null ? object.toString() : null;

        // A response with errorText only logs it; server data and promo banners are not delivered.
        if (errorText != null) {
            MRGSLog.d("action = " + action);
            MRGSLog.d("errorText = " + errorText);
        } else {
            if (action.equals("ServerData")) {
                // ServerData delivers response.client through the handler, so the delegate runs on
                // the handler's thread; a missing response or client map delivers nothing.
                if (map == null || (map = (MRGSMap) map.valueForKey("response")) == null) return;
                map = (MRGSMap) map.valueForKey("client");
                if (serverDataDelegate != null) {
                    Message msg = new Message();
                    msg.arg1 = HANDLER_TYPE_SERVER_DATA;
                    if (map == null) return;
                    msg.obj = map;
                    handler.sendMessage(msg);
                } else {
                    MRGSLog.error("_loadDelegate is null");
                }
            } else if (action.equals("PromoBanners")) {
                if (serverDataDelegate != null) {
                    // PromoBanners reads response.client the same way; a missing response or
                    // client map delivers nothing.
                    map = (MRGSMap) map.valueForKey("response");
                    if (map == null) return;
                    map = (MRGSMap) map.valueForKey("client");
                    if (map == null) return;
                    Message msg = new Message();
                    msg.arg1 = HANDLER_TYPE_SERVER_PROMOBANNER;
                    msg.obj = map;
                    handler.sendMessage(msg);
                } else {
                    MRGSLog.error("_loadDelegate is null");
                }
            }
        }
    }

    public void setCustomerUserId(String customerUserId) {
        // Passed on unchanged to every module through the module manager.
        moduleManager.onSetCustomerUserId(customerUserId);
    }

    @Override
    public void onConfigUpdated(MRGSConfig config) {
        // Registered as a config listener during initialization; each update is passed on to the
        // modules.
        moduleManager.onConfigUpdated(config);
    }
}
