package unnamed;

import java.util.List;

public final class ListSorter {
    private ListSorter() {
    }

    /**
     * Sorts in natural order; the items must be Comparable with each other.
     */
    public static void sort(List<?> list) {
        list.sort(null);
    }
}
