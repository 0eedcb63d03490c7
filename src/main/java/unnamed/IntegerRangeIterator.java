package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class IntegerRangeIterator implements Iterator<Integer> {
    public boolean hasMore;
    private int next;
    private final int end;

    public IntegerRangeIterator(int start, int end) {
        this.next = start;
        this.end = end;
        this.hasMore = start < end;
    }

    public int nextInt() {
        if (!hasMore) {
            throw new NoSuchElementException();
        }
        int value = next++;
        hasMore = next < end;
        return value;
    }

    @Override
    public boolean hasNext() {
        return hasMore;
    }

    @Override
    public Integer next() {
        return nextInt();
    }
}
