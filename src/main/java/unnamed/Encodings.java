package unnamed;

import java.nio.charset.Charset;

public final class Encodings {
    public static final Charset DEFAULT = TextCharsets.CHARSET;

    private Encodings() {
    }
}
