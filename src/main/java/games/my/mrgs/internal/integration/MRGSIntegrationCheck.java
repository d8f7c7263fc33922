/*
 * Collects flags that other SDK code sets while it starts, networks and authorizes users, and
 * turns them into a text report with a PASSED or FAILED status. A single lazily created instance
 * holds the flags, a list of start-up problems, one DiagnosticInfo per registered class, and the
 * parsed server answer to an integration request. checkIntegration either builds the report at
 * once from the current state or registers a transfer-manager delegate, queues a
 * CheckIntegrationRequest and builds the report when the upload finishes or fails. Each report
 * joins getRecommendations, getIntegrationCheck, the service params and the module settings.
 */
package games.my.mrgs.internal.integration;

import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSIntegrationCheckResult;
import games.my.mrgs.MRGSIntegrationCheckResult.Status;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSModulesManager;
import games.my.mrgs.internal.MRGSReflection;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Consumer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Этот класс необходим для интеграции в приложение
 * <p>
 * Он предоставляет пользователю информацию о корректности настройки SDK
 */
public final class MRGSIntegrationCheck {

    /**
     * One DiagnosticInfo per class, filled only by getDiagnosticInfo. The report loops read it
     * while other threads may insert, so it is a concurrent map. Its iteration order is not
     * defined, so module sections may appear in any order.
     */
    @NonNull
    private final Map<Class<?>, DiagnosticInfo> diagnostics = new ConcurrentHashMap<>();

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built object.
     */
    private static volatile MRGSIntegrationCheck instance;

    /**
     * If this is false, getRecommendations returns FAILED at once with a single message and checks
     * nothing else.
     */
    private boolean mrgsStartedInitialization;

    /**
     * Checked only after mrgsStartedInitialization is true; if false, the report is FAILED with a
     * hint to look for exceptions.
     */
    private boolean mrgsInitialized;

    /**
     * If false, the recommendations ask to retry later and skip the network success checks.
     */
    private boolean atLeastOneNetworkRequestCompleted;

    /**
     * Shown only in the integration dump; no recommendation depends on it, and the same holds for
     * onStopCalled.
     */
    private boolean onStartCalled;

    private boolean onStopCalled;

    /**
     * An empty string means no failure has been recorded. setNetworkRequestFailReason replaces the
     * previous reason, and a later completed integration request clears it.
     */
    private String networkRequestFailReason = "";

    /**
     * Set both by networkRequestCompletedSuccessfully() and by a finished integration upload. It
     * is reported as true only while no fail reason is stored.
     */
    private boolean networkRequestCompletedSuccessfully;

    /**
     * Set only in uploadFinished. While it is false, each checkIntegration call sends a new
     * request. Once it is true, reports reuse the cached state and the server-side checks become
     * eligible.
     */
    private boolean integrationCheckNetworkRequestCompleted;

    private boolean userAuthorizationSuccessful;

    private boolean initializationMethodCalledMoreThanOnce;

    /**
     * Starts true and is only ever cleared by setSomeSdkWasNotInitialized; nothing sets it back.
     */
    private boolean allExternalSdkInitialized = true;

    /**
     * Guarded by this instance's monitor in both addProblems and getRecommendations.
     */
    @NonNull
    private final List<String> initialisationProblems = new ArrayList<>();

    /**
     * Stays null until an upload returns a body whose "response" entry is a map. While it is null,
     * the server-check section is left out of the dump.
     */
    @Nullable
    private CheckIntegrationResult integrationResult;

    /**
     * Returns the cached diagnostic for clazz, or creates one by reflection from the class name
     * and caches it. The null test is repeated under the class lock, so concurrent callers share
     * one instance per class. The cast to DiagnosticInfo fails at runtime if clazz does not
     * implement it. The result is cast to T unchecked.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getDiagnosticInfo(@NonNull Class<T> clazz) {
        MRGSIntegrationCheck self = getInstance();
        DiagnosticInfo diagnosticInfo = self.diagnostics.get(clazz);
        if (diagnosticInfo == null) {
            synchronized (MRGSIntegrationCheck.class) {
                diagnosticInfo = self.diagnostics.get(clazz);
                if (diagnosticInfo == null) {
                    // The reflection helper returns a wrapper; getOriginalInstance unwraps the
                    // created object before it is stored.
                    diagnosticInfo = (DiagnosticInfo) MRGSReflection.createDeclaredInstance(clazz.getName()).getOriginalInstance();
                    self.diagnostics.put(clazz, diagnosticInfo);
                }
            }
        }

        return (T) diagnosticInfo;
    }

    /**
     * Double-checked locking on the class monitor, the same lock getDiagnosticInfo uses for its
     * inserts.
     */
    public static MRGSIntegrationCheck getInstance() {
        if (instance == null) {
            synchronized (MRGSIntegrationCheck.class) {
                if (instance == null) {
                    instance = new MRGSIntegrationCheck();
                }
            }
        }

        return instance;
    }

