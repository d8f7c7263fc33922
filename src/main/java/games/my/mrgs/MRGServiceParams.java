/*
 * Holds the settings the service starts with: an app id, an app secret and a platform that are
 * fixed once built, plus optional flags and strings that stay mutable through setters. An instance
 * comes either from init, which checks its three arguments first, or from a JSONObject, which
 * rejects a missing id, a missing secret or an unknown platform name with JSONException. toJson
 * writes the same keys that the JSON constructor reads. copy() and the copy constructor duplicate
 * every field, so later setter calls on one instance do not affect the other.
 */
package games.my.mrgs;

import androidx.annotation.Nullable;

import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSStringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class MRGServiceParams {

    /**
     * Key names shared by the JSON constructor and toJson; renaming one changes both reading and
     * writing, so JSON stored under the old name is no longer read.
     */
    private static final String J_APP_ID = "app_id";
    private static final String J_APP_SECRET = "app_secret";
    private static final String J_PLATFORM = "platform";
    private static final String J_DEBUGGABLE = "is_debuggable";
    private static final String J_TEST_DEVICE = "is_test_device";
    private static final String J_CRASH_REPORT_ENABLED = "is_crash_report_enabled";
    private static final String J_PUSH_ICON = "push_icon";
    private static final String J_PUSH_ICON_LARGE = "push_icon_large";
    private static final String J_USE_ONLY_MY_GAMES_BILLING = "use_my_games_billing_only";
    private static final String J_UTM_SOURCE = "utm_source";

	/**
	 * Set only by constructors and never reassigned; there are no setters, so changing them means
	 * building a new instance.
	 */
	private final String appId;
	private final String appSecret;
	private final MRGSPlatform platform;

	/**
	 * Optional settings start as false or null and keep those values unless a setter or the JSON
	 * constructor replaces them.
	 */
	private boolean isDebuggable = false;
	private boolean isTestDevice = false;
    private boolean isCrashReportEnabled = false;
    private String pushIcon = null;
    private String pushIconLarge = null;

    @Deprecated
    private boolean useMyGamesBillingOnly = false;

    private String utmSource = null;

    public static MRGServiceParams init(final String appId,
                                        final String appSecret,
                                        final MRGSPlatform platform) {
        // All three checks run before any instance exists, so an empty or null id or secret, or a
        // null platform, never reaches an object.
        Preconditions.checkStringNotEmpty(appId, "MRGS appId cannot be null or empty");
        Preconditions.checkStringNotEmpty(appSecret, "MRGS appSecret cannot be null or empty");
        Preconditions.checkNotNull(platform, "MRGS platform cannot be null");

		return new MRGServiceParams(appId, appSecret, platform);
	}

	/**
	 * Public entry to the JSON constructor; it either returns a fully populated instance or throws
	 * JSONException.
	 */
	public static MRGServiceParams from(JSONObject json) throws JSONException {
		return new MRGServiceParams(json);
	}

	MRGServiceParams(JSONObject json) throws JSONException {
		// optString yields an empty string for a missing key, so the emptiness check rejects both
		// an absent and an empty app id.
		appId = json.optString(J_APP_ID);
        if (MRGSStringUtils.isEmpty(appId)) {
            throw new JSONException("App id cannot be null or empty.");
		}

		appSecret = json.optString(J_APP_SECRET);
		if (MRGSStringUtils.isEmpty(appSecret)) {
            throw new JSONException("App secret cannot be null or empty.");
		}

		// A missing platform key passes an empty string to MRGSPlatform.from; its
		// IllegalArgumentException is rethrown as JSONException, so callers of from() handle a
		// single exception type.
		try {
			platform = MRGSPlatform.from(json.optString(J_PLATFORM));
		} catch (IllegalArgumentException e) {
            throw new JSONException("Invalid MRGS platform: " + json.optString(J_PLATFORM));
        }

        // A missing flag falls back to false, matching the field defaults.
        isDebuggable = json.optBoolean(J_DEBUGGABLE, false);
        isTestDevice = json.optBoolean(J_TEST_DEVICE, false);
        isCrashReportEnabled = json.optBoolean(J_CRASH_REPORT_ENABLED, false);

        // An absent key reads as null, the same as the field defaults.
        pushIcon = json.optString(J_PUSH_ICON, null);
        pushIconLarge = json.optString(J_PUSH_ICON_LARGE, null);

        useMyGamesBillingOnly = json.optBoolean(J_USE_ONLY_MY_GAMES_BILLING, false);

        // A missing key leaves the UTM source null, as for the push icons.
        utmSource = json.optString(J_UTM_SOURCE, null);
    }

    /**
     * Constructor
     *
     * @param appId     Used as application identifier in MRGS server.
     * @param appSecret Used as application secret key in MRGS server.
     * @param platform  Used as platform or channel of the store.
     */
    MRGServiceParams(String appId, String appSecret, MRGSPlatform platform) {
        // Does no validation, unlike init, so package callers must pass non-null values; a null
        // platform would make toJson throw NullPointerException when it reads platformName.
        this.appId = appId;
        this.appSecret = appSecret;
        this.platform = platform;
    }

    /**
     * Assigns every field, including the deprecated billing flag; a new field must be copied here
     * too, or copies silently reset it to its default.
     */
    MRGServiceParams(final MRGServiceParams params) {
        appId = params.appId;
        appSecret = params.appSecret;
        platform = params.platform;
        isDebuggable = params.isDebuggable;
        isTestDevice = params.isTestDevice;
        isCrashReportEnabled = params.isCrashReportEnabled;
        pushIcon = params.pushIcon;
        pushIconLarge = params.pushIconLarge;
        useMyGamesBillingOnly = params.useMyGamesBillingOnly;
        utmSource = params.utmSource;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public MRGSPlatform getPlatform() {
        return platform;
    }

    /**
     * Return true if crash reporting is enabled.
     * By default false is returned.
     */
    public boolean isCrashReportEnabled() {
        return isCrashReportEnabled;
    }

    /**
     * @return Small drawable resource for pushes.
     */
    public String getPushIcon() {
        return pushIcon;
    }

    /**
     * @return Large drawable resource for pushes.
     */
    public String getPushIconLarge() {
        return pushIconLarge;
    }

    /**
     * Return utm_source param
     *
     * @return UTM source tag
     **/
    @Nullable
    public String getUtmSource() {
        return utmSource;
    }

    /**
     * @return true if the app is built for development or test.
     */
    public boolean isDebuggable() {
        return isDebuggable;
    }

    public boolean isTestDevice() {
        return isTestDevice;
    }

    /**
     * Enables or disables crash reporting.
     * By default this flag is false.
     *
     * @param crashReportEnabled true to enable crash reporting
     */
    public void setCrashReportEnabled(boolean crashReportEnabled) {
        isCrashReportEnabled = crashReportEnabled;
    }

    /**
     * Marks the build as a development build.
     */
    public void setDebuggable(boolean debuggable) {
        isDebuggable = debuggable;
    }

    /**
     * Set small notification icon in order to allow application to use custom icons from resources.
     */
    public void setPushIcon(String pushIcon) {
        // Stored as given; null is allowed and means toJson and toString leave the icon out.
        this.pushIcon = pushIcon;
    }

    /**
     * Set large notification picture for large notification layout.
     */
    public void setPushIconLarge(String pushIconLarge) {
        this.pushIconLarge = pushIconLarge;
    }

    public void setTestDevice(boolean testDevice) {
        isTestDevice = testDevice;
    }

    @Deprecated
    public void setUseMyGamesBillingOnly(boolean force) {
        this.useMyGamesBillingOnly = force;
    }

    public void setUtmSource(String utmSource) {
        this.utmSource = utmSource;
    }

    @Deprecated
    public boolean shouldUseMyGamesBillingOnly() {
        return useMyGamesBillingOnly;
    }

    /**
     * putOpt skips null values, so unset push icons and UTM source leave their keys out, and the
     * JSON constructor reads them back as null. The four booleans are always written. Default
     * params give app_id, app_secret, platform and the four flag keys only.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        json.putOpt(J_APP_ID, appId);
        json.putOpt(J_APP_SECRET, appSecret);
        // Written as the platform's name, which the JSON constructor turns back into a platform
        // through MRGSPlatform.from.
        json.putOpt(J_PLATFORM, platform.platformName);
        json.putOpt(J_DEBUGGABLE, isDebuggable);
        json.putOpt(J_TEST_DEVICE, isTestDevice);
        json.putOpt(J_CRASH_REPORT_ENABLED, isCrashReportEnabled);
        json.putOpt(J_PUSH_ICON, pushIcon);
        json.putOpt(J_PUSH_ICON_LARGE, pushIconLarge);
        json.putOpt(J_USE_ONLY_MY_GAMES_BILLING, useMyGamesBillingOnly);
        json.putOpt(J_UTM_SOURCE, utmSource);

        return json;
    }

    public MRGServiceParams copy() {
        return new MRGServiceParams(this);
    }

    @Override
    public String toString() {
        // Identity fields and flags are always printed.
        final StringBuilder sb = new StringBuilder("MRGServiceParams{");
        sb.append("appId='").append(appId).append('\'');
        sb.append(", appSecret='").append(appSecret).append('\'');
        sb.append(", platform=").append(platform);
        sb.append(", isDebuggable=").append(isDebuggable);
        sb.append(", isTestDevice=").append(isTestDevice);
        sb.append(", isCrashReportEnabled=").append(isCrashReportEnabled);

        // Optional strings are appended only when non-null, so an unset value leaves no entry
        // rather than printing null.
        if (pushIcon != null) {
            sb.append(", pushIcon='").append(pushIcon).append('\'');
        }

        if (pushIconLarge != null) {
            sb.append(", pushIconLarge='").append(pushIconLarge).append('\'');
        }

        if (utmSource != null) {
            sb.append(", utmSource='").append(utmSource).append('\'');
        }

        sb.append('}');

        return sb.toString();
    }
}
