/*
 * Receives an activity result with its activity, codes and data.
 */
package games.my.mrgs.internal;

import android.app.Activity;
import android.content.Intent;

public interface OnActivityResultListener {
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
