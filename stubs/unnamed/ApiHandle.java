/* Stand-in for the Wear data layer (Play services): an opened API and its client. */
package unnamed;

public class ApiHandle {
    public final ApiClient client = new ApiClient();
}
