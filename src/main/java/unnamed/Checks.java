package unnamed;

/**
 * The same throws as Check, under the names the sync code uses.
 */
public final class Checks {
    private Checks() {
    }

    public static void illegalArgument(String message) {
        Check.reject(message);
    }

    public static void illegalState(String message) {
        Check.fail(message);
    }
}
