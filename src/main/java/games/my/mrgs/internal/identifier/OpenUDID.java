/*
 * Resolves one device identifier and caches it in memory. retrieveOpenUDID answers at once from
 * the cache, otherwise queues work on a single-thread executor that tries persisted storage, then
 * the advertising id, then the vendor id, then a locally generated id, skipping values in
 * IdClient.INVALID_IDS. Both id wrappers must be initialized first, or the consumer receives null
 * and nothing is cached, so a later call tries again. setPlatform picks which generator the last
 * fallback uses.
 */
package games.my.mrgs.internal.identifier;

import android.content.Context;
import android.provider.Settings;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Consumer;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/*
 * Retrieves OpenUDID.
 */

@SuppressWarnings("MagicNumber")
public final class OpenUDID {

    private static final String TAG = "OpenUDID";
    private static final int MAX_TRIES = 3;
    private static final long RETRY_DELAY = TimeUnit.SECONDS.toMillis(3);
    private static final String FACEBOOK_ID_KEY = "fbid";

    private static OpenUDID instance = null;

    /**
     * Read by retrieveOpenUDID on the caller's thread and written on the executor thread, hence
     * volatile.
     */
    private volatile String openUDID;
    private MRGSPlatform platform;
    private final OpenUDIDStorage storage;
    /**
     * One worker thread serializes lookups, so a second queued request sees the id the first one
     * cached instead of repeating the lookup.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private OpenUDID() {
        storage = new OpenUDIDStorage();
    }

    OpenUDID(OpenUDIDStorage storage) {
        this.storage = storage;
    }

    /**
     * The consumer runs on the UI thread when the original caller was on the main thread,
     * otherwise directly on the executor thread.
     */
    private void delegateResult(Consumer<String> openUDIDConsumer,
                                String openUDID,
                                boolean isMainThread) {

        if (isMainThread) {
            MRGSThreadUtil.invokeInUiThread(() -> openUDIDConsumer.accept(openUDID));
        } else {
            openUDIDConsumer.accept(openUDID);
        }
    }

    /**
     * Reuses the UUID saved under the "fbid" user-defaults key, creating and saving a new one on
     * first use.
     */
    private String generateDeviceIdFacebookCloud() {
        String openUDID = MRGS.getUserDefaults(FACEBOOK_ID_KEY, null);
        if (openUDID == null) {
            openUDID = UUID.randomUUID().toString();
            MRGS.setUserDefaults(FACEBOOK_ID_KEY, openUDID);
        }
        return openUDID;
    }

    private String getAndroidId(Context context) {
        final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A missing ANDROID_ID becomes an empty string, which then fails the length test in
        // generateDeviceIdDefault.
        return androidId == null ? "" : androidId;
    }

