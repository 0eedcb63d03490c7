package unnamed;

import java.util.Iterator;

/**
 * The integers from start up to, not including, end.
 */
public class IntegerRange implements Iterable<Integer> {
    protected final int start;
    protected final int end;

    public IntegerRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public Iterator<Integer> iterator() {
        return new IntegerRangeIterator(start, end);
    }
}
