/*
 * Reports whether billing was enabled, as a text block for the integration check. The flag only
 * goes from false to true. This report has no recommendations or settings.
 */
package games.my.mrgs.internal.integration;

/**
 * State of the core service for the integration check.
 */
public final class CoreDiagnostic extends DiagnosticInfo {

    private boolean isBillingEnabled;

    private CoreDiagnostic() {
    }

    public void billingEnabled() {
        isBillingEnabled = true;
    }

    @Override
    public String getIntegrationResult() {
        // With billing enabled this gives three lines: "MRGService{", a tab followed by
        // "isBillingEnabled: true", and "}".
        return "MRGService{\n"
            + "\tisBillingEnabled: " + isBillingEnabled + "\n"
            + "}";
    }

    @Override
    public String getRecommendations() {
        return "";
    }

    @Override
    public String getSettingsInfo() {
        return "";
    }

    @Override
    public boolean hasSettings() {
        return false;
    }
}
