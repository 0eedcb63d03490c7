package unnamed;

import java.nio.charset.Charset;

public final class ProtoEncoding {
    public static final Charset CHARSET = TextCharsets.CHARSET;

    private ProtoEncoding() {
    }
}
