/*
 * Generic helpers over collections: map passes each element through a mapper into a new list of
 * the same size, and find scans for an element that a two-argument predicate matches against a
 * given condition.
 */
package games.my.mrgs.utils;

import games.my.mrgs.utils.optional.Function;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MRGSCollections {
    public interface Predicate<T, U> {
        boolean match(T left, U right);
    }

    public static <T, R> List<R> map(Collection<T> col, Function<T, R> mapper) {
        List<R> result = new ArrayList<>(col.size());
        for (T item : col) {
            result.add(mapper.apply(item));
        }
        return result;
    }

    /**
     * Returns at the first match, so when several elements match, the earliest in iteration order
     * wins. An empty collection or no match gives an empty Optional.
     */
    public static <T, U> Optional<T> find(Collection<T> col, U condition, Predicate<T, U> match) {
        for (T item : col) {
            if (match.match(item, condition)) return Optional.of(item);
        }
        return Optional.empty();
    }
}
