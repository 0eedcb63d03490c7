/* Stand-in for the Wear data layer (Play services): a DataMap value, one of string = 1, bytes = 2, asset index = 3. */
package unnamed;

import com.google.protobuf.CodedOutputStream;

import java.io.IOException;

public final class ProtoValue extends ProtoMessage {
    static final int STRING = 1;
    static final int BYTES = 2;
    static final int ASSET_INDEX = 3;

    /**
     * Which field is set: STRING, BYTES or ASSET_INDEX.
     */
    private final int field;
    /**
     * A String, a byte[] or an Integer, matching field.
     */
    private final Object value;

    ProtoValue(int field, Object value) {
        this.field = field;
        this.value = value;
    }

    @Override
    public int getSerializedSize() {
        switch (field) {
            case STRING:
                return CodedOutputStream.computeStringSize(STRING, (String) value);
            case BYTES:
                return CodedOutputStream.computeByteArraySize(BYTES, (byte[]) value);
            default:
                return CodedOutputStream.computeInt32Size(ASSET_INDEX, (Integer) value);
        }
    }

    @Override
    void writeTo(ByteArrayWriter out) throws IOException {
        switch (field) {
            case STRING:
                out.writeString(STRING, (String) value);
                break;
            case BYTES:
                out.writeBytes(BYTES, (byte[]) value);
                break;
            default:
                out.writeInt32(ASSET_INDEX, (Integer) value);
                break;
        }
    }

    /**
     * Values never change, so the copy is the value itself.
     */
    @Override
    ProtoMessage copy() {
        return this;
    }
}
