package unnamed;

public final class Ranges {
    private Ranges() {
    }

    public static IndexRange until(int start, int end) {
        return new IndexRange(start, end);
    }
}
