/*
 * Collects the analytics module's integration state for diagnostics and reports it through the
 * DiagnosticInfo overrides. Separate methods record the state: setEnabled and setParams store
 * values, and the other three setters only ever switch a flag to true. getIntegrationResult prints
 * the flags. getRecommendations and getSettingsInfo both depend only on whether the AppsFlyer
 * params were set.
 */
package games.my.mrgs.analytics.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSExternalSDKParams;
import games.my.mrgs.internal.integration.DiagnosticInfo;

final class AnalyticsDiagnostic extends DiagnosticInfo {

    /**
     * Prefix for the report block and recommendation text.
     */
    private static final String TAG = "MRGSAnalytics";

    private boolean isEnabled;
    private boolean isInitialized;
    private boolean isStartCalled;
    private MRGSExternalSDKParams.AppsFlyerParams params;

    private boolean isForwardPaymentsEnabled;
    private boolean isForwardMetricsEnabled;

    /**
     * Private, so instances can only be created from inside this class.
     */
    private AnalyticsDiagnostic() {
    }

    /**
     * One-way flags: no method clears them once set.
     */
    public void forwardMetricsEnabled() {
        this.isForwardMetricsEnabled = true;
    }
    public void forwardPaymentsEnabled() {
        this.isForwardPaymentsEnabled = true;
    }

    @NonNull
    @Override
    public String getIntegrationResult() {
        // One tab-indented line per flag inside a block named by TAG.
        return TAG + "{\n"
                + "\tisEnabled: " + isEnabled + "\n"
                + "\tisInitialized:: " + isInitialized + "\n"
                + "\tisStartCalled: " + isStartCalled+ "\n"
                + "\tisForwardPaymentsEnabled: " + isForwardPaymentsEnabled + "\n"
                + "\tisForwardMetricsEnabled: " + isForwardMetricsEnabled + "\n"
                + "}";
    }

    @NonNull
    @Override
    public String getRecommendations() {
        String recommendations = "";

        // A null params is the only condition that yields a recommendation; otherwise the result
        // is an empty string.
        if (params == null) {
            recommendations += TAG
                    + ": Module was added to the project, MRGSAppsFlyerParams is null. "
                    + "Maybe, did you forget to add settings for " + TAG + " module?\n";
        }

        return recommendations;
    }

    @NonNull
    @Override
    public String getSettingsInfo() {
        // Falls back to a fixed placeholder when no params were recorded.
        return params != null ? params.toString() : "MRGSAppsFlyerParams:{ <empty> }";
    }

    @Override
    public boolean hasSettings() {
        // Always true, even when params is null, so the settings are reported with the
        // placeholder.
        return true;
    }

    public void initialized() {
        isInitialized = true;
    }

    public void setEnabled(final boolean enabled) {
        isEnabled = enabled;
    }

    public void setParams(final MRGSExternalSDKParams.AppsFlyerParams params) {
        this.params = params;
    }

    public void start() {
        isStartCalled = true;
    }
}
