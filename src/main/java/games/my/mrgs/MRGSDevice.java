/*
 * Abstract facade for device, identity, network and screen queries, with one shared instance that
 * is always a DeviceImpl. Callers get it through getInstance and call the abstract methods.
 * Methods that take a callback or listener deliver their result through the nested interfaces,
 * while the rest return their value directly.
 */
package games.my.mrgs;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.internal.DeviceImpl;
import games.my.mrgs.utils.optional.BiConsumer;

public abstract class MRGSDevice
{
    protected static final String TAG = "MRGSDevice";

    /**
     * volatile is needed for the double-checked locking below, so that a thread which sees a
     * non-null reference also sees a fully constructed DeviceImpl.
     */
    private static volatile MRGSDevice instance;

    public static MRGSDevice getInstance()
    {
        // The first check skips locking once the instance exists. The second check, inside the
        // lock, stops two racing threads from each creating a DeviceImpl.
        if(instance == null)
        {
            synchronized(MRGSDevice.class)
            {
                if(instance == null)
                {
                    instance = new DeviceImpl();
                }
            }
        }
        return instance;
    }

    public abstract boolean isRooted();

    /**
     * Receives the result of getOpenUDID.
     */
    public interface CallbackOpenUDID
    {
        void result(String openUDID);
    }

    public abstract void getGeoIpInfo(BiConsumer<MRGSGeoIpInfo, MRGSError> handler);

    public abstract String getAdvertisingId();

    public abstract boolean isAdvertisingIdSet();

    /**
     * Used by retrieveGoogleAdvertisingId and by the getAdvertisingId(Context, ...) overload. The
     * no-argument getAdvertisingId returns its value directly.
     */
    public interface AdvertisingIdCallback
    {
        void onSuccess(String advertisingId);

        void onFailure(Exception e);
    }

    /**
     * Receives the result of getVendorId, which reports either a vendor id or the exception that
     * stopped it.
     */
    public interface OnVendorIdCallback
    {
        void onSuccess(String vendorId);

        void onFailure(Exception exception);
    }

    public abstract void retrieveGoogleAdvertisingId(AdvertisingIdCallback callback);
    public abstract void getAdvertisingId(Context context, AdvertisingIdCallback onAdvertisingIdRetrieved);
    public abstract void getVendorId(Context context, OnVendorIdCallback callback);
    public abstract boolean hasVendorId();
    public abstract void getOpenUDID(CallbackOpenUDID handler);
    public abstract void getSendDictionary(Callback handler);
    public abstract String getPlatform();
    public abstract int getReachability();
    public abstract String getCarrier();
    public abstract String getCountry();
    public abstract String getTimeZone();
    public abstract String getAndroidId();
    public abstract String getBuildSerial();

    /**
     * Receives the untyped result of getSendDictionary.
     */
    public interface Callback
    {
        void callback(Object params);
    }
    
    /**
     * Receives the account name from getGoogleAccountAsync.
     */
    public static interface MRGSGoogleAccountListener
    {
        public void onGoogleAccountReceived(String accountName);
    }
    
    public abstract void getGoogleAccountAsync(Activity activity, MRGSGoogleAccountListener listener);

    public abstract String getName();
    public abstract String getModel();
    public abstract String getLanguage();
    public abstract String getSystemName();
    public abstract String getSystemVersion();

    public abstract String getHwMemoryUse();
    public abstract String getHwMemoryMax();

    public abstract int getStatusBarHeight();
    public abstract int getScreenHeight();
    public abstract int getScreenWidth();
    public abstract int getApplicationHeight();
    public abstract int getApplicationWidth();
    public abstract float getScreenDpiX();
    public abstract float getScreenDpiY();
    public abstract float getScreenScaleDensity();

    public abstract String getMacAddressWiFi();
    public abstract String getMacAddressWiFiMD5();
    
    public abstract void openApplicationDetailsSettings(Context context);
}
