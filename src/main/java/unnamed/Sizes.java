package unnamed;

import java.util.Collection;

public final class Sizes {
    private Sizes() {
    }

    /**
     * A collection's size, else 10 as a first capacity.
     */
    public static int sizeOrDefault(Iterable<?> items) {
        return items instanceof Collection ? ((Collection<?>) items).size() : 10;
    }
}
