package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Predicate;

/**
 * Lazily keeps the items of the source that the filter accepts: the filter runs only as the
 * iterator is read.
 */
public final class SequenceStage implements IterableSequence {
    private final IterableSequence source;
    private final Predicate<Object> filter;

    public SequenceStage(IterableSequence source, Predicate<Object> filter, int mode) {
        this.source = source;
        this.filter = filter;
    }

    @Override
    public Iterator<Object> iterator() {
        Iterator<?> items = source.iterator();
        return new Iterator<Object>() {
            private Object pending;
            private boolean ready;

            @Override
            public boolean hasNext() {
                while (!ready && items.hasNext()) {
                    Object item = items.next();
                    if (filter.test(item)) {
                        pending = item;
                        ready = true;
                    }
                }
                return ready;
            }

            @Override
            public Object next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                ready = false;
                return pending;
            }
        };
    }
}
