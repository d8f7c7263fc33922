/*
 * Activity stack where every method locks the instance, so push, pop and peek may be called from
 * any thread.
 */
package games.my.mrgs.internal;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The started activities, the latest on top.
 */
class MRGSActivityStack {

    private final List<Activity> activities = new ArrayList<>();

    synchronized void push(Activity activity) {
        activities.add(activity);
    }

    /**
     * Removes the activity wherever it is in the stack.
     */
    synchronized void pop(Activity activity) {
        // Removes one matching entry only, so an activity pushed twice stays until popped twice;
        // popping an absent activity does nothing.
        activities.remove(activity);
    }

    /**
     * @return the latest started activity, or null when none is started
     */
    synchronized Activity peek() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }
}
