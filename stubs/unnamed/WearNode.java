/* Stand-in for the Wear data layer (Play services): a device in the network. */
package unnamed;

public final class WearNode {
    /**
     * Id only, no display name.
     */
    public final String id;

    public WearNode(String id) {
        this.id = id;
    }
}
