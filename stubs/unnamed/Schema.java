/* Stand-in for the Wear data layer (Play services): writes messages of one class. */
package unnamed;

import java.io.IOException;

public final class Schema {
    private final Class<? extends ProtoMessage> type;

    Schema(Class<? extends ProtoMessage> type) {
        this.type = type;
    }

    public void writeTo(ProtoMessage message, WriterAdapter adapter) throws IOException {
        type.cast(message).writeTo(adapter.output);
    }
}
