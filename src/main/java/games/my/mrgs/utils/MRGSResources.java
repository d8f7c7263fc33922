/*
 * Looks up Android resource ids by name in the app's own package, for drawables, layouts, strings
 * and view ids. Each lookup returns ID_NULL when the name is null or empty or the context is null.
 * getIdentifier also returns 0 when no resource has that name, so callers test for 0 in both
 * cases.
 */
package games.my.mrgs.utils;

import android.content.Context;

public final class MRGSResources {
    /**
     * Zero is never a valid resource id, which is why it marks a missing one.
     */
    public static final int ID_NULL = 0; // android.content.res.Resources.ID_NULL

    private MRGSResources() {
    }

    public static int getDrawableIdByName(final Context context, final String name) {
        return !MRGSStringUtils.isEmpty(name) && context != null
                ? context.getResources().getIdentifier(name, "drawable", context.getPackageName())
                : MRGSResources.ID_NULL;
    }

    public static int getLayoutByName(final Context context, final String name) {
        return !MRGSStringUtils.isEmpty(name) && context != null
                ? context.getResources().getIdentifier(name, "layout", context.getPackageName())
                : MRGSResources.ID_NULL;
    }

    public static int getStringIdByName(final Context context, final String name) {
        return !MRGSStringUtils.isEmpty(name) && context != null
                ? context.getResources().getIdentifier(name, "string", context.getPackageName())
                : MRGSResources.ID_NULL;
    }

    public static int getViewIdByName(Context context, final String name) {
        return !MRGSStringUtils.isEmpty(name) && context != null
                ? context.getResources().getIdentifier(name, "id", context.getPackageName())
                : MRGSResources.ID_NULL;
    }
}