    /**
     * Builds the "results" part of the report as labelled sections, one flag per tab-indented
     * line, followed by each module's own integration text.
     */
    private String getIntegrationCheck() {
        StringBuilder builder = new StringBuilder();
        builder.append("\nMRGService:");
        builder.append("\n\tversionName: 6.0.0-a03");
        builder.append("\n\tversionCode: 11363");

        builder.append("\nBaseSettings:");
        builder.append("\n\tappID: ").append(MRGSApplication.getInstance().getAppId());
        // The app secret goes through MRGSStringUtils.cutCredentials rather than being appended as
        // read.
        builder.append("\n\tappSecret: ").append(MRGSStringUtils.cutCredentials(MRGSApplication.getInstance().getAppSecret()));
        builder.append("\n\tisTestDevice: ").append(DeviceUtils.isTestDevice());

        String advertisingId = MRGSDevice.getInstance().getAdvertisingId();
        // The deviceID line appears only when an advertising id is present.
        if (!MRGSStringUtils.isEmpty(advertisingId)) {
            builder.append("\n\tdeviceID: ").append(MRGSDevice.getInstance().getAdvertisingId());
        }

        builder.append("\nInitialisationProcess:");
        builder.append("\n\tmrgsStartedInitialization: ").append(mrgsStartedInitialization);
        builder.append("\n\tmrgsInitialized: ").append(mrgsInitialized);
        // Inverted so that the line reads true in the normal case where init ran once.
        builder.append("\n\tinitializationMethodCalledOnlyOnce: ").append(!initializationMethodCalledMoreThanOnce);
        builder.append("\n\tonStartCalled: ").append(onStartCalled);
        builder.append("\n\tonStopCalled: ").append(onStopCalled);
        builder.append("\n\tadvertisingIdentifierCollected: ").append(DeviceUtils.hasAdvertisingId());
        builder.append("\n\tallExternalSDKStarted: ").append(allExternalSdkInitialized);
        builder.append("\nNetwork:");
        // A stored fail reason overrides the success flag. For example, success true with reason
        // "timeout" prints networkRequestCompletedSuccessfully: false.
        boolean failReasonExists = networkRequestFailReason != null && networkRequestFailReason.length() > 0;
        builder.append("\n\tnetworkRequestCompletedSuccessfully: ").append(!failReasonExists && networkRequestCompletedSuccessfully);
        builder.append("\n\tatLeastOneNetworkRequestCompleted: ").append(atLeastOneNetworkRequestCompleted);
        builder.append("\n\tintegrationCheckNetworkRequestCompleted: ").append(integrationCheckNetworkRequestCompleted);
        builder.append("\nUsers:");
        builder.append("\n\tuserAuthorizationSuccessful: ").append(userAuthorizationSuccessful);

        // Present only after the server answered with a parsable response map.
        if (integrationResult != null) {
            builder.append("\nMRGSServerChecks:");
            builder.append("\n\tMRGSAppIdPlatformIsValid: ").append(integrationResult != null && !integrationResult.isInvalidPlatform());
            builder.append("\n\tPaymentsSecretAreUpToDate: ").append(integrationResult != null && !integrationResult.isEmptyPaymentsSecret());
            builder.append("\n\tPaymentsSettingOnWebIsCorrect: ").append(integrationResult != null && integrationResult.getInvalidPaymentsSettings().length() == 0);
        }

        // Each module whose integration text is non-empty adds it on its own line; empty results
        // add nothing.
        for (DiagnosticInfo diagnostic : diagnostics.values()) {
            String integrationInfo = diagnostic.getIntegrationResult();
            if (MRGSStringUtils.isNotEmpty(integrationInfo)) {
                builder.append("\n")
                        .append(integrationInfo);
            }
        }

        return builder.toString();
    }

