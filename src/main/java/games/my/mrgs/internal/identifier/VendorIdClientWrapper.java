/*
 * Holds one process-wide vendor-id client picked by platform and forwards IdClient calls to it.
 * getClient lazily creates an empty wrapper; init fills in the client and warms it with a
 * background getInfo, and until then isInitialized is false, which makes OpenUDID hand back null.
 */
package games.my.mrgs.internal.identifier;

import android.content.Context;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.identifier.vendor.GoogleVendorIdClient;
import games.my.mrgs.internal.identifier.vendor.HuaweiVendorIdClient;
import games.my.mrgs.utils.MRGSThreadUtil;

public class VendorIdClientWrapper implements IdClient {

    private static final String TAG = "VendorIdClientWrapper";
    private static VendorIdClientWrapper instance;

    /**
     * Written by init or the client-taking constructor and read from other threads, hence
     * volatile.
     */
    private volatile IdClient vendorIdClient;

    VendorIdClientWrapper(IdClient client) {
        vendorIdClient = client;
    }

    VendorIdClientWrapper() { }

    /**
     * Only ANDROID and HUAWEI get a real client; every other value, FACEBOOK_CLOUD and null
     * included, gets NoneIdClient, which still counts as initialized.
     */
    private static IdClient createInstance(MRGSPlatform platform) {
        if (platform == MRGSPlatform.ANDROID) {
            return GoogleVendorIdClient.getClient();
        } else if (platform == MRGSPlatform.HUAWEI) {
            return HuaweiVendorIdClient.getClient();
        }
        return new NoneIdClient();
    }

    /**
     * Double-checked creation of an empty wrapper; init must still run before getInfo.
     */
    public static IdClient getClient() {
        VendorIdClientWrapper localInstance = instance;
        if (localInstance == null) {
            synchronized (VendorIdClientWrapper.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new VendorIdClientWrapper();
                }
            }
        }
        return localInstance;
    }

    public static void init(MRGSPlatform platform) {
        MRGSLog.function();
        VendorIdClientWrapper wrapper = (VendorIdClientWrapper) getClient();
        wrapper.vendorIdClient = createInstance(platform);
        wrapper.update();
    }

    public static boolean isInitialized() {
        final VendorIdClientWrapper wrapper = (VendorIdClientWrapper) getClient();
        return wrapper.vendorIdClient != null;
    }

    /**
     * Failures, a missing class included, are only logged, and the fetched Info is discarded.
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
        // Single volatile read so the null check and the call see the same client.
        IdClient client = vendorIdClient;
        return client != null ? client.getId() : null;
    }

    @Override
    public Info getInfo(Context context) throws Exception, NoClassDefFoundError {
        // No null guard here, unlike getId and hasId, so callers need init first.
        return vendorIdClient.getInfo(context);
    }

    @Override
    public boolean hasId() {
        IdClient client = vendorIdClient;
        return client != null && client.hasId();
    }
}
