/*
 * Callbacks for app start and stop and for activity start and stop, each given the activity
 * concerned.
 */
package games.my.mrgs.internal;

import android.app.Activity;

public interface MRGSLifecycleListener {

    void onAppStart(Activity activity);

    void onAppStop(Activity activity);

    void onStart(Activity activity);

    void onStop(Activity activity);
}