    /**
     * Строка с информацией об интеграции внешних sdk
     *
     * @see MRGSModulesManager
     */
    private String getModulesParams() {
        Collection<DiagnosticInfo> modulesInfo = diagnostics.values();
        String result = "<empty>";

        if (!modulesInfo.isEmpty()) {
            StringBuilder builder = new StringBuilder();

            for (DiagnosticInfo info : modulesInfo) {
                if (info.hasSettings()) {
                    if (builder.length() > 0) {
                        builder.append(",")
                                .append("\n\t");
                    }

                    builder.append(info.getSettingsInfo());
                }
            }

            result = builder.toString();
        }

        return result;
    }

    /**
     * Collects human-readable advice in a fixed order. The status is PASSED only when no text at
     * all was appended, so a test-device warning or any module recommendation alone makes the
     * report FAILED.
     */
    private Pair<MRGSIntegrationCheckResult.Status, String> getRecommendations() {
        StringBuilder result = new StringBuilder();

        if (!mrgsStartedInitialization) {
            result.append("MRGS was not initialized at all. You should call method MRGService.service() to start MRGS.\n");
            return new Pair<>(Status.FAILED, result.toString());
        } else if (!mrgsInitialized) {
            result.append("MRGS initialization was not finished. Please, look for some exceptions in log.\n");
            return new Pair<>(Status.FAILED, result.toString());
        }

        if (DeviceUtils.isTestDevice()) {
            result.append("Turn off testDevice setting in MRGService.xml or in mrgs initialization params.\n");
        }

        if (initializationMethodCalledMoreThanOnce) {
            result.append("Initialization method called more than once - you should call init method only once\n");
        }

        // Three-way choice. With no completed request, only a retry hint is given. With traffic
        // but no integration response, the user is asked to retry because a request was just
        // queued. Otherwise the connection outcome is judged.
        if (!atLeastOneNetworkRequestCompleted) {
            result.append("No network requests was completed to MRGS server, please, call this method later, to see, if networking is correct.\n");
        } else if (!integrationCheckNetworkRequestCompleted) {
            result.append("No response-based network requests was completed to MRGS server. " +
                    "Just now we've added a special response-based request to server. " +
                    "Please, call this method later, to see, if networking is correct.\n");
        } else {
            // A fail reason counts even when the success flag is set, because
            // setNetworkRequestFailReason can record a later failure after an earlier success.
            if (!networkRequestCompletedSuccessfully || MRGSStringUtils.isNotEmpty(networkRequestFailReason)) {
                result.append("Failed to connect to MRGS server. ");
                if (MRGSStringUtils.isNotEmpty(networkRequestFailReason)) {
                    result.append(String.format("Network failure reason: %s. Maybe, did you initialize MRGService with wrong appId or secret?\n", networkRequestFailReason));
                } else {
                    result.append("Unknown reason. Please, contact us.\n");
                }
            }
        }

        if (!userAuthorizationSuccessful) {
            result.append("User was not authorized! You MUST to authorize user by calling MRGSUsers#setUserId(<USER_ID>);.\n");
        }

        // Module advice is appended as returned, without separators; any non-empty text turns the
        // status FAILED.
        for (DiagnosticInfo it : diagnostics.values()) {
            result.append(it.getRecommendations());
        }

        // Server checks need both a completed integration request and a parsed result. A response
        // without a "response" map sets the completed flag but leaves integrationResult null, so
        // this falls to the failure message.
        if (integrationCheckNetworkRequestCompleted && integrationResult != null) {
            if (integrationResult.isInvalidPlatform()) {
                result.append("MRGS appId is incorrect. Maybe you took it from IOS application. Please get valid appId from https://mrgs.my.games. Learn more: https://mrgs.my.games/Doc/ru/install/\n");
            }

            if (integrationResult.isEmptyPaymentsSecret()) {
                result.append("Payments validation key was not added to https://mrgs.my.games. We can't track payments without it. Please add a valid payments validation key in app settings at https://mrgs.my.games. Learn more: https://mrgs.my.games/Doc/ru/payments/environment-setting/#android\n");
            }

            if (MRGSStringUtils.isNotEmpty(integrationResult.getInvalidPaymentsSettings())) {
                //noinspection StringConcatenationMissingWhitespace
                result.append("Payments settings of application at mrgs.my.games are incorrect: ").append(integrationResult.getInvalidPaymentsSettings()).append("\n");
            }

        } else {
            result.append("Check integration request failed. Please check initialization params: MRGS APP_ID and MRGS SIGNATURE\n");
        }

        if (!allExternalSdkInitialized) {
            result.append("Failed to start all external SDKs. Check linking of all external SDKs, which are enabled in MRGS settings.\n");
            // Same lock as addProblems, so the list is not changed while it is being printed.
            synchronized (this) {
                if (!initialisationProblems.isEmpty()) {
                    result.append("SDKs problems:").append("\n");
                    for (String problem : initialisationProblems) {
                        result.append("\t- ").append(problem).append("\n");
                    }
                }
            }
        }

        // The status is fixed before the "All checks have passed" text is added, so that text
        // never turns PASSED into FAILED.
        Status resultStatus = result.length() == 0 ? Status.PASSED : Status.FAILED;
        if (result.length() == 0) {
            result.append("All checks have passed correctly.\n");
        }

        return new Pair<>(resultStatus, result.toString());
    }