    public static OpenUDID getInstance() {
        OpenUDID localInstance = instance;
        if (localInstance == null) {
            synchronized (OpenUDID.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new OpenUDID();
                }
            }
        }
        return localInstance;
    }

    private void retrieveOpenUDIDInternal(Context context, Consumer<String> openUDIDConsumer) {
        // Captured before submit, because inside the task the current thread is always the
        // executor's.
        final boolean isMainThread = MRGSThreadUtil.isMainThread();
        executor.submit(() -> {
            // Checked again inside the task because an earlier queued task may already have filled
            // the cache.
            if (openUDID == null) {
                // We update cached 'openUDID' with other sources id.
                String openUDIDFromStorage = storage.getOpenUDID();
                if (openUDIDFromStorage != null && !IdClient.INVALID_IDS.contains(openUDIDFromStorage)) {
                    openUDID = openUDIDFromStorage;
                    MRGSLog.vp(TAG + "#retrieveOpenUDID, was restored from storage: " + openUDID);
                    delegateResult(openUDIDConsumer, openUDID, isMainThread);
                } else {
                    if (AdvertisingIdClientWrapper.isInitialized() && VendorIdClientWrapper.isInitialized()) {
                        IdClient advertisingIdClient = AdvertisingIdClientWrapper.getClient();
                        String id = tryRetrieveInfo(context, advertisingIdClient, 0);
                        if (MRGSStringUtils.isNotEmpty(id) && !IdClient.INVALID_IDS.contains(id)) {
                            openUDID = id;
                            MRGSLog.vp(TAG + "#retrieveOpenUDID, was set from advertising id: " + openUDID);
                            // Only ids from the advertising and vendor clients are written to
                            // storage; the generated fallback is kept in user defaults by its
                            // generator.
                            storage.setOpenUDID(openUDID);
                        } else {
                            IdClient vendorIdClient = VendorIdClientWrapper.getClient();
                            id = tryRetrieveInfo(context, vendorIdClient, 0);
                            if (MRGSStringUtils.isNotEmpty(id) && !IdClient.INVALID_IDS.contains(id)) {
                                openUDID = id;
                                MRGSLog.vp(TAG + "#retrieveOpenUDID, was set from vendor id: " + openUDID);
                                storage.setOpenUDID(openUDID);
                            } else {
                                openUDID = generateDeviceId(context);
                                MRGSLog.vp(TAG + "#retrieveOpenUDID, was set from device id: " + openUDID);
                            }
                        }

                        delegateResult(openUDIDConsumer, openUDID, isMainThread);
                    } else {
                        MRGSLog.error(TAG + "#retrieveOpenUDID, return null, because MRGService wasn't initialized");
                        delegateResult(openUDIDConsumer, null, isMainThread);
                    }
                }
            } else {
                delegateResult(openUDIDConsumer, openUDID, isMainThread);
            }
        });
    }

    public String generateDeviceId(Context context) {
        // platform stays null until setPlatform is called, and null takes the default path.
        if (platform == MRGSPlatform.FACEBOOK_CLOUD) {
            return generateDeviceIdFacebookCloud();
        } else {
            return generateDeviceIdDefault(context);
        }
    }

    public String generateDeviceIdDefault(Context context) {
        // Returns the id saved under "OpenUdid" when present, so the fallback stays the same
        // across launches.
        String result = MRGS.getUserDefaults("OpenUdid", null);
        if (result == null) {
            // An empty or short value, for example length 0 when the setting is missing, fails the
            // 15-character test below and leads to a random UUID.
            String androidId = getAndroidId(context);
            // We also check that it's not the well known bogus Android ID
            if (!androidId.equals("9774d56d682e549c") && androidId.length() >= 15) {
                result = androidId;
            } else {
                // If we couldn't retrieve Android Id, then make a random one
                result = UUID.randomUUID().toString();
            }
            MRGS.setUserDefaults("OpenUdid", result);
        }
        return result;
    }

    public void retrieveOpenUDID(Context context, Consumer<String> openUDIDConsumer) {
        // Fast path: a cached id is delivered synchronously on the caller's thread, with no
        // executor hop.
        if (openUDID != null) {
            openUDIDConsumer.accept(openUDID);
        } else {
            retrieveOpenUDIDInternal(context, openUDIDConsumer);
        }
    }

    public void setPlatform(MRGSPlatform platform) {
        this.platform = platform;
    }

    /**
     * Overwrites the cache directly; with a non-null value retrieveOpenUDID skips every lookup.
     */
    void setUDID(String udid) {
        this.openUDID = udid;
    }

    /**
     * Retries only on TimeoutException, sleeping RETRY_DELAY times the attempt number: 3 s, 6 s,
     * then 9 s, after which a fourth timeout is logged and null returned. Any other Exception or a
     * NoClassDefFoundError returns null at once. Callers pass tryCount 0.
     */
    String tryRetrieveInfo(Context context, IdClient client, int tryCount) {
        String result = null;
        final String clientName = client.getClass().getSimpleName();
        try {
            // A null Info here throws NullPointerException, which the Exception branch turns into
            // a null result.
            result = client.getInfo(context).getId();
        } catch (TimeoutException e) {
            if (tryCount < MAX_TRIES) {
                int count = tryCount + 1;
                MRGSThreadUtil.sleepSilently(RETRY_DELAY * count);
                result = tryRetrieveInfo(context, client, count);
            } else {
                MRGSLog.error(clientName + " Couldn't retrieve id, because of timeout", e);
            }
        } catch (Exception e) {
            MRGSLog.error(clientName + " Couldn't retrieve id", e);
        } catch (NoClassDefFoundError e) {
            MRGSLog.error(clientName + " didn't have dependencies", e);
        }

        return result;
    }
}
