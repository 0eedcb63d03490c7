package unnamed;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public final class IteratorUtils {
    private IteratorUtils() {
    }

    public static IteratorSequence asSequence(Iterator<?> iterator) {
        return new IteratorSequence(iterator);
    }

    public static Set<Object> toSet(IterableSequence sequence) {
        Set<Object> set = new LinkedHashSet<>();
        for (Iterator<?> items = sequence.iterator(); items.hasNext();) {
            set.add(items.next());
        }
        return set;
    }
}
