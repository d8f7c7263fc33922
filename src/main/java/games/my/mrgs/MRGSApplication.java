/*
 * Lazily creates one MRGSApplicationImpl behind getInstance and exposes the app id and secret
 * together with the package's version name and code.
 */
package games.my.mrgs;

import games.my.mrgs.internal.MRGSApplicationImpl;

/**
 * The application as the SDK knows it: its MRGS credentials and its installed version.
 */
public abstract class MRGSApplication {

    private static volatile MRGSApplication instance;

    public static MRGSApplication getInstance() {
        // The volatile field lets this unlocked first check see a fully built instance, and the
        // second check inside the lock stops two threads from each creating one.
        if (instance == null) {
            synchronized (MRGSApplication.class) {
                if (instance == null) {
                    instance = new MRGSApplicationImpl();
                }
            }
        }
        return instance;
    }

    public abstract String getAppId();

    public abstract String getAppSecret();

    /**
     * @return versionName of the application package, or null when it can't be read
     */
    public abstract String getApplicationVersion();

    /**
     * @return versionCode of the application package as a string, or null when it can't be read
     */
    public abstract String getApplicationBuild();
}
