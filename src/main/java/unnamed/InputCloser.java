package unnamed;

import java.io.InputStream;

public final class InputCloser {
    private InputCloser() {
    }

    public static void closeFinally(InputStream stream, Throwable cause) {
        StreamCloser.closeFinally(stream, cause);
    }
}
