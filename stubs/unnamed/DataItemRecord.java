/* Stand-in for the Wear data layer (Play services): a stored data item. */
package unnamed;

import android.net.Uri;

import com.google.android.gms.wearable.Asset;

import java.util.Map;

public final class DataItemRecord {
    private final Uri uri;
    /**
     * The encoded DataMap.
     */
    public final byte[] data;
    /**
     * Digest-only assets keyed by their index in the DataMap: "0", "1", ...
     */
    public final Map<String, Asset> assets;
    /**
     * The put request's delivery deadline in ms: 0 is sent at once.
     */
    public final long deadline;

    public DataItemRecord(Uri uri, byte[] data, Map<String, Asset> assets, long deadline) {
        this.uri = uri;
        this.data = data;
        this.assets = assets;
        this.deadline = deadline;
    }

    /**
     * wear://&lt;node that wrote the item&gt;/&lt;path&gt;
     */
    public Uri getUri() {
        return uri;
    }
}
