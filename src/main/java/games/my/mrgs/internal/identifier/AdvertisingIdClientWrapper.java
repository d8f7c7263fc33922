/*
 * Holds one process-wide advertising-id client picked by platform and forwards the IdClient calls
 * to it. getClient lazily creates a wrapper with no client, so isInitialized stays false until
 * init sets a concrete client and starts a background getInfo call; OpenUDID checks this before
 * asking for an id.
 */
package games.my.mrgs.internal.identifier;

import android.content.Context;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.identifier.advertising.GoogleAdvertisingIdClient;
import games.my.mrgs.internal.identifier.advertising.HuaweiAdvertisingIdClient;
import games.my.mrgs.utils.MRGSThreadUtil;

public final class AdvertisingIdClientWrapper implements IdClient {

    private static final String TAG = "AdvertisingIdClientWrapper";
    private static AdvertisingIdClientWrapper instance;

    /**
     * Null until init or the client-taking constructor sets it; volatile because it is written and
     * read on different threads.
     */
    private volatile IdClient advertisingIdClient;

    AdvertisingIdClientWrapper(IdClient client) {
        advertisingIdClient = client;
    }

    AdvertisingIdClientWrapper() { }

    /**
     * HUAWEI and FACEBOOK_CLOUD get their own clients; any other value, null included, gets
     * GoogleAdvertisingIdClient.
     */
    private static IdClient createInstance(MRGSPlatform platform) {
        if (platform == MRGSPlatform.HUAWEI) {
            return HuaweiAdvertisingIdClient.getClient();
        } else if (platform == MRGSPlatform.FACEBOOK_CLOUD) {
            return new NoneIdClient();
        } else {
            return GoogleAdvertisingIdClient.getClient();
        }
    }

    /**
     * Double-checked creation; the wrapper starts empty, so init is still needed before getInfo.
     */
    public static IdClient getClient() {
        AdvertisingIdClientWrapper localInstance = instance;
        if (localInstance == null) {
            synchronized (AdvertisingIdClientWrapper.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new AdvertisingIdClientWrapper();
                }
            }
        }
        return localInstance;
    }

    public static void init(MRGSPlatform platform) {
        MRGSLog.function();
        AdvertisingIdClientWrapper wrapper = (AdvertisingIdClientWrapper) getClient();
        // Repeat calls replace the client inside the same wrapper rather than creating a new
        // wrapper.
        wrapper.advertisingIdClient = createInstance(platform);
        wrapper.update();
    }

    public static boolean isInitialized() {
        final AdvertisingIdClientWrapper wrapper = (AdvertisingIdClientWrapper) getClient();
        return wrapper.advertisingIdClient != null;
    }

    /**
     * Any Throwable, a missing class included, is only logged and the fetched Info is discarded.
     */
    private void update() {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    Context context = MRGService.getAppContext();
                    getInfo(context);
                } catch (Throwable t) {
                    MRGSLog.vp(TAG + "couldn't update, cause: " + t.getMessage());
                }
            }
        });
    }

    @Override
    public String getId() {
        // One volatile read, so the null check and the call use the same client.
        IdClient client = advertisingIdClient;
        return client != null ? client.getId() : null;
    }

    @Override
    public Info getInfo(Context context) throws Exception, NoClassDefFoundError {
        return advertisingIdClient.getInfo(context);
    }

    @Override
    public boolean hasId() {
        IdClient client = advertisingIdClient;
        return client != null && client.hasId();
    }
}
