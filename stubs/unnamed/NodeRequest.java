/* Stand-in for the Wear data layer (Play services): asks for the local or the connected nodes. */
package unnamed;

public final class NodeRequest extends PendingCall {
    private final int mode;

    /**
     * Mode 0 gives the local WearNode, mode 1 the connected nodes as a List of WearNode.
     */
    public NodeRequest(ApiClient client, int mode) {
        super(client);
        this.mode = mode;
    }

    @Override
    protected Object run() {
        switch (mode) {
            case 0:
                return DataLayer.localNode();
            case 1:
                return DataLayer.connectedNodes();
            default:
                throw new IllegalArgumentException("unknown mode " + mode);
        }
    }
}
