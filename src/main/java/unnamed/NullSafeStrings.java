package unnamed;

/**
 * Equality that treats two nulls as equal and a null and a value as different.
 */
public final class NullSafeStrings {
    private NullSafeStrings() {
    }

    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }
}
