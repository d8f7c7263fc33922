/*
 * Lists each module's display name and the class name to load; fullName returns the class name,
 * not the display name.
 */
package games.my.mrgs.internal;

/**
 * SDK modules that MRGSModulesManager creates by class name when they are on the classpath.
 */
public enum MRGSModules {
    BILLING("MRGSBilling", "games.my.mrgs.billing.MRGSBillingModule"),
    ANALYTICS("MRGSAnalytics", "games.my.mrgs.analytics.internal.MRGSAnalyticsModule");

    public final String moduleName;
    private final String className;

    MRGSModules(String moduleName, String className) {
        this.moduleName = moduleName;
        this.className = className;
    }

    public String fullName() {
        return className;
    }
}
