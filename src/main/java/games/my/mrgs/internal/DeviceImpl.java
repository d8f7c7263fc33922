/*
 * Collects device facts for the SDK behind the MRGSDevice API: screen metrics, identifiers,
 * telephony country and carrier, memory figures, connectivity level, time zone and a root check.
 * Most getters compute a value once and keep it in a private field, so later calls return the
 * stored value without asking the system again. Slow work, such as the memory scan, the root probe
 * and identifier lookups, goes to MRGSThreadUtil background tasks. The memory and root getters
 * return whatever is stored at that moment, while the identifier methods deliver results through
 * callbacks posted to the UI thread. getSendDictionary gathers nearly every getter into one
 * MRGSMap once the OpenUDID callback fires.
 */
package games.my.mrgs.internal;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSGeoIpInfo;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.identifier.AdvertisingIdClientWrapper;
import games.my.mrgs.internal.identifier.IdClient;
import games.my.mrgs.internal.identifier.OpenUDID;
import games.my.mrgs.internal.identifier.VendorIdClientWrapper;
import games.my.mrgs.internal.identifier.advertising.GoogleAdvertisingIdClient;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

@SuppressWarnings("WeakerAccess")
public final class DeviceImpl extends MRGSDevice {

    /**
     * Returned by getSystemName; getPlatform returns the same text from its own literal, so
     * changing one leaves the other as it is.
     */
    private static final String DEFAULT_SYSTEM_NAME = "Android";
    /**
     * The screen fields use 0 to mean "not yet read". Each getter fills its field from
     * getDisplayMetrics on first use, so a metric whose real value is 0 is read again on every
     * call.
     */
    private int applicationWidth = 0;
    private int applicationHeight = 0;
    private float screenDpiX = 0;
    private float screenDpiY = 0;
    private float screenScaledDensity = 0;
    /**
     * Filled lazily by getDisplayMetrics and shared by every size and density getter; it stays
     * null while no context is available or the lookup throws.
     */
    private DisplayMetrics _displayMetrics = null;
    /**
     * Null means not yet looked up; a null answer from the system is stored as an empty string, so
     * a successful lookup happens at most once.
     */
    private String _androidId = null;

    /**
     * Null until isRooted first runs. It is then set to FALSE at once and may later become TRUE
     * from a background thread, which is why it is volatile.
     */
    private volatile Boolean isRooted = null;

    /**
     * Stays null after a failed read, so getMacAddressWiFi tries again on its next call.
     */
    private String _macAddress = null;
    private String _macAddressMD5 = null;
    /**
     * An empty string marks a missing or failed carrier lookup, so that lookup is not retried.
     */
    private String _carrier = null;
    private String _model = null;
    /**
     * Set from the OpenUDID consumer and reused by later getOpenUDID calls without a new
     * retrieval.
     */
    private String _openUDID = null;
    /**
     * Written by the background task in getHwMemoryMax; it holds total memory in megabytes as
     * text, or "0" after a failed scan.
     */
    private volatile String _memoryMax = null;
    /**
     * Set while a /proc/meminfo scan is pending so that a second call does not schedule another
     * one.
     */
    private volatile boolean _memoryMaxRunning = false;
    /**
     * Process memory in megabytes as text; updateHwMemoryUse clears it to force a new reading.
     */
    private String _memoryUse = null;
    /**
     * Written on a background thread by retrieveGoogleAdvertisingId and read inside UI-thread
     * callbacks, hence volatile.
     */
    private volatile String googleAdvertisingId;
    /**
     * True once a non-null Google advertising ID has been fetched; later
     * retrieveGoogleAdvertisingId calls then skip the background lookup.
     */
    private volatile boolean hasGoogleAdvertisingId;

    /**
     * Returns the app context held by MRGService. Only some callers check it for null or catch the
     * failure, so the others throw NullPointerException when it is absent.
     */
    private Context getContext() {
        return MRGService.getAppContext();
    }

