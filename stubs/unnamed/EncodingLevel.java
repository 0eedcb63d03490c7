/* Stand-in for the encoder library's types (next to the Wear data layer of Play services): a field's encoding. */
package unnamed;

public final class EncodingLevel {
    public static final EncodingLevel DEFAULT = new EncodingLevel();

    private EncodingLevel() {
    }
}
