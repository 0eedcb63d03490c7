/*
 * Small String helpers that return the text unchanged when there is nothing to remove, cut or pad.
 */
package unnamed;

/**
 * Prefix removal, taking the first characters and right padding.
 */
public final class Strings {
    private Strings() {
    }

    public static String removePrefix(String text, String prefix) {
        // Only one leading occurrence is removed, so removePrefix("aab", "a") gives "ab".
        return text.startsWith(prefix) ? text.substring(prefix.length()) : text;
    }

    public static String takeFirst(int count, String text) {
        // Math.min caps the count at the text's length, so takeFirst(5, "abc") gives "abc". A
        // negative count still makes substring throw.
        return text.substring(0, Math.min(count, text.length()));
    }

    /**
     * For example, ("5", 6, '0') gives "500000".
     */
    public static String padEnd(String text, int length, char padding) {
        StringBuilder builder = new StringBuilder(text);
        // Text that is already at or beyond the requested length comes back as it is and is never
        // cut.
        while (builder.length() < length) {
            builder.append(padding);
        }
        return builder.toString();
    }
}
