/*
 * Describes a device identifier source that has a cached part and a fetching part. Callers run
 * getInfo off the main thread to fill the cache, then read getId or hasId anywhere. Ids listed in
 * INVALID_IDS are to be treated as absent.
 */
package games.my.mrgs.internal.identifier;

import android.content.Context;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

/**
 * A source of one device identifier. getId and hasId read what was fetched before; getInfo
 * fetches and blocks, so it must not run on the main thread.
 */
public interface IdClient {

    /**
     * Ids that do not identify a device, such as the zero id given under limited ad tracking.
     */
    Collection<String> INVALID_IDS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "00000000-0000-0000-0000-000000000000")));

    String getId();

    /**
     * NoClassDefFoundError is declared next to Exception, so callers are told that a missing
     * provider library shows up here as an Error.
     */
    Info getInfo(Context context) throws Exception, NoClassDefFoundError;

    boolean hasId();

    interface Info {
        String getId();

        boolean isLimitAdTrackingEnabled();
    }
}
