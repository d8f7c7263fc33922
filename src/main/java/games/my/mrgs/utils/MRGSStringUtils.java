/*
 * Null-tolerant string helpers for emptiness checks, capitalizing, masking long credentials, and
 * joining arrays or collections with a separator.
 */
package games.my.mrgs.utils;

import java.util.Collection;
import java.util.Iterator;

public class MRGSStringUtils {
    public static String capitalize(String str) {
        if (isNotEmpty(str)) {
            // Upper-cases the first character and lower-cases the rest, so "hELLO" becomes
            // "Hello". Null and "" come back unchanged.
            return String.valueOf(str.charAt(0)).toUpperCase() + String.valueOf(str.subSequence(1, str.length())).toLowerCase();
        }
        return str;
    }

    /**
     * Keeps the first and last four characters around "...", so "abcdefghij" gives "abcd...ghij".
     * Strings of eight characters or fewer are returned whole, since masking them would hide
     * nothing.
     */
    public static String cutCredentials(final String str) {
        if (isEmpty(str))
            return str;
        if (str.length() <= 8)
            return str;
        return new StringBuilder(str.substring(0, 4)).append("...").append(str.substring(str.length() - 4)).toString();
    }

    /**
     * Check the empty string
     * <p>
     * <p>null String or zero length.</p>
     * It is equivalent: s == null || s.length() == 0
     *
     * @param cs - CharSequence
     * @return - is empty
     */
    public static boolean isEmpty(CharSequence cs) {
        return cs == null || cs.length() == 0;
    }

    /**
     * Check for non empty {@link #isEmpty(CharSequence)}
     *
     * @param charSequence - {@link CharSequence}
     * @return - returns <code>true</code> if charSequence is not empty
     */
    public static boolean isNotEmpty(final CharSequence charSequence) {
        return !isEmpty(charSequence);
    }

    /**
     * Tokens go through StringBuilder.append, so null elements appear as "null". An empty array
     * gives "", and the delimiter goes only between tokens.
     */
    public static String join(CharSequence delimiter, Object[] tokens) {
        int length = tokens.length;
        if (length == 0) {
            return "";
        }
        StringBuilder tokenBuilder = new StringBuilder();
        tokenBuilder.append(tokens[0]);
        for (int i = 1; i < length; i++) {
            tokenBuilder.append(delimiter);
            tokenBuilder.append(tokens[i]);
        }
        return tokenBuilder.toString();
    }

    public static String join(Collection<String> collection, String separator) {
        // A null collection yields "" instead of throwing. The separator is added only when
        // another element follows.
        if (collection == null) return "";

        StringBuilder stringBuilder = new StringBuilder();
        Iterator<String> iter = collection.iterator();
        while (iter.hasNext()) {
            stringBuilder.append(iter.next());
            if (iter.hasNext()) {
                stringBuilder.append(separator);
            }
        }
        return stringBuilder.toString();
    }
}
