/*
 * Callers pass a ResultCallback to collect, and the loader later calls onSuccess with the loaded
 * value or onFailed with an MRGSError.
 */
package games.my.mrgs.billing.internal;

import games.my.mrgs.MRGSError;

/**
 * One-shot asynchronous loader. It reports exactly once, through the given callback.
 */
public interface Collector<T> {

    void collect(ResultCallback<T> callback);

    interface ResultCallback<T> {
        void onSuccess(T result);
        void onFailed(MRGSError error);
    }
}
