/* Stand-in for the Wear data layer (Play services): the DataMap message, entries = field 1. */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class DataMapProto extends ProtoMessage {
    static final int ENTRIES = 1;

    private List<DataEntryProto> entries = new ArrayList<>();

    private DataMapProto() {
    }

    static ProtoBuilder newBuilder() {
        return new ProtoBuilder(new DataMapProto());
    }

    static void setEntries(DataMapProto message, List<?> entries) {
        List<DataEntryProto> copy = new ArrayList<>();
        for (Object entry : entries) {
            copy.add((DataEntryProto) entry);
        }
        message.entries = copy;
    }

    @Override
    public int getSerializedSize() {
        int size = 0;
        for (DataEntryProto entry : entries) {
            size += messageFieldSize(ENTRIES, entry);
        }
        return size;
    }

    @Override
    void writeTo(ByteArrayWriter out) throws IOException {
        for (DataEntryProto entry : entries) {
            out.writeMessage(ENTRIES, entry);
        }
    }

    @Override
    ProtoMessage copy() {
        DataMapProto copy = new DataMapProto();
        copy.entries = new ArrayList<>(entries);
        return copy;
    }
}
