/*
 * Maps each store platform to its two option names. from() resolves a platformName back to its
 * constant by checking each value in declaration order.
 */
package games.my.mrgs;

/**
 * Store platforms the SDK runs on. platformName is the value of the "platform" option; billingName
 * is the value of the older "billing" option.
 */
public enum MRGSPlatform {
    ANDROID("ANDROID", "google"),
    AMAZON("AMAZON", "amazon"),
    SAMSUNG("SAMSUNG", "samsung"),
    HUAWEI("HUAWEI", "huawei"),
    FACEBOOK_CLOUD("FACEBOOK_CLOUD", "facebook-cloud");

    public final String platformName;
    public final String billingName;

    MRGSPlatform(String platformName, String billingName) {
        this.platformName = platformName;
        this.billingName = billingName;
    }

    /**
     * @throws IllegalArgumentException when no platform has that name, case ignored
     */
    public static MRGSPlatform from(String platformName) {
        for (MRGSPlatform platform : values()) {
            // Because the match ignores case, "android" and "Android" both give ANDROID; a null
            // name matches nothing, so it ends in the exception.
            if (platform.platformName.equalsIgnoreCase(platformName)) {
                return platform;
            }
        }
        throw new IllegalArgumentException("Unknown MRGSPlatform: " + platformName);
    }
}