    /**
     * Feeds only the "udid" entry of getSendDictionary, using OpenUDID's default device-ID
     * generator for the current context.
     */
    private String getDeviceIdOrUUID() {
        MRGSLog.function();
        OpenUDID openUDID = OpenUDID.getInstance();
        return openUDID.generateDeviceIdDefault(getContext());
    }

    /**
     * Reads DisplayMetrics from the application context once and caches it. Any exception is
     * logged and swallowed, and null is returned so the callers keep their stored zero.
     */
    private DisplayMetrics getDisplayMetrics() {
        if (_displayMetrics == null) {
            try {
                Context context = getContext();
                if (context != null) {
                    Context applicationContext = context.getApplicationContext();
                    if (applicationContext != null) {
                        _displayMetrics = applicationContext.getResources().getDisplayMetrics();
                    }
                }
            } catch (Throwable t) {
                Log.e("MRGSDevice", "getDisplayMetrics exception " + t.getMessage(), t);
            }
        }
        return _displayMetrics;
    }

    /**
     * Returns 0 when no network is connected, 1 when connected over a type that isFastInternet
     * rejects, and 2 otherwise. The result is not cached.
     */
    private int getConnectionLevel(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);


        boolean isConnected = false;
        boolean isFast = false;

        // API 21 and above walk getAllNetworks. Older releases use getAllNetworkInfo, whose array
        // is null-checked before the loop.
        if (Build.VERSION.SDK_INT >= 21) {
            Network[] networks = cm.getAllNetworks();
            NetworkInfo networkInfo;
            // Each connected network overwrites isFast, so the level follows the last connected
            // entry in iteration order. For example, with Wi-Fi and then Bluetooth connected,
            // isFast ends false and the method returns 1.
            for (Network network : networks) {
                networkInfo = cm.getNetworkInfo(network);
                if (networkInfo != null && networkInfo.isConnected()) {
                    isFast = isFastInternet(networkInfo.getType());
                    isConnected = true;
                }
            }
        } else {
            NetworkInfo[] networkInfo = cm.getAllNetworkInfo();
            if (networkInfo != null) {
                for (NetworkInfo info : networkInfo) {
                    if (info.isConnected()) {
                        isFast = isFastInternet(info.getType());
                        isConnected = true;
                    }
                }
            }
        }

