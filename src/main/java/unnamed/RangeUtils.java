/*
 * Builds the half-open range from start up to, but not including, end.
 */
package unnamed;

public final class RangeUtils {
    private RangeUtils() {
    }

    public static IntegerRange until(int start, int end) {
        return new IntegerRange(start, end);
    }
}
