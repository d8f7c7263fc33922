/*
 * Stores the app id and secret, reads the app version from the package manager, and tracks
 * sessions: endSession adds elapsed seconds to a total in user defaults, and dateChange splits a
 * session when the day changes. registerApplication keeps a one-time flag in the same user
 * defaults. Session fields are guarded by the instance lock, while the id and secret are volatile
 * for unlocked reads.
 */
package games.my.mrgs.internal;

import android.content.Context;
import android.content.pm.PackageInfo;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGService;

import java.util.Calendar;

/**
 * Holds the credentials given at init and the current session. The constructor neither logs nor
 * touches MRGService.
 */
public final class MRGSApplicationImpl extends MRGSApplication {

    /**
     * Total seconds of all ended sessions, stored as an Integer.
     */
    private static final String ALL_SESSION_KEY = "allSessionKey";
    private static final String REGISTERED_KEY = "MRGSApplicationRegistered";

    private volatile String appId;
    private volatile String appSecret;

    private String sessionId;
    /**
     * Start time in Unix seconds; 0 means no session is running, and endSession and dateChange
     * then do nothing.
     */
    private int sessionStart = 0;

    @Override
    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    @Override
    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    @Override
    public String getApplicationVersion() {
        PackageInfo info = getPackageInfo();
        // Null when there is no app context or the package lookup fails.
        return info != null ? info.versionName : null;
    }

    @Override
    public String getApplicationBuild() {
        PackageInfo info = getPackageInfo();
        return info != null ? String.valueOf(info.versionCode) : null;
    }

    private PackageInfo getPackageInfo() {
        Context context = MRGService.getAppContext();
        if (context == null) {
            return null;
        }
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    public synchronized String getSessionId() {
        return sessionId;
    }

    /**
     * Starts a new session with a new id.
     */
    public synchronized void startSession() {
        sessionId = MRGS.generateUniqueId();
        sessionStart = MRGS.timeUnix();
    }

    /**
     * Adds the length of the current session, in seconds, to the stored total.
     */
    public synchronized void endSession() {
        if (sessionStart == 0) {
            return;
        }
        int total = MRGS.getUserDefaults(ALL_SESSION_KEY, 0);
        // A session started at 1000 and ended at 1600 adds 600 to the stored total; the reset to 0
        // below makes a second endSession a no-op.
        MRGS.setUserDefaults(ALL_SESSION_KEY, total + (MRGS.timeUnix() - sessionStart));
        sessionStart = 0;
    }

    /**
     * Ends the current session and starts a new one once the calendar day has changed.
     */
    public synchronized void dateChange() {
        if (sessionStart == 0) {
            return;
        }
        Calendar started = Calendar.getInstance();
        // 1000L makes the product a long; seconds times 1000 in int would overflow for current
        // Unix times.
        started.setTimeInMillis(sessionStart * 1000L);
        Calendar now = Calendar.getInstance();
        // Days are compared in the device's default time zone, so a session started at 23:50 and
        // checked at 00:10 is ended, and a new one starts with a new id.
        if (started.get(Calendar.YEAR) != now.get(Calendar.YEAR)
            || started.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR)) {
            endSession();
            startSession();
        }
    }

    /**
     * @return true only the first time on this install, false on every later call
     */
    public synchronized boolean registerApplication() {
        boolean registered = MRGS.getUserDefaults(REGISTERED_KEY, false);
        if (registered) {
            return false;
        }
        MRGS.setUserDefaults(REGISTERED_KEY, true);
        return true;
    }
}
