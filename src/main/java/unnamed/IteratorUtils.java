/*
 * Drains the iterator into an insertion-ordered set.
 */
package unnamed;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public final class IteratorUtils {
    private IteratorUtils() {
    }

    public static Set<Object> toSet(Iterator<?> items) {
        Set<Object> set = new LinkedHashSet<>();
        while (items.hasNext()) {
            // A repeated item keeps the position where it first appeared.
            set.add(items.next());
        }
        return set;
    }
}
