/*
 * Gives one shared remote config holder, created lazily. Callers register listeners, call
 * updateConfig to request a new config, and read either the config received in this process or the
 * latest one including the one kept on disk.
 */
package games.my.mrgs.internal.config;

/**
 * The remote config of the application, requested from the server and kept on disk.
 */
public abstract class MRGSRemoteConfig {

    protected static final String TAG = "MRGSRemoteConfig";

    /**
     * Volatile so that the double-checked creation in getInstance publishes a fully built object
     * to other threads.
     */
    private static volatile MRGSRemoteConfig instance;

    public static MRGSRemoteConfig getInstance() {
        // The check without the lock serves the common case; the second check under the lock stops
        // two threads from both creating an instance.
        if (instance == null) {
            synchronized (MRGSRemoteConfig.class) {
                if (instance == null) {
                    instance = new RemoteConfigImpl();
                }
            }
        }
        return instance;
    }

    public abstract void addOnUpdateConfigListener(OnUpdateConfigListener listener);

    public abstract boolean removeOnUpdateConfigListener(OnUpdateConfigListener listener);

    /**
     * @return the config received in this process, or null
     */
    public abstract MRGSConfig getConfig();

    /**
     * @return the config received in this process, else the stored one, or null
     */
    public abstract MRGSConfig getLatestConfig();

    public abstract boolean hasConfig();

    public abstract void updateConfig();

    public interface OnUpdateConfigListener {
        void onConfigUpdated(MRGSConfig config);
    }
}
