/*
 * Gives one shared watcher, created lazily as an ActivityLifecycleWatcher. A caller sets a single
 * listener, which hears activity start and stop events.
 */
package games.my.mrgs.internal.lifecycle;

import android.app.Activity;

/**
 * Tells its listener when activities start and stop.
 */
public abstract class LifecycleWatcher {

    /**
     * Volatile so the double-checked creation below shows a fully built watcher to every thread.
     */
    private static volatile LifecycleWatcher instance;

    public static LifecycleWatcher getInstance() {
        if (instance == null) {
            synchronized (LifecycleWatcher.class) {
                if (instance == null) {
                    instance = new ActivityLifecycleWatcher();
                }
            }
        }
        return instance;
    }

    /**
     * Takes a single listener rather than a list of them.
     */
    public abstract void setOnLifecycleListener(OnLifecycleListener listener);

    public interface OnLifecycleListener {
        void onActivityStarted(Activity activity);

        void onActivityStopped(Activity activity);
    }
}
