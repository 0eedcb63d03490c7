/* Stand-in for the Wear data layer (Play services): the node API. */
package unnamed;

import android.content.Context;

public final class WearNodeApi extends ApiHandle {
    public WearNodeApi(Context context, ApiDescriptor api, ApiOptions options, ApiSettings settings) {
    }
}