        if (isConnected) {
            return isFast ? 2 : 1;
        } else {
            return 0;
        }
    }

    /**
     * Ethernet, Wi-Fi and mobile count as fast; WiMAX, Bluetooth, dummy and any type not listed
     * fall to false.
     */
    private static boolean isFastInternet(int type) {
        switch (type) {
            case ConnectivityManager.TYPE_ETHERNET:
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_MOBILE:
                return true;
            case ConnectivityManager.TYPE_WIMAX:
            case ConnectivityManager.TYPE_BLUETOOTH:
            case ConnectivityManager.TYPE_DUMMY:
            default:
                return false;
        }
    }

    /**
     * Adds a trailing slash when the entry lacks one, so both "/sbin" and "/sbin/" probe
     * "/sbin/su". It returns on the first match, and an empty array gives false.
     */
    private static boolean isSuExists(String[] paths) {
        for (String path : paths) {
            if (new File((path.endsWith("/") ? path : path + "/") + "su").exists()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getAdvertisingId() {
        // Returns only the ID the advertising client already holds and starts no lookup; the
        // callback overload fetches one.
        MRGSLog.function();
        return AdvertisingIdClientWrapper.getClient().getId();
    }

    @Override
    public void getAdvertisingId(final Context context, final AdvertisingIdCallback callback) {
        // Answers on the UI thread in both paths: at once when the client already holds a
        // non-empty ID, otherwise after a background getInfo call.
        MRGSLog.function();
        final String advertisingId;
        final IdClient client = AdvertisingIdClientWrapper.getClient();
        if (MRGSStringUtils.isNotEmpty(advertisingId = client.getId())) {
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(advertisingId);
                }
            });
        } else {
            MRGSThreadUtil.invokeInBackground(new Runnable() {
                @Override
                public void run() {
                    try {
                        String advertisingId = client.getInfo(context).getId();
                        MRGSThreadUtil.invokeInUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(advertisingId);
                            }
                        });
                    } catch (final NoClassDefFoundError err) {
                        // A NoClassDefFoundError means the ID provider's classes are missing at
                        // runtime. It reaches the callback as a ClassNotFoundException with the
                        // same message and cause.
                        Log.v("MRGSDevice", "#getAdvertisingId failed, cause: " + err.getMessage());
                        MRGSThreadUtil.invokeInUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure(new ClassNotFoundException(err.getMessage(), err.getCause()));
                            }
                        });

                    } catch (final Exception e) {
                        // Any other exception from getInfo or getId, including a
                        // NullPointerException from a null info object, reaches onFailure
                        // unchanged.
                        Log.v("MRGSDevice", "#getAdvertisingId, fail to retrieve advertising ID: " + e.getMessage());
                        MRGSThreadUtil.invokeInUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure(e);
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public String getAndroidId() {
        MRGSLog.function();
        // Looks up Settings.Secure.ANDROID_ID on the first call only. A null answer becomes an
        // empty string, so the lookup is not repeated.
        if (_androidId == null) {
            _androidId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            if (_androidId == null) {
                _androidId = "";
            }
        }
        return _androidId;
    }

    @Override
    public int getApplicationHeight() {
        MRGSLog.function();
        // A stored height of 0 counts as unread, so the metrics are consulted again until a
        // nonzero height is stored.
        if (applicationHeight == 0 && getDisplayMetrics() != null) {
            applicationHeight = getDisplayMetrics().heightPixels;
        }
        return applicationHeight;
    }

    @Override
    public int getApplicationWidth() {
        MRGSLog.function();
        // Same rule as the height getter: 0 means unread, and the width comes from
        // DisplayMetrics.widthPixels.
        if (applicationWidth == 0 && getDisplayMetrics() != null) {
            applicationWidth = getDisplayMetrics().widthPixels;
        }
        return applicationWidth;
    }

    @Override
    public String getBuildSerial() {
        MRGSLog.function();
        // Read straight from Build.SERIAL on every call; nothing is cached.
        return Build.SERIAL;
    }

    @Override
    public String getCarrier() {
        MRGSLog.function();
        // Any throwable from the telephony lookup is logged, and the carrier falls through to the
        // empty-string default. That default is cached, so the lookup is not retried.
        if (_carrier == null) {
            try {
                TelephonyManager manager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
                _carrier = manager.getSimOperatorName();
            } catch (Throwable t) {
                Log.e("MRGSDevice::getCarrier", "Throwable " + t.getMessage(), t);
            }
            if (_carrier == null) {
                _carrier = "";
            }
        }
        return _carrier;
    }

    @Override
    public String getCountry() {
        MRGSLog.function();
        // Tries the network country code first, then the SIM country code, then the default
        // locale's country, and upper-cases whichever it finds. For example, a network code of
        // "de" yields "DE". Nothing is cached, so roaming and locale changes show up on the next
        // call.
        String country = "";
        try {
            TelephonyManager manager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (manager != null) {
                country = manager.getNetworkCountryIso();
                if (country == null || country.length() < 1) {
                    country = manager.getSimCountryIso();
                }
            }
        } catch (Throwable t) {
            Log.e("MRGSDevice::getCountry", "Throwable " + t.getMessage(), t);
        }

        // Also reached when the telephony lookup throws, because country is still empty at that
        // point.
        if ((country == null || country.length() < 1) && Locale.getDefault() != null) {
            country = Locale.getDefault().getCountry();
        }

        // This final step means the method returns an empty string rather than null.
        if (country != null) {
            country = country.toUpperCase();
        } else {
            country = "";
        }

        return country;
    }

    @Override
    public void getGeoIpInfo(BiConsumer<MRGSGeoIpInfo, MRGSError> callback) {
        MRGSLog.function();
        // A null callback is rejected up front; fetching and delivery are left to the default
        // GeoIpInfoFetcher.
        Preconditions.checkNotNull(callback, "callback cannot be null");
        GeoIpInfoFetcher.getDefault().fetchGeoIpInfo(callback);
    }

    @Override
    public void getGoogleAccountAsync(Activity activity, final MRGSGoogleAccountListener listener) {
        MRGSLog.function();
        // Below Android N the listener receives null at once and no chooser is shown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            listener.onGoogleAccountReceived(null);
        } else {
            int REQUEST_CODE_CHOOSE_GOOGLE_ACCOUNT = 10012;
            // The cast requires the running service to be an MRGServiceImpl; any other instance
            // throws ClassCastException here.
            final MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();

            // The listener ignores other request codes and unregisters itself when the chooser's
            // result arrives. RESULT_OK with data passes the chosen account name and
            // RESULT_CANCELED passes an empty string. Any other result code, or RESULT_OK with
            // null data, makes no listener call.
            service.registerResultListener(new OnActivityResultListener() {
                @Override
                public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                    if(requestCode == REQUEST_CODE_CHOOSE_GOOGLE_ACCOUNT) {
                        service.unregisterResultListener(this);
                        if(resultCode == Activity.RESULT_OK && data != null) {
                            String email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                            listener.onGoogleAccountReceived(email);
                        } else if(resultCode == Activity.RESULT_CANCELED) {
                            listener.onGoogleAccountReceived("");
                            MRGSLog.d("getGoogleAccountAsync user canceled account choosing");
                        }
                    }
                }
            });

            // The result listener is already registered when the chooser starts. The chooser is
            // limited to the "com.google" account type.
            Intent intent = AccountManager.newChooseAccountIntent(null, null,
                    new String[]{"com.google"}, null, null, null, null);
            activity.startActivityForResult(intent, REQUEST_CODE_CHOOSE_GOOGLE_ACCOUNT);
        }
    }

    @Override
    public String getHwMemoryMax() {
        MRGSLog.function();
        // The first call only schedules a background read and returns the current value, which is
        // still null, so the figure appears on a later call once the task has stored it. The
        // running flag keeps a second scan from being scheduled while one is pending.
        if (_memoryMax == null && !_memoryMaxRunning) {
            _memoryMaxRunning = true;
            MRGSThreadUtil.invokeInBackground(new Runnable() {
                @Override
                public void run() {
                    long memoryMax = 0;
                    long memoryFree = 0;


                    RandomAccessFile reader = null;
                    try {
                        // Parses the first four lines of /proc/meminfo as "Name: value kB". The
                        // first value is taken as total and the other three are summed as free,
                        // both divided by 1024 to turn kB into MB. For example, 3956736 kB total
                        // gives 3864.
                        reader = new RandomAccessFile("/proc/meminfo", "r");
                        long[] memory = new long[4];
                        for (int i = 0; i < 4; i++) {
                            String line = reader.readLine();
                            String[] value = line.split(":");
                            memory[i] = Long.parseLong(value[1].replace("kB", "").trim());
                        }
                        memoryMax = memory[0] / 1024;
                        memoryFree = (memory[1] + memory[2] + memory[3]) / 1024;
                        // The logged rate is used memory as a percentage of total: total 3864 and
                        // free 1932 print 50.
                        MRGSLog.d("total " + memoryMax + " free " + memoryFree + " rate " + (int) (((float) (memoryMax - memoryFree) / (float) memoryMax) * 100f));
                    } catch (Exception ex) {
                        Log.e("MRGService", ex.getMessage(), ex);
                    } finally {
                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (IOException e) {
                                Log.e("MRGService", e.getMessage(), e);
                            }
                        }
                        // Runs even when parsing fails, so a failed scan stores "0". Because the
                        // field is then no longer null, the scan is not retried.
                        DeviceImpl.this._memoryMax = "" + memoryMax;
                        DeviceImpl.this._memoryMaxRunning = false;
                    }

                }
            });
        }
        return _memoryMax;
    }

    @Override
    public String getHwMemoryUse() {
        MRGSLog.function();
        // Computed once and cached until updateHwMemoryUse clears it. Only the first entry of the
        // running-process list is measured, so the map holds one pid and the loop makes one
        // getProcessMemoryInfo call. Total PSS is divided by 1024 to give MB, so 153600 kB gives
        // 150.
        if (_memoryUse == null) {
            ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
            if (list != null) {
                Map<Integer, String> pidMap = new TreeMap<>();
                ActivityManager.RunningAppProcessInfo processInfo = list.get(0);
                pidMap.put(processInfo.pid, processInfo.processName);

                int memory = 0;
                for (Iterator<Integer> it = pidMap.keySet().iterator(); it.hasNext(); ) {
                    Debug.MemoryInfo[] memInfo = am.getProcessMemoryInfo(new int[]{it.next()});
                    if (memInfo != null) {
                        for (Debug.MemoryInfo pidMemoryInfo : memInfo) {
                            memory = pidMemoryInfo.getTotalPss() / 1024;
                        }
                    }
                }

                _memoryUse = memory + "";
            } else {
                // A null process list is cached as "0", and no further lookup happens until
                // updateHwMemoryUse runs.
                _memoryUse = "0";
            }
        }
        return _memoryUse;
    }

    @Override
    public String getLanguage() {
        MRGSLog.function();
        // Not cached, so it follows changes to the default locale.
        return Locale.getDefault().getLanguage();
    }

    @Override
    public String getMacAddressWiFi() {
        MRGSLog.function();
        try {
            // The MAC is read once and upper-cased. Any exception, including a
            // NullPointerException from a null connection info or address, returns an empty string
            // without caching, so the next call tries again.
            if (_macAddress == null) {
                WifiManager wifiMan = (WifiManager)
                        getContext().getApplicationContext().getSystemService(
                                Context.WIFI_SERVICE);
                WifiInfo wifiInf = wifiMan.getConnectionInfo();
                _macAddress = wifiInf.getMacAddress().toUpperCase();
            }
            return _macAddress;
        } catch (Exception ex) {
            return "";
        }
    }

    @Override
    public String getMacAddressWiFiMD5() {
        MRGSLog.function();
        // The empty-string fallback from getMacAddressWiFi is hashed and cached like a real
        // address, so a later successful MAC read does not change the stored hash.
        if (_macAddressMD5 == null) {
            String macAddress = getMacAddressWiFi();
            if (macAddress != null) {
                _macAddressMD5 = MRGS.md5(macAddress);
                return _macAddressMD5;
            }
        }
        return _macAddressMD5;
    }

    @Override
    public String getModel() {
        MRGSLog.function();
        if (_model == null) {
            // Joins manufacturer and model with one space; manufacturer "M" and model "X1" give "M
            // X1".
            _model = Build.MANUFACTURER + " " + Build.MODEL;
        }
        return _model;
    }

    @Override
    public String getName() {
        MRGSLog.function();
        // Same value as getModel, which is why the "name" and "model" entries of getSendDictionary
        // match.
        return getModel();
    }

    @Override
    public void getOpenUDID(final CallbackOpenUDID callback) {
        MRGSLog.function();
        Log.d("MRGSDevice", "getOpenUDID, called with callback = [" + callback + "]");
        // A cached ID is returned synchronously on the caller's thread. Otherwise the callback
        // runs whenever OpenUDID's consumer fires, and that consumer also stores the ID for later
        // calls.
        if (_openUDID != null) {
            Log.d("MRGSDevice", "getOpenUDID, return cached result: " + _openUDID);
            callback.result(_openUDID);
        } else {
            Context appContext = MRGService.getAppContext();
            // Without a context the callback gets null, and nothing is cached, so a later call can
            // still retrieve the ID.
            if (appContext == null) {
                Log.e("MRGSDevice", "Could getOpenUDID because context is null");
                callback.result(null);
            } else {
                OpenUDID.getInstance().retrieveOpenUDID(appContext, new Consumer<String>() {
                    @Override
                    public void accept(String openUDID) {
                        _openUDID = openUDID;
                        callback.result(openUDID);
                    }
                });
            }
        }
    }

    @Override
    public String getPlatform() {
        MRGSLog.function();
        return "Android";
    }

    @Override
    public int getReachability() {
        MRGSLog.function();
        // Not cached: each call queries ConnectivityManager again and returns the 0, 1 or 2 level
        // from getConnectionLevel.
        return getConnectionLevel(getContext());
    }

    @Override
    public float getScreenDpiX() {
        MRGSLog.function();
        // Like the size getters, 0 means unread; the value comes from DisplayMetrics.xdpi.
        if (this.screenDpiX == 0 && getDisplayMetrics() != null) {
            this.screenDpiX = getDisplayMetrics().xdpi;
        }
        return this.screenDpiX;
    }

    @Override
    public float getScreenDpiY() {
        MRGSLog.function();
        if (this.screenDpiY == 0 && getDisplayMetrics() != null) {
            this.screenDpiY = getDisplayMetrics().ydpi;
        }
        return this.screenDpiY;
    }

    @Override
    public int getScreenHeight() {
        MRGSLog.function();
        // Screen size is reported as the application size, because both come from the same
        // DisplayMetrics fields and cached values.
        return getApplicationHeight();
    }

    @Override
    public float getScreenScaleDensity() {
        MRGSLog.function();
        // 0 means unread; the value is DisplayMetrics.scaledDensity, which feeds the
        // "scaleDensity" entry.
        if (screenScaledDensity == 0 && getDisplayMetrics() != null) {
            screenScaledDensity = getDisplayMetrics().scaledDensity;
        }
        return screenScaledDensity;
    }

    @Override
    public int getScreenWidth() {
        MRGSLog.function();
        return getApplicationWidth();
    }

    @Override
    public void getSendDictionary(final Callback callback) {
        MRGSLog.function();
        // The whole map is built inside the OpenUDID callback, so it is assembled, and all getters
        // below run, on whichever thread delivers that ID.
        getOpenUDID(new CallbackOpenUDID() {
            @Override
            public void result(String openUDID) {
                MRGSMap result = new MRGSMap();
                result.addObject("openUDID", openUDID);
                result.addObject("udid", getDeviceIdOrUUID());
                // Optional identifiers are added only when DeviceUtils reports them present, so
                // these keys can be missing from the map.
                if (DeviceUtils.hasAdvertisingId())
                    result.addObject("advertisingIdentifier", DeviceUtils.getAdvertisingId());

                if (DeviceUtils.hasVendorId())
                    result.addObject("identifierForVendor", DeviceUtils.getVendorId());

                result.addObject("language", getLanguage());
                result.addObject("country", getCountry());
                result.addObject("systemVersion", getSystemVersion());
                result.addObject("name", getName());
                result.addObject("model", getModel());
                result.addObject("localizedModel", getModel());
                result.addObject("systemName", getSystemName());
                // On the first dictionary built this can be null, because getHwMemoryMax only
                // starts its background read on that call.
                result.addObject("memoryMax", getHwMemoryMax());
                result.addObject("memoryUse", getHwMemoryUse());
                result.addObject("screenWidth", getScreenWidth());
                result.addObject("screenHeight", getScreenHeight());
                result.addObject("applicationWidth", getApplicationWidth());
                result.addObject("applicationHeight", getApplicationHeight());
                // screenScale is the constant 1, unlike scaleDensity, which comes from
                // DisplayMetrics.
                result.addObject("screenScale", 1);
                result.addObject("scaleDensity", getScreenScaleDensity());
                result.addObject("screenDpiX", getScreenDpiX());
                result.addObject("screenDpiY", getScreenDpiY());
                result.addObject("currentTime", MRGS.timeUnix());
                result.addObject("timeZone", getTimeZone());
                result.addObject("platform", getPlatform());
                result.addObject("reachability", getReachability());
                result.addObject("carrier", getCarrier());
                // testDevice is added only when DeviceUtils reports it, so the key is absent
                // rather than 0 otherwise.
                if (DeviceUtils.isTestDevice()) result.addObject("testDevice", 1);

                // Sent as "1" or "0". It can still be "0" if the background root probe started by
                // isRooted has not finished.
                result.addObject("jailbreak", isRooted() ? "1" : "0");

                callback.callback(result);
            }
        });
    }

    @Override
    public int getStatusBarHeight() {
        MRGSLog.function();
        // Scales 25 by the display density and rounds up; density 2.75 gives ceil(68.75) = 69. It
        // returns 0 when metrics are unavailable.
        return (getDisplayMetrics() != null ? (int) Math.ceil(25 * getDisplayMetrics().density) : 0);
    }

    @Override
    public String getSystemName() {
        MRGSLog.function();
        return DEFAULT_SYSTEM_NAME;
    }

    @Override
    public String getSystemVersion() {
        MRGSLog.function();
        return Build.VERSION.RELEASE;
    }

    @Override
    public String getTimeZone() {
        MRGSLog.function();
        // Takes the default zone's offset at the current instant, so daylight saving is included,
        // and converts milliseconds to minutes. An offset of -210 minutes gives hours 3 and
        // minutes 30 through abs of the truncated quotient and remainder, and the string "-0330";
        // +330 gives "+0530".
        int timeZone = TimeZone.getDefault().getOffset((new Date()).getTime()) / 1000 / 60;
        int hours = Math.abs(timeZone / 60);
        int minutes = Math.abs(timeZone % 60);
        String sign = timeZone >= 0 ? "+" : "-";

        // Locale.ENGLISH keeps the digits ASCII whatever the device's default locale is.
        return String.format(Locale.ENGLISH, "%s%02d%02d", sign, hours, minutes);
    }

    @Override
    public void getVendorId(final Context context, final OnVendorIdCallback callback) {
        MRGSLog.function();
        final String vendorId;
        // Follows the same pattern as the callback form of getAdvertisingId with the vendor ID
        // client. A non-empty stored ID is posted to the UI thread at once; otherwise getInfo runs
        // in the background and either outcome is posted to the UI thread.
        final IdClient client = VendorIdClientWrapper.getClient();
        if (MRGSStringUtils.isNotEmpty(vendorId = client.getId())) {
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(vendorId);
                }
            });
        } else {
            MRGSThreadUtil.invokeInBackground(new Runnable() {
                @Override
                public void run() {
                    try {
                        String vendorId = client.getInfo(context).getId();
                        MRGSThreadUtil.invokeInUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(vendorId);
                            }
                        });
                    } catch (final NoClassDefFoundError err) {
                        // As in the advertising lookup, a missing provider class is reported as a
                        // ClassNotFoundException with the error's message and cause.
                        Log.v("MRGSDevice", "getVendorId failed, cause: " + err.getMessage());
                        MRGSThreadUtil.invokeInUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure(new ClassNotFoundException(err.getMessage(), err.getCause()));
                            }
                        });

                    } catch (final Exception e) {
                        Log.v("MRGSDevice", "getVendorId, fail to retrieve vendor ID: " + e.getMessage());
                        MRGSThreadUtil.invokeInUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure(e);
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public boolean hasVendorId() {
        MRGSLog.function();
        // Reports only what the vendor client currently holds and starts no lookup.
        return VendorIdClientWrapper.getClient().hasId();
    }

    @Override
    public boolean isAdvertisingIdSet() {
        MRGSLog.function();
        // Reports only what the advertising client currently holds; getAdvertisingId(Context,
        // callback) is the path that fetches.
        return AdvertisingIdClientWrapper.getClient().hasId();
    }

    @Override
    public boolean isRooted() {
        MRGSLog.function();
        // The first call stores FALSE and starts the background probe, so it returns false before
        // any check has run. Later calls see TRUE once the probe finds a marker, and the probe
        // never sets the value back to false.
        if (isRooted == null) {
            isRooted = Boolean.FALSE;
            MRGSThreadUtil.invokeInBackground(new Runnable() {
                @Override
                public void run() {
                    // Checks for a Superuser.apk file first, then for an su binary in each PATH
                    // entry, then in a fixed list of directories. A null PATH ends the probe
                    // without trying the fixed list.
                    if (new File("/system/app/Superuser.apk").exists()) {
                        isRooted = Boolean.TRUE;
                        return;
                    }


                    String path = System.getenv("PATH");
                    if (path == null) {
                        return;
                    }

                    String[] paths = path.split(":");
                    if (!isSuExists(paths)) {
                        String[] additionalPaths =
                                new String[]{
                                        "/sbin/",
                                        "/system/bin/",
                                        "/system/xbin/",
                                        "/data/local/xbin/",
                                        "/data/local/bin/",
                                        "/system/sd/xbin/",
                                        "/system/bin/failsafe/", "/data/local/",
                                };

                        if (isSuExists(additionalPaths)) isRooted = Boolean.TRUE;
                    } else {
                        isRooted = Boolean.TRUE;
                    }
                }
            });
        }
        return isRooted;
    }

    @Override
    public void openApplicationDetailsSettings(Context context) {
        MRGSLog.function();
        // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context, and the "package:"
        // URI built from the context's package name selects that app's details page.
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.parse("package:".concat(context.getPackageName()));
        intent.setData(uri);
        context.startActivity(intent);
    }

    @Override
    public void retrieveGoogleAdvertisingId(final AdvertisingIdCallback callback) {
        MRGSLog.function();
        // After a non-null ID has been fetched, later calls post it to the UI thread without a new
        // lookup. A null result is passed to onSuccess but sets the flag false, so the next call
        // fetches again.
        if (hasGoogleAdvertisingId) {
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(googleAdvertisingId);
                }
            });
        } else {
            MRGSThreadUtil.invokeInBackground(new Runnable() {
                @Override
                public void run() {
                    try {
                        final IdClient client = GoogleAdvertisingIdClient.getClient();
                        // Both volatile fields are updated on the background thread before
                        // onSuccess is posted. The posted callback reads the field when it runs
                        // rather than a local copy.
                        googleAdvertisingId = client.getInfo(getContext()).getId();
                        hasGoogleAdvertisingId = googleAdvertisingId != null;
                        MRGSThreadUtil.invokeInUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(googleAdvertisingId);
                            }
                        });
                    } catch (final NoClassDefFoundError err) {
                        // A missing Play Services class arrives as NoClassDefFoundError and is
                        // passed on as a ClassNotFoundException; any other exception reaches
                        // onFailure unchanged.
                        Log.v("MRGSDevice", "retrieveGoogleAdvertisingId " +
                                "failed, Google Play Services not found! Could not retrieve Advertising ID: " + err.getMessage());
                        MRGSThreadUtil.invokeInUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure(new ClassNotFoundException(err.getMessage(), err.getCause()));
                            }
                        });

                    } catch (final Exception e) {
                        Log.v("MRGSDevice", "retrieveGoogleAdvertisingId,"
                                + " fail to retrieve Advertising ID: " + e.getMessage());
                        MRGSThreadUtil.invokeInUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure(e);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Clears the cached figure and recomputes it synchronously on the caller's thread, so the next
     * getHwMemoryUse returns the new reading.
     */
    public void updateHwMemoryUse() {
        _memoryUse = null;
        getHwMemoryUse();
    }
}
