/*
 * A half-open range of ints that can be iterated more than once, each iterator starting again at
 * start.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The integers from start up to, not including, end.
 */
public final class IntegerRange implements Iterable<Integer> {
    private final int start;
    private final int end;

    public IntegerRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public Iterator<Integer> iterator() {
        return new Iterator<Integer>() {
            private int next = start;

            @Override
            public boolean hasNext() {
                // With end at or below start the range is empty; for example, 3 to 3 yields
                // nothing.
                return next < end;
            }

            @Override
            public Integer next() {
                if (next >= end) {
                    throw new NoSuchElementException();
                }
                // Returns the current value and then advances, so 2 to 5 yields 2, 3 and 4.
                return next++;
            }
        };
    }
}
