/*
 * Keeps the current remote config in memory, mirrors it to RemoteConfigStorage and tells
 * registered listeners when it changes. updateConfig only asks the service API to queue a config
 * request carrying the mob tracking flag. The reply comes back through the transfer manager
 * delegate callbacks, where uploadFinished parses the response map into an MRGSConfig and
 * setConfig stores, saves and broadcasts it. getLatestConfig falls back to the stored file when
 * nothing is in memory yet.
 */
package games.my.mrgs.internal.config;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.utils.MRGSJson;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class RemoteConfigImpl extends MRGSRemoteConfig implements MRGSTransferManager.MRGSTransferManagerDelegate {

    private MRGSConfig config = null;
    private final RemoteConfigStorage storage = new RemoteConfigStorage();
    /**
     * Copy-on-write, so listeners can be added or removed while a notification is looping over
     * them.
     */
    private final List<OnUpdateConfigListener> listeners = new CopyOnWriteArrayList<>();

    private boolean isMobTrackingEnabled = false;

    RemoteConfigImpl() {
    }

    private void notifyUpdate() {
        if (config != null) {

            // A snapshot of the listeners, so the set being notified stays fixed for this round.
            List<OnUpdateConfigListener> itemListeners = new ArrayList<>(listeners);
            for (OnUpdateConfigListener listener: itemListeners) {
                listener.onConfigUpdated(config);
            }
        }
    }

    private void saveConfig() {
        if (config != null) storage.write(config);
    }

    /**
     * Storing, saving and notifying all happen under one lock, so listeners run on the thread that
     * delivered the reply while it holds this monitor; a listener that blocks also holds up other
     * setConfig and getLatestConfig callers.
     */
    private void setConfig(MRGSConfig config) {
        synchronized (this) {
            this.config = config;
            saveConfig();
            notifyUpdate();
        }
    }

    @Override
    public void addOnUpdateConfigListener(OnUpdateConfigListener listener) {
        if (listener != null) listeners.add(listener);
    }

    @Override
    public MRGSConfig getConfig() {
        return config;
    }

    /**
     * The cache is checked once without the lock and again inside it, so only the first caller
     * that finds it empty reads the file; if the file is missing or unreadable, config stays null
     * and later calls read the file again.
     */
    @Override
    public MRGSConfig getLatestConfig() {
        MRGSConfig result = config;
        if (config == null) {
            synchronized (this) {
                result = config == null ? storage.read() : config;
                config = result;
            }
        }
        return result;
    }

    @Override
    public boolean hasConfig() {
        return config != null;
    }

    @Override
    public boolean removeOnUpdateConfigListener(OnUpdateConfigListener listener) {
        return listeners.remove(listener);
    }

    /**
     * Sets the mob tracking flag sent with config requests
     * @param enabled mob tracking enabled state
     */
    public void setMobTrackingEnabled(boolean enabled) {
        isMobTrackingEnabled = enabled;
    }

    @Override
    public void updateConfig() {
        // Sends the flag as it is at call time; calling setMobTrackingEnabled afterwards affects
        // only later requests.
        TransferManager.serviceApi().config(isMobTrackingEnabled);
    }

    @Override
    public void uploadFailed(MRGSMap request, String description, MRGSMap context) {
        MRGSLog.vp(TAG + " update config, failed: " + description);
    }

    @Override
    public void uploadFinished(String result, MRGSMap context) {
        MRGSMap json = MRGSJson.mapWithString(result);
        // A reply with no action key is ignored and no failure is reported.
        Object action = json == null ? null : json.valueForKey("action");
        if (action == null) {
            return;
        }

        if (!json.containsKey("response")) {
            uploadFailed(null, "response is null", context);
            return;
        }

        // The response value must be a nested map; any other type would throw ClassCastException
        // here.
        MRGSMap response = (MRGSMap) json.get("response");
        if (response == null || response.isEmpty()) {
            uploadFailed(null, "response is null", context);
        } else {
            try {
                // The nested map is turned back into a JSON string so MRGSConfig.from can read it
                // as a JSONObject.
                MRGSConfig config = MRGSConfig.from(new JSONObject(response.asJsonString()));
                setConfig(config);
                MRGSLog.vp(TAG + " update config, successful: " + config.getOriginalJson());
            } catch (JSONException e) {
                // A parse error goes to uploadFailed, so it is only logged and the previous config
                // is kept.
                uploadFailed(null, e.getMessage(), context);
            }
        }
    }
}
