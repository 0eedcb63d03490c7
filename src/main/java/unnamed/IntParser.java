/*
 * Turns text into an Integer, giving null instead of throwing.
 */
package unnamed;

public final class IntParser {
    private IntParser() {
    }

    /**
     * Null for "" or any text that is not a decimal int.
     */
    public static Integer parseOrNull(String text) {
        try {
            // Integer.parseInt throws NumberFormatException for null as well, so null input also
            // returns null. A leading sign is accepted, so "+5" gives 5.
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
