package games.my.mrgs.utils.optional;

/**
 * An action on two values that returns nothing.
 */
public interface BiConsumer<T, U> {
    void accept(T t, U u);
}
