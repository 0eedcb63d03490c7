/* Stand-in for the Wear data layer (Play services): the data item API. */
package unnamed;

import android.content.Context;

public final class WearDataApi extends ApiHandle {
    public WearDataApi(Context context, ApiSettings settings) {
    }
}
