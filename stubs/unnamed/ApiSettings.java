/* Stand-in for the Wear data layer (Play services): settings for opening an API. */
package unnamed;

public final class ApiSettings {
    public static final ApiSettings DEFAULT = new ApiSettings();

    private ApiSettings() {
    }
}
