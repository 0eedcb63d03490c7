package unnamed;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * UTF-8, the charset of the state file and of every payload.
 */
public final class TextCharsets {
    public static final Charset CHARSET = StandardCharsets.UTF_8;
    public static final Charset PAYLOAD_CHARSET = CHARSET;

    private TextCharsets() {
    }
}
