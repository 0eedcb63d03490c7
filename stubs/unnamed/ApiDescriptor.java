/* Stand-in for the Wear data layer (Play services): names one API of the data layer. */
package unnamed;

public final class ApiDescriptor {
    public final String name;

    public ApiDescriptor(String name) {
        this.name = name;
    }
}
