package unnamed;

import java.util.Iterator;

public final class IndexRange extends IntegerRange {
    public IndexRange(int start, int end) {
        super(start, end);
    }

    @Override
    public Iterator<Integer> iterator() {
        return new IndexIterator(start, end);
    }
}
