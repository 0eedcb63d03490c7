/*
 * reject raises IllegalArgumentException and fail raises IllegalStateException, optionally with a
 * cause. Neither method ever returns normally.
 */
package unnamed;

/**
 * Throws for a failed requirement (reject) or a failed state check (fail).
 */
public final class Check {
    private Check() {
    }

    public static void reject(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void fail(String message) {
        throw new IllegalStateException(message);
    }

    public static void fail(String message, Throwable cause) {
        throw new IllegalStateException(message, cause);
    }
}
