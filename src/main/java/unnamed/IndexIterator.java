package unnamed;

public final class IndexIterator extends IntegerRangeIterator {
    public IndexIterator(int start, int end) {
        super(start, end);
    }
}
