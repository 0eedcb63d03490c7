/* Stand-in for the Wear data layer (Play services): the known APIs. */
package unnamed;

public final class WearableApis {
    public static final ApiDescriptor NODES = new ApiDescriptor("Wearable.API");

    private WearableApis() {
    }
}
