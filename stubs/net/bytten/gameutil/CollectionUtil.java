// Small replacement for the maker's utility library, written from the scripts' calls.
package net.bytten.gameutil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public final class CollectionUtil {
    private CollectionUtil() {}

    /** Some element of the collection (the first one its iterator gives), or null if empty. */
    public static <T> T getOne(Collection<T> items) {
        for (T t : items) return t;
        return null;
    }

    /** A new list of the items in the comparator's order; the input is left alone. */
    public static <T> List<T> sorted(Collection<T> items, Comparator<? super T> order) {
        List<T> out = new ArrayList<>(items);
        out.sort(order);
        return out;
    }
}
