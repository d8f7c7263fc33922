/*
 * A single method that yields a value of type T on demand.
 */
package games.my.mrgs.utils.optional;

public interface Supplier<T> {
    T get();
}
