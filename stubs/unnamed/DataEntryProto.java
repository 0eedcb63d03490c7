/* Stand-in for the Wear data layer (Play services): one DataMap entry, key = 1, value = 2. */
package unnamed;

import com.google.protobuf.CodedOutputStream;

import java.io.IOException;
import java.util.Objects;

public final class DataEntryProto extends ProtoMessage {
    static final int KEY = 1;
    static final int VALUE = 2;

    private String key;
    private ProtoValue value;

    private DataEntryProto() {
    }

    static ProtoBuilder newBuilder() {
        return new ProtoBuilder(new DataEntryProto());
    }

    static void setKey(DataEntryProto entry, String key) {
        entry.key = Objects.requireNonNull(key);
    }

    static void setValue(DataEntryProto entry, ProtoValue value) {
        entry.value = Objects.requireNonNull(value);
    }

    @Override
    public int getSerializedSize() {
        int size = 0;
        if (key != null) {
            size += CodedOutputStream.computeStringSize(KEY, key);
        }
        if (value != null) {
            size += messageFieldSize(VALUE, value);
        }
        return size;
    }

    @Override
    void writeTo(ByteArrayWriter out) throws IOException {
        if (key != null) {
            out.writeString(KEY, key);
        }
        if (value != null) {
            out.writeMessage(VALUE, value);
        }
    }

    @Override
    ProtoMessage copy() {
        DataEntryProto copy = new DataEntryProto();
        copy.key = key;
        copy.value = value;
        return copy;
    }
}
