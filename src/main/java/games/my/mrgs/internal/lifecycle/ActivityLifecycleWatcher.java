/*
 * Relays activity start and stop callbacks from the Application to a single OnLifecycleListener.
 * Until a listener is set, the most recent start event is held in missedOnStartEvent and replayed
 * once setOnLifecycleListener is called. Stop events that arrive without a listener are only
 * logged.
 */
package games.my.mrgs.internal.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

public class ActivityLifecycleWatcher extends LifecycleWatcher {

    private static final String TAG = ActivityLifecycleWatcher.class.getSimpleName();

    private OnLifecycleListener lifecycleListener;
    /**
     * Holds only the latest start seen while no listener was set; each new one overwrites the
     * previous one.
     */
    private Activity missedOnStartEvent;

    public void registerActivityLifecycle(Application application) {

        final ActivityLifecycleWatcher watcher = this;

        // Each call adds another callback object to the application, so calling this twice makes
        // every event reach the listener twice.
        application.registerActivityLifecycleCallbacks(new ActivityLifecycleAdapter() {

            @Override
            public void onActivityStarted(Activity activity) {
                watcher.onActivityStarted(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                watcher.onActivityStopped(activity);
            }
        });
    }

    private void onActivityStarted(Activity activity) {

        if (lifecycleListener != null) {
            Log.v(TAG, "onActivityStarted with activity: " + activity);
            lifecycleListener.onActivityStarted(activity);
        } else {
            Log.v(TAG, "onActivityStarted and the listener is null, activity: " + activity);
            missedOnStartEvent = activity;
        }
    }

    private void onActivityStopped(Activity activity) {

        if (lifecycleListener != null) {
            Log.v(TAG, "onActivityStopped with activity: " + activity);
            lifecycleListener.onActivityStopped(activity);
        } else {
            Log.v(TAG, "onActivityStopped and the listener is null");
        }
    }

    @Override
    public void setOnLifecycleListener(OnLifecycleListener lifecycleListener) {
        this.lifecycleListener = lifecycleListener;
        // Replays a buffered start at once; passing null makes later starts buffer again.
        sendMissedEvents();
    }


    private void sendMissedEvents() {
        if (lifecycleListener != null && missedOnStartEvent != null) {
            Log.v(TAG, "sendMissedEvents() with activity: " + missedOnStartEvent);
            lifecycleListener.onActivityStarted(missedOnStartEvent);
            // Cleared so that the same start is replayed at most once.
            missedOnStartEvent = null;
        }
    }
}
