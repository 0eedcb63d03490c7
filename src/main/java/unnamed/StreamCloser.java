/*
 * Helps a try/finally block close a stream without hiding the exception that ended the block.
 */
package unnamed;

import java.io.Closeable;

public final class StreamCloser {
    private StreamCloser() {
    }

    /**
     * Closes a stream that may be null. After a failure (cause not null) a close failure is
     * added to the cause as suppressed; otherwise it is thrown as it is.
     */
    public static void closeFinally(Closeable closeable, Throwable cause) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Throwable thrown) {
            if (cause == null) {
                // sneakyThrow lets a checked exception from close leave this method without
                // appearing in its throws clause. The throw keyword here is never reached, because
                // sneakyThrow always throws.
                throw sneakyThrow(thrown);
            }
            cause.addSuppressed(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so any Throwable, checked or not, is rethrown as the same
        // object.
        throw (T) thrown;
    }
}
