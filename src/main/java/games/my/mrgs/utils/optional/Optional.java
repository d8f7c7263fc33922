/*
 * Holds one value that may be absent, with null standing for absence. It is created through of,
 * ofNullable or empty, and all empty instances are the one shared EMPTY. Callers test with
 * isPresent, read with get or the orElse methods, or transform with map, which keeps a missing
 * value missing.
 */
package games.my.mrgs.utils.optional;

import java.util.NoSuchElementException;

/**
 * A value that may be absent.
 */
public final class Optional<T> {

    /**
     * A single shared empty instance; holding null makes it valid for every type T.
     */
    private static final Optional<?> EMPTY = new Optional<>(null);

    private final T value;

    private Optional(T value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public static <T> Optional<T> empty() {
        // The unchecked cast is harmless because EMPTY holds no value of any type.
        return (Optional<T>) EMPTY;
    }

    /**
     * @throws NullPointerException when value is null
     */
    public static <T> Optional<T> of(T value) {
        if (value == null) {
            throw new NullPointerException("value cannot be null");
        }
        return new Optional<>(value);
    }

    public static <T> Optional<T> ofNullable(T value) {
        // Null gives the shared EMPTY rather than a new object.
        return value == null ? Optional.<T>empty() : new Optional<>(value);
    }

    /**
     * @throws NoSuchElementException when no value is present
     */
    public T get() {
        if (value == null) {
            throw new NoSuchElementException("No value present");
        }
        return value;
    }

    public boolean isPresent() {
        return value != null;
    }

    public void ifPresent(Consumer<? super T> consumer) {
        if (value != null) {
            consumer.accept(value);
        }
    }

    public T orElse(T other) {
        return value != null ? value : other;
    }

    public T orElseGet(Supplier<? extends T> other) {
        // The supplier is called only when the value is absent.
        return value != null ? value : other.get();
    }

    public <U> Optional<U> map(Function<? super T, ? extends U> mapper) {
        // If the mapper returns null, the result is empty; for example, mapping with a lookup that
        // finds nothing gives Optional.empty.
        return value != null ? Optional.<U>ofNullable(mapper.apply(value)) : Optional.<U>empty();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Optional)) {
            return false;
        }
        // Compares the held values with Nulls.equals, so two empty Optionals are equal.
        return Nulls.equals(value, ((Optional<?>) obj).value);
    }

    @Override
    public int hashCode() {
        // An empty Optional hashes to 0, in line with equals.
        return value != null ? value.hashCode() : 0;
    }

    @Override
    public String toString() {
        return value != null ? "Optional[" + value + "]" : "Optional.empty";
    }
}
