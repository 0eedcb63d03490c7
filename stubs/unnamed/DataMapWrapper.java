/* Stand-in for the Wear data layer (Play services): decodes a data item's DataMap. */
package unnamed;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.WireFormat;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class DataMapWrapper {
    public final DataBundle map;

    /**
     * Asset values are looked up in item.assets by their index; a missing one decodes as null.
     */
    public DataMapWrapper(DataItemRecord item) {
        Map<String, Object> values = new HashMap<>();
        if (item.data != null) {
            try {
                CodedInputStream in = CodedInputStream.newInstance(item.data);
                int tag;
                while ((tag = in.readTag()) != 0) {
                    if (WireFormat.getTagFieldNumber(tag) != DataMapProto.ENTRIES) {
                        in.skipField(tag);
                        continue;
                    }
                    int limit = in.pushLimit(in.readRawVarint32());
                    readEntry(in, item, values);
                    in.popLimit(limit);
                }
            } catch (IOException e) {
                throw new IllegalArgumentException("Invalid DataMap in " + item.getUri(), e);
            }
        }
        this.map = new DataBundle(values);
    }

    private static void readEntry(CodedInputStream in, DataItemRecord item, Map<String, Object> values)
            throws IOException {
        String key = null;
        Object value = null;
        int tag;
        while ((tag = in.readTag()) != 0) {
            int field = WireFormat.getTagFieldNumber(tag);
            if (field == DataEntryProto.KEY) {
                key = in.readString();
            } else if (field == DataEntryProto.VALUE) {
                int limit = in.pushLimit(in.readRawVarint32());
                value = readValue(in, item);
                in.popLimit(limit);
            } else {
                in.skipField(tag);
            }
        }
        if (key != null) {
            values.put(key, value);
        }
    }

    private static Object readValue(CodedInputStream in, DataItemRecord item) throws IOException {
        Object value = null;
        int tag;
        while ((tag = in.readTag()) != 0) {
            switch (WireFormat.getTagFieldNumber(tag)) {
                case ProtoValue.STRING:
                    value = in.readString();
                    break;
                case ProtoValue.BYTES:
                    value = in.readByteArray();
                    break;
                case ProtoValue.ASSET_INDEX:
                    value = item.assets.get(Integer.toString(in.readInt32()));
                    break;
                // Only string, byte-array and asset-index values are decoded. The real DataMap
                // also holds numbers, booleans, nested maps and arrays. Here those fields are
                // skipped, so such an entry decodes to null.
                default:
                    in.skipField(tag);
                    break;
            }
        }
        return value;
    }
}
