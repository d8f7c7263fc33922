/*
 * Base for modules that need lifecycle events: every listener method has an empty body, and the
 * MRGSModule methods are left to the subclass.
 */
package games.my.mrgs.internal;

import android.app.Activity;

/**
 * A module that receives lifecycle events; it overrides only those it needs.
 */
public abstract class MRGSLifecycleModule implements MRGSModule, MRGSLifecycleListener {

    protected MRGSLifecycleModule() {
    }

    @Override
    public void onAppStart(Activity activity) {
    }

    @Override
    public void onAppStop(Activity activity) {
    }

    @Override
    public void onStart(Activity activity) {
    }

    @Override
    public void onStop(Activity activity) {
    }
}
