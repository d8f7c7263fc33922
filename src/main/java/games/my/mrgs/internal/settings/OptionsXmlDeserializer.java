/*
 * Reads the Options element of MRGService.xml into a name-to-text map, then builds
 * MRGServiceParams from it using the given app id and secret. Each recognised key is removed from
 * the map as it is consumed, so whatever remains afterwards is reported as unknown to the
 * integration check and the log. The platform comes from the platform key. When that key is
 * missing or unmatched and a platform is not required, it comes from the billing key instead.
 */
package games.my.mrgs.internal.settings;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class OptionsXmlDeserializer extends XmlDeserializer<MRGServiceParams> {

    /**
     * Tag names from MRGService.xml config
     */
    private static final String CONFIG_TAG_OPTIONS = "Options";

    /**
     * Option keys from MRGService.xml config
     */
    private static final String J_PLATFORM = "platform";
    private static final String J_BILLING = "billing";
    private static final String J_DEBUG = "debug";
    private static final String J_TEST_DEVICE = "testDevice";
    private static final String J_CRASH_REPORTS = "crashReports";
    private static final String J_PUSH_ICON = "pushIcon";
    private static final String J_LOCAL_PUSH_NOTIFICATIONS = "localPushNotifications";
    private static final String J_PUSH_NOTIFICATIONS = "pushNotifications";
    private static final String J_PUSH_LARGE_ICON = "pushLargeIcon";
    private static final String J_USE_MYGAMES_BILLING_ONLY = "useMyGamesBillingOnly";
    private static final String J_LOCATIONS = "locations";
    private static final String J_UTM_SOURCE = "utmSource";
    private final String appId;
    private final String appSecret;
    /**
     * When true, an unreadable platform aborts parsing instead of falling back to billing.
     */
    private final boolean isPlatformRequired;

    OptionsXmlDeserializer(String appId, String appSecret, boolean isPlatformRequired) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.isPlatformRequired = isPlatformRequired;
    }

    public static OptionsXmlDeserializer newInstance(String appId, String appSecret, boolean isPlatformRequired) {
        return new OptionsXmlDeserializer(appId, appSecret, isPlatformRequired);
    }

    private MRGServiceParams parseOptions(Map<String, String> map) {

        // remove rather than get, so that only unconsumed keys remain for the unknown-params
        // check.
        String platformName = map.remove(J_PLATFORM);
        MRGSPlatform platform = readPlatform(platformName);
        if (platform == null) {
            if (isPlatformRequired) {
                // Thrown out of deserialize; MRGSSettings.parse catches it, logs it and returns
                // false.
                throw new IllegalArgumentException("Couldn't read \"" + J_PLATFORM + "\": " + platformName + " from \"" + CONFIG_TAG_OPTIONS + "\" section of MRGService.xml config");
            } else {
                String billingName = map.remove(J_BILLING);
                // An empty or unmatched billing value leaves ANDROID.
                platform = readBilling(billingName, MRGSPlatform.ANDROID);
            }
        }
        MRGServiceParams options = MRGServiceParams.init(appId, appSecret, platform);
        // A missing key gives null, which readBoolean turns into false; for example, debug "TRUE"
        // gives true, but "yes" or "1" gives false.
        options.setDebuggable(readBoolean(map.remove(J_DEBUG), false));
        options.setTestDevice(readBoolean(map.remove(J_TEST_DEVICE), false));
        options.setCrashReportEnabled(readBoolean(map.remove(J_CRASH_REPORTS), false));
        // Icon names and utmSource are stored as read: null when the key is absent and empty for
        // an empty element.
        options.setPushIcon(map.remove(J_PUSH_ICON));
        options.setPushIconLarge(map.remove(J_PUSH_LARGE_ICON));
        options.setUseMyGamesBillingOnly(readBoolean(map.remove(J_USE_MYGAMES_BILLING_ONLY), false));
        options.setUtmSource(map.remove(J_UTM_SOURCE));

        return options;
    }

    private MRGSPlatform readBilling(String billingName, MRGSPlatform def) {

        MRGSPlatform result = def;

        if (MRGSStringUtils.isNotEmpty(billingName)) {
            for (MRGSPlatform item : MRGSPlatform.values()) {
                // Matched case-insensitively against each constant's billingName; the first match
                // in declaration order wins.
                if (item.billingName.equalsIgnoreCase(billingName)) {
                    result = item;
                    break;
                }
            }
        }

        return result;
    }

    private MRGSPlatform readPlatform(String platformName) {

        MRGSPlatform result = null;

        if (MRGSStringUtils.isNotEmpty(platformName)) {
            for (MRGSPlatform item : MRGSPlatform.values()) {
                // Returns null for an empty name or when nothing matches, which parseOptions
                // treats as unreadable.
                if (item.platformName.equalsIgnoreCase(platformName)) {
                    result = item;
                    break;
                }
            }
        }

        return result;
    }

    @Override
    public MRGServiceParams deserialize(XmlPullParser parser) throws IOException, XmlPullParserException {

        Map<String, String> xmlMap = new HashMap<>();

        parser.require(XmlPullParser.START_TAG, null, CONFIG_TAG_OPTIONS);
        // A repeated option name keeps the last value, and non-element events such as whitespace
        // text are skipped.
        while (parser.next() != XmlPullParser.END_TAG && !CONFIG_TAG_OPTIONS.equals(parser.getName()) && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String optionName = parser.getName();
                // readString leaves the parser on this option's end tag, so the loop's next()
                // moves on to the following sibling.
                String optionValue = readString(parser, optionName);
                xmlMap.put(optionName, optionValue);
            }
        }
        parser.require(XmlPullParser.END_TAG, null, CONFIG_TAG_OPTIONS);

        MRGServiceParams options = parseOptions(xmlMap);

        // Non-empty here means the XML held keys that parseOptions did not consume.
        if (!xmlMap.isEmpty()) {

            String message = "unknown \"" + CONFIG_TAG_OPTIONS + "\" params: " + xmlMap.toString();

            MRGSIntegrationCheck.getInstance().addProblems("MRGService.xml", message);
            MRGSLog.warning("MRGService.xml " + message);
        }

        return options;
    }
}
