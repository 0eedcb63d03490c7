/* Stand-in for the encoder library's types (next to the Wear data layer of Play services): a field's tag. */
package unnamed;

public final class FieldTag {
    public final int tag;
    public final EncodingLevel level;

    public FieldTag(int tag, EncodingLevel level) {
        this.tag = tag;
        this.level = level;
    }
}
