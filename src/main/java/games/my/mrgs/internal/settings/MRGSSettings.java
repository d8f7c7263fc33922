/*
 * Holds the SDK's runtime settings in one shared instance: the service options, the per-SDK
 * parameter map from the XML config, and module parameter objects keyed by class. readXmlConfig
 * opens MRGService.xml from the app assets and parses its root, which must contain Options
 * followed by ExternalSDK. saveSettings encodes the options as JSON into SharedPreferences, and
 * latestOptions restores them from there when nothing has been set in this process.
 */
package games.my.mrgs.internal.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Reads, stores and restores the SDK settings
 */
public final class MRGSSettings {

    private static final String TAG = MRGSSettings.class.getSimpleName();
    private static final String SERVICE_PREF_NAME = "MRGService";
    private static final String SERVICE_PARAMS_KEY = "service_params";
    private static final MRGSSettings DEFAULT = new MRGSSettings();
    private static final String CONFIG_FILE_NAME = "MRGService.xml";
    private static final String CONFIG_TAG_ROOT = "MRGService";
    /**
     * Keyed by each params object's runtime class, so there is one entry per class.
     */
    private final Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> modulesParams = new HashMap<>();
    private Map<String, JSONObject> xmlParams = new HashMap<>();
    /**
     * volatile so that the double-checked read in latestOptions sees a value written by another
     * thread.
     */
    private volatile MRGServiceParams serviceParams;

    MRGSSettings() { }

    public static MRGSSettings getDefault() {
        return DEFAULT;
    }

    private boolean parse(InputStream assets, String appId, String appSecret, boolean checkPlatform) throws XmlPullParserException, IOException {

        boolean isParsed = true;
        XmlPullParserFactory xmlFactory = XmlPullParserFactory.newInstance();
        xmlFactory.setNamespaceAware(true);
        XmlPullParser parser = xmlFactory.newPullParser();

        parser.setInput(new InputStreamReader(assets));

        try {
            // Expects the root MRGService start tag, then Options as its first child element and
            // ExternalSDK as the next one; any other order fails a require and is handled below.
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, CONFIG_TAG_ROOT);
            parser.nextTag();
            // Assigned before the ExternalSDK step, so a failure there still leaves these options
            // in place while xmlParams keeps its previous map.
            serviceParams = OptionsXmlDeserializer.newInstance(appId, appSecret, checkPlatform).deserialize(parser);
            parser.nextTag();
            xmlParams = ExternalSDKDeserializer.newInstance().deserialize(parser);
        } catch (Exception e) {
            MRGSLog.error(e);
            MRGSIntegrationCheck.getInstance().addProblems(CONFIG_FILE_NAME, e.getLocalizedMessage());
            isParsed = false;
        } finally {
            // The stream is closed even after a failure; an IOException from closing reaches
            // readXmlConfig, which logs it and returns false.
            assets.close();
        }
        return isParsed;
    }

    private MRGServiceParams readLatestOptions(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SERVICE_PREF_NAME, Context.MODE_PRIVATE);
        String optJson = preferences.getString(SERVICE_PARAMS_KEY, null);
        if (!MRGSStringUtils.isEmpty(optJson)) {
            // Reverses saveSettings: the Base64 text is decoded and then passed through
            // MRGS.decode with the same key string before being parsed as JSON.
            byte[] buffer = MRGS.decode(Base64.decode(optJson, Base64.DEFAULT), MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS).getBytes());
            try {
                JSONObject json = new JSONObject(new String(buffer));
                return MRGServiceParams.from(json);
            } catch (JSONException e) {
                MRGSLog.d("MRGService#readLatestOptions: " + e);
            }
        }
        return null;
    }

    public Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> getExtSdkOptions() {
        // Returns the live map, so callers see later setExtSdkOptions changes.
        return modulesParams;
    }

    public MRGServiceParams getOptions() {
        return this.serviceParams;
    }

    public Map<String, JSONObject> getXmlParams() {
        return xmlParams;
    }

    public boolean isXmlConfigExist(Context context) {
        try {
            List<String> files = Arrays.asList(context.getAssets().list(""));
            return files.contains(CONFIG_FILE_NAME);
        } catch (IOException e) {
            MRGSLog.d(TAG + " couldn't check the " + CONFIG_FILE_NAME + " - " + e.getMessage());
        } catch (Throwable e) {
            MRGSLog.error(TAG + " " + CONFIG_FILE_NAME + " other error - " + e.getMessage());
        }
        return false;
    }

    public MRGServiceParams latestOptions(Context context) {
        // Preferences are read only while no options are held; a null result leaves the field
        // null, so the next call reads them again.
        if (serviceParams == null) {
            synchronized (this) {
                if (serviceParams == null) {
                    serviceParams = readLatestOptions(context);
                }
            }
        }
        return serviceParams;
    }

    /**
     * @return false if the config couldn't be read
     */
    public boolean readXmlConfig(Context context, String appId, String appSecret, boolean checkPlatform) {
        try {
            return parse(context.getAssets().open(CONFIG_FILE_NAME), appId, appSecret, checkPlatform);
        } catch (IOException e) {
            MRGSLog.d(TAG + " couldn't check the " + CONFIG_FILE_NAME + " - " + e.getMessage());
        } catch (Throwable e) {
            MRGSLog.error(TAG + " " + CONFIG_FILE_NAME + " other error - " + e.getMessage());
        }
        return false;
    }

    public void saveSettings(Context context) {
        // With no options, nothing is written and any earlier saved value stays.
        if (serviceParams == null) {
            return;
        }
        try {
            String encryptStr = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS);

            byte[] encoded = MRGS.encode(serviceParams.toJson().toString().getBytes(), encryptStr.getBytes());
            String base64 = Base64.encodeToString(encoded, Base64.DEFAULT);

            SharedPreferences preferences = context.getSharedPreferences(SERVICE_PREF_NAME, Context.MODE_PRIVATE);
            // apply writes in the background, so this returns before the data reaches disk.
            preferences.edit().putString(SERVICE_PARAMS_KEY, base64).apply();
        } catch (JSONException e) {
            MRGSLog.d("MRGService#saveSettings: " + e);
        }
    }

    public void setExtSdkOptions(List<MRGSModuleParams> paramsList) {
        if (paramsList != null && !paramsList.isEmpty()) {
            for (MRGSModuleParams p : paramsList) {
                if (p != null) {
                    // A later object of the same class replaces the earlier entry; null items are
                    // skipped, and a null or empty list changes nothing.
                    modulesParams.put(p.getClass(), p.copy());
                }
            }
        }
    }

    public void setOptions(MRGServiceParams options) {
        this.serviceParams = options;
    }
}
