/* Stand-in for the Wear data layer (Play services): deletes the data item at a uri. */
package unnamed;

import android.net.Uri;

public final class DeleteRequest extends PendingCall {
    private final Uri uri;

    /**
     * The result is the Integer count of items removed.
     */
    public DeleteRequest(ApiClient client, Uri uri, int mode) {
        super(client);
        this.uri = uri;
    }

    @Override
    protected Object run() {
        return DataLayer.remove(uri);
    }
}
