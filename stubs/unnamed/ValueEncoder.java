/* Stand-in for the encoder library's types (next to the Wear data layer of Play services): encodes one value. */
package unnamed;

public interface ValueEncoder {
    void encode(Object value, Object context);
}
