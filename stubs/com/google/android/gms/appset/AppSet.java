// Stand-in for the Google Play services App Set API on a device without Google Play services.
package com.google.android.gms.appset;

import android.content.Context;

import com.google.android.gms.tasks.Task;

public final class AppSet {

    private AppSet() {
    }

    public static AppSetIdClient getClient(Context context) {
        return () -> Task.forException(new IllegalStateException("Google Play services are not available"));
    }
}
