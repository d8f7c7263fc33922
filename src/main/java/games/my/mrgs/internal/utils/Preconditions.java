/*
 * Argument checks that return the checked value, so a check can wrap an argument in an assignment.
 */
package games.my.mrgs.internal.utils;

public final class Preconditions {

    private Preconditions() {
    }

    /**
     * @throws NullPointerException with the message when ref is null
     */
    public static <T> T checkNotNull(T ref, String message) {
        if (ref == null) {
            throw new NullPointerException(message);
        }
        return ref;
    }

    /**
     * @throws IllegalArgumentException with the message when value is null or empty
     */
    public static String checkStringNotEmpty(String value, String message) {
        // Both null and "" throw; " " passes, since only length is tested.
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }
}
