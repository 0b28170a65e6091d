// Small replacement for the maker's utility library, written from the scripts' calls.
package net.bytten.gameutil;

public final class StringUtil {
    private StringUtil() {}

    /** The items' toString() values with {@code separator} between them. */
    public static String join(String separator, Iterable<?> items) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Object o : items) {
            if (!first) sb.append(separator);
            sb.append(o);
            first = false;
        }
        return sb.toString();
    }
}
