/*
 * Generic single-value store: read returns the kept entry, save hands over a new one.
 */
package games.my.mrgs.billing.internal;

/**
 * Persists one entry of type T.
 */
public interface Storage<T> {
    T read();
    void save(T entry);
}
