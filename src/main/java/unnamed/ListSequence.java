package unnamed;

import java.util.Iterator;
import java.util.List;

/**
 * The items of a list as a sequence, the start of pruneExpired's chain.
 */
public final class ListSequence implements IterableSequence {
    private final List<?> list;

    public ListSequence(int mode, List<?> list) {
        this.list = list;
    }

    @Override
    public Iterator<?> iterator() {
        return list.iterator();
    }
}
