/* Stand-in for the Wear data layer (Play services): base of the DataMap protobuf messages. */
package unnamed;

import com.google.protobuf.CodedOutputStream;

import java.io.IOException;

public abstract class ProtoMessage {
    public abstract int getSerializedSize();

    /**
     * Writes the message's fields, without a tag or length of its own.
     */
    abstract void writeTo(ByteArrayWriter out) throws IOException;

    /**
     * Returns a copy that a builder can change without affecting this message.
     */
    abstract ProtoMessage copy();

    /**
     * Size of the message written as a length-delimited field.
     */
    static int messageFieldSize(int field, ProtoMessage message) {
        int size = message.getSerializedSize();
        return CodedOutputStream.computeTagSize(field) + CodedOutputStream.computeUInt32SizeNoTag(size) + size;
    }
}
