/* Stand-in for the Wear data layer (Play services): the result of opening an asset. */
package unnamed;

public final class DescriptorResult {
    public final AssetDescriptor descriptor;

    public DescriptorResult(AssetDescriptor descriptor) {
        this.descriptor = descriptor;
    }
}
