/*
 * Base for the parts that report to the integration check. Each part gives a result text,
 * recommendations and settings text, and says whether it has settings.
 */
package games.my.mrgs.internal.integration;

/**
 * A part of the SDK that reports its state to the integration check.
 */
public abstract class DiagnosticInfo {

    protected DiagnosticInfo() {
    }

    public abstract String getIntegrationResult();

    public abstract String getRecommendations();

    public abstract String getSettingsInfo();

    public abstract boolean hasSettings();
}
