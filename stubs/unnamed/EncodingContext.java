/* Stand-in for the encoder library's types (next to the Wear data layer of Play services): where values are encoded. */
package unnamed;

public interface EncodingContext {
}
