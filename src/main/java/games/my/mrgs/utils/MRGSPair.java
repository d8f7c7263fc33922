package games.my.mrgs.utils;

/**
 * Class provide simple pair of objects.
 */
public class MRGSPair<F, S> {
    public final F first;
    public final S second;

    /**
     * Constructor
     *
     * @param first  - first object
     * @param second - second object
     */
    public MRGSPair(final F first, final S second) {
        super();
        this.first = first;
        this.second = second;
    }

    /**
     * Return new instance of MRGSPair
     *
     * @param a - any object
     * @param b - any object
     * @return pair
     */
    public static <A, B> MRGSPair<A, B> create(A a, B b) {
        return new MRGSPair<A, B>(a, b);
    }

    private boolean objectsEquals(Object a, Object b) {
        // Null-safe equality, where two nulls are equal.
        return (a == b) || (a != null && a.equals(b));
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof MRGSPair) {
            MRGSPair p = (MRGSPair) o;
            return objectsEquals(p.first, first) && objectsEquals(p.second, second);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Combines the hashes with XOR and counts null as 0, consistent with equals. (a, b) and
        // (b, a) get the same hash.
        return (first == null ? 0 : first.hashCode()) ^ (second == null ? 0 : second.hashCode());
    }

    @Override
    public String toString() {
        // create(1, "x") prints "Pair{1 x}".
        return "Pair{" + "" + first + " " + second + "}";
    }
}