    /**
     * Sends one integration request and reports through callback when it ends, whichever way. The
     * delegate is registered under the "checkIntegration" key before the request is queued.
     */
    private void loadIntegrationData(final MRGServiceParams serviceParams,
                                     final MRGSModulesManager modulesManager,
                                     final Consumer<MRGSIntegrationCheckResult> callback) {
        MRGSTransferManager.MRGSTransferManagerDelegate integrationDelegate =
                new MRGSTransferManager.MRGSTransferManagerDelegate() {
                    @Override
                    public void uploadFinished(@NonNull String data, @Nullable MRGSMap params) {
                        // Success marks the integration request as completed and clears any stored
                        // fail reason before the body is parsed. Even an unparsable body therefore
                        // stops later checkIntegration calls from resending.
                        networkRequestCompletedSuccessfully = true;
                        integrationCheckNetworkRequestCompleted = true;
                        networkRequestFailReason = "";
                        ((MRGServiceImpl) MRGService.getInstance()).unregisterTransferManagerDelegate("checkIntegration", this);
                        // The delegate unregisters itself just above, so it serves a single
                        // response.
                        MRGSMap processedResponse = MRGSJson.mapWithString(data);
                        if (processedResponse != null) {
                            Object responseObject = processedResponse.get("response");
                            if (responseObject instanceof MRGSMap) {
                                // The parsed result is passed to the modules manager before the
                                // report is built.
                                integrationResult = CheckIntegrationResult.fromMap((MRGSMap) responseObject);
                                modulesManager.onIntegrationResult(integrationResult);
                            } else {
                                MRGSLog.error("MRGSIntegrationCheck request failed, cause response invalid: " + data);
                            }
                        }

                        // The report is built after the flags are updated, so it reflects this
                        // response.
                        MRGSIntegrationCheckResult result = getCheckIntegrationResult(serviceParams);
                        MRGSLog.d(result.getCheckResult());
                        if (callback != null) {
                            callback.accept(result);
                        }
                    }

                    @Override
                    public void uploadFailed(@Nullable MRGSMap sendObject, String errorString, @Nullable MRGSMap params) {
                        // A failure stores the error text but leaves
                        // integrationCheckNetworkRequestCompleted false, so the next
                        // checkIntegration sends a new request.
                        networkRequestFailReason = errorString;
                        ((MRGServiceImpl) MRGService.getInstance()).unregisterTransferManagerDelegate("checkIntegration", this);

                        MRGSIntegrationCheckResult result = getCheckIntegrationResult(serviceParams);
                        MRGSLog.d(result.getCheckResult());
                        if (callback != null) {
                            callback.accept(result);
                        }
                    }
                };

        ((MRGServiceImpl) MRGService.getInstance()).registerTransferManagerDelegate("checkIntegration", integrationDelegate);
        // Registration happened on the line just above, so the delegate is in place before the
        // request enters the sending buffer.
        requestIntegrationData(serviceParams, modulesManager);
    }

    private void requestIntegrationData(MRGServiceParams params, MRGSModulesManager manager) {
        // The request carries the platform name from the params; the modules manager may act on it
        // before it is buffered.
        CheckIntegrationRequest request = CheckIntegrationRequest.createRequest(params.getPlatform().platformName);
        manager.onInterceptRequest(request);
        MRGSTransferManager.addToSendingBuffer(request);
    }

