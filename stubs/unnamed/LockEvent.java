/* Stand-in for the encoder library's types (next to the Wear data layer of Play services): the encoded event type. */
package unnamed;

public final class LockEvent {
}
