/* Stand-in for the Wear data layer (Play services): builds a DataMap protobuf message. */
package unnamed;

public final class ProtoBuilder {
    public Object instance;
    private boolean built;

    public ProtoBuilder(ProtoMessage instance) {
        this.instance = instance;
    }

    /**
     * Call before changing instance: a message already handed out by build() is copied first.
     */
    public void copyOnWrite() {
        if (built) {
            instance = ((ProtoMessage) instance).copy();
            built = false;
        }
    }

    public Object build() {
        built = true;
        return instance;
    }
}
