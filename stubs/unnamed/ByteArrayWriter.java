/* Stand-in for the Wear data layer (Play services): writes protobuf fields into a byte array. */
package unnamed;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.WireFormat;

import java.io.IOException;

public final class ByteArrayWriter {
    /**
     * Bytes written so far.
     */
    public int position;
    public WriterAdapter adapter;
    private final CodedOutputStream out;

    public ByteArrayWriter(byte[] buffer, int length) {
        this.out = CodedOutputStream.newInstance(buffer, 0, length);
    }

    void writeString(int field, String value) throws IOException {
        out.writeString(field, value);
        position = out.getTotalBytesWritten();
    }

    void writeBytes(int field, byte[] value) throws IOException {
        out.writeByteArray(field, value);
        position = out.getTotalBytesWritten();
    }

    void writeInt32(int field, int value) throws IOException {
        out.writeInt32(field, value);
        position = out.getTotalBytesWritten();
    }

    /**
     * Writes the message as a length-delimited field.
     */
    void writeMessage(int field, ProtoMessage message) throws IOException {
        out.writeTag(field, WireFormat.WIRETYPE_LENGTH_DELIMITED);
        out.writeUInt32NoTag(message.getSerializedSize());
        position = out.getTotalBytesWritten();
        message.writeTo(this);
    }
}
