/*
 * Joins any Iterable into text, and takes the first items of any Iterable.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Joining and taking over any Iterable.
 */
public final class ListJoiner {
    private ListJoiner() {
    }

    /**
     * A null separator, prefix or postfix takes its default (", ", "", ""); a null transform
     * writes each item as its text. The mask only records which arguments the caller left out.
     */
    public static String joinToString(Iterable<?> items, CharSequence separator, CharSequence prefix, CharSequence postfix, ValueWriter transform, int mask) {
        StringBuilder builder = new StringBuilder(prefix != null ? prefix : "");
        int count = 0;
        for (Object item : items) {
            // The separator goes before every item except the first. For the items a, b with the
            // defaults the result is "a, b".
            if (++count > 1) {
                builder.append(separator != null ? separator : ", ");
            }
            // TextAppender writes the item, through transform when one is given.
            TextAppender.appendElement(builder, item, transform);
        }
        return builder.append(postfix != null ? postfix : "").toString();
    }

    /**
     * Returns at most count items in iteration order; a count of 0 or less gives an empty list.
     */
    public static <T> List<T> take(int count, Iterable<? extends T> items) {
        List<T> taken = new ArrayList<>();
        for (T item : items) {
            // Iteration stops once count items are taken, so a longer or endless Iterable is not
            // drained.
            if (taken.size() >= count) {
                break;
            }
            taken.add(item);
        }
        return taken;
    }
}
