/* Stand-in for the Wear data layer (Play services): a request to put a data item. */
package unnamed;

import android.net.Uri;
import android.os.Bundle;

public final class DataRequest {
    public final Uri uri;
    /**
     * Assets keyed by their index in the DataMap: "0", "1", ...
     */
    public final Bundle assets;
    public byte[] data;
    /**
     * Milliseconds the layer may wait before sending the item; 0 sends it at once.
     */
    public long deadline;

    public DataRequest(Uri uri, Bundle assets, byte[] data, long deadline) {
        this.uri = uri;
        this.assets = assets;
        this.data = data;
        this.deadline = deadline;
    }
}
