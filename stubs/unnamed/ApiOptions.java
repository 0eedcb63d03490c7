/* Stand-in for the Wear data layer (Play services): options for opening an API. */
package unnamed;

public final class ApiOptions {
    public static final ApiOptions NONE = new ApiOptions();

    private ApiOptions() {
    }
}
