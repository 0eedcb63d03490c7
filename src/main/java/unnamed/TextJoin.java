package unnamed;

/**
 * String concatenation.
 */
public final class TextJoin {
    private TextJoin() {
    }

    public static String concat(String first, String second) {
        return first + second;
    }

    public static String concatAll(String... parts) {
        return String.join("", parts);
    }
}
