/* Stand-in for the Wear data layer (Play services): an open asset's file descriptor. */
package unnamed;

import android.os.ParcelFileDescriptor;

public final class AssetDescriptor {
    public boolean released;
    public ParcelFileDescriptor fd;
    /**
     * Created by the reader on first access and shared afterwards.
     */
    public ParcelFileDescriptor.AutoCloseInputStream stream;

    public AssetDescriptor(ParcelFileDescriptor fd) {
        this.fd = fd;
    }
}
