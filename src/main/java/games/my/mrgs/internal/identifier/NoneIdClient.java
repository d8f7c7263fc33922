/*
 * Stands in where no identifier collector exists: it never yields an id, and getInfo returns one
 * shared Info with a null id and limited ad tracking reported as true, so OpenUDID's empty-id
 * check passes over it.
 */
package games.my.mrgs.internal.identifier;

import android.content.Context;

// Client stub for not available identifier collectors
final class NoneIdClient implements IdClient {

    private final Info NONE = new Info() {
        @Override
        public String getId() {
            return null;
        }

        @Override
        public boolean isLimitAdTrackingEnabled() {
            return true;
        }
    };

    @Override
    public String getId() {
        return null;
    }

    @Override
    public Info getInfo(Context context) throws Exception, NoClassDefFoundError {
        return NONE;
    }

    @Override
    public boolean hasId() {
        return false;
    }
}
