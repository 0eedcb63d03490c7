package unnamed;

import java.util.Iterator;

/**
 * A sequence over an iterator that is already open; it can be read once.
 */
public final class IteratorSequence implements IterableSequence {
    private final Iterator<?> iterator;

    public IteratorSequence(Iterator<?> iterator) {
        this.iterator = iterator;
    }

    @Override
    public Iterator<?> iterator() {
        return iterator;
    }
}