    /**
     * Stored as "moduleName: message". It is listed as a bullet only when some external SDK was
     * also flagged as not initialized.
     */
    public void addProblems(@NonNull String moduleName, @NonNull String message) {
        synchronized (this) {
            initialisationProblems.add(moduleName + ": " + message);
        }
    }

    public void atLeastOneNetworkRequestCompleted() {
        this.atLeastOneNetworkRequestCompleted = true;
    }

    /**
     * In a non-debuggable build this returns a DISABLED result and sends nothing. Once an
     * integration response has arrived, it reports from cached state. Otherwise it sends a
     * request, and the consumer is called later from the delegate. A null consumer is allowed on
     * every path.
     */
    public void checkIntegration(final MRGServiceParams serviceParams,
                                 final MRGSModulesManager modulesManager,
                                 final Consumer<MRGSIntegrationCheckResult> resultConsumer) {
        if (!serviceParams.isDebuggable()) {
            Log.d("MRGService", "checkIntegration failed. Please enable debug mode");
            if (resultConsumer != null) {
                resultConsumer.accept(IntegrationCheckResult.newInstance(MRGSIntegrationCheckResult.Status.DISABLED, "checkIntegration failed. Please enable debug mode"));
            }

            return;
        }

        if (integrationCheckNetworkRequestCompleted) {
            MRGSIntegrationCheckResult result = getCheckIntegrationResult(serviceParams);

            MRGSLog.d(result.getCheckResult());
            if (resultConsumer != null) {
                resultConsumer.accept(result);
            }
        } else {
            loadIntegrationData(serviceParams, modulesManager, resultConsumer);
        }
    }

    /**
     * These marker setters only move flags from false to true; this class never resets them.
     */
    public void initializationMethodCalledMoreThanOnce() {
        initializationMethodCalledMoreThanOnce = true;
    }

    public void mrgsInitialized() {
        mrgsInitialized = true;
    }

    public void mrgsStartedInitialization() {
        mrgsStartedInitialization = true;
    }

    public void networkRequestCompletedSuccessfully() {
        networkRequestCompletedSuccessfully = true;
    }

    public void onStartCalled() {
        onStartCalled = true;
    }

    public void onStopCalled() {
        onStopCalled = true;
    }

    /**
     * Overwrites any earlier reason; only a successful integration upload clears it back to an
     * empty string.
     */
    public void setNetworkRequestFailReason(@NonNull String networkRequestFailReason) {
        this.networkRequestFailReason = networkRequestFailReason;
    }

    public void setSomeSdkWasNotInitialized() {
        allExternalSdkInitialized = false;
    }

    public void userAuthorizationSuccessful() {
        userAuthorizationSuccessful = true;
    }

    /**
     * Recommendations are computed first because their status becomes the status of the whole
     * result. The text then wraps the flag dump, the advice, String.valueOf of the params and the
     * module settings between banner lines.
     */
    private MRGSIntegrationCheckResult getCheckIntegrationResult(MRGServiceParams serviceParams) {
        StringBuilder builder = new StringBuilder();
        Pair<Status, String> recommendations = getRecommendations();
        String integrationCheck = getIntegrationCheck();
        String recommendationsString = recommendations.second;
        String applicationParams = String.valueOf(serviceParams);
        String modulesParams = getModulesParams();

        builder
                .append("checkIntegration\n")
                .append("---------------------------------------------------------------------------\n")
                .append("---------------------- [MRGS INTEGRATION CHECK] ---------------------------\n")
                .append("---------------------------------------------------------------------------\n")
                .append("MRGS integration check results: \n")
                .append(integrationCheck).append("\n\n")
                .append("---------------------------------------------------------------------------\n")
                .append("MRGS integration recommendations:\n")
                .append(recommendationsString)
                .append("---------------------------------------------------------------------------\n\n")
                .append("MRGS settings: \n\t")
                .append(applicationParams).append("\n\n")
                .append("MRGS external SDK settings: [\n\t")
                .append(modulesParams).append("\n")
                .append("]\n")
                .append("---------------------------------------------------------------------------\n")
                .append("---------------------- [MRGS INTEGRATION CHECK] ---------------------------\n")
                .append("---------------------------------------------------------------------------\n");

        // The status comes only from getRecommendations; the dump and settings sections never
        // change it.
        return IntegrationCheckResult.newInstance(recommendations.first, builder.toString());
    }
}
