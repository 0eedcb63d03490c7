/* Stand-in for the Wear data layer (Play services): connects a Schema to its output. */
package unnamed;

public final class WriterAdapter {
    public ByteArrayWriter output;
}
