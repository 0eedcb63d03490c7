/* Stand-in for the Wear data layer (Play services): puts a data item or opens an asset. */
package unnamed;

import android.os.ParcelFileDescriptor;

import com.google.android.gms.wearable.Asset;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public final class DataRequestCall extends PendingCall {
    private final int mode;
    private final DataRequest request;
    private final Asset asset;

    /**
     * Mode 0: stores the request's item under the local node; the result is its DataItemRecord.
     */
    public DataRequestCall(ApiClient client, DataRequest request, int mode) {
        super(client);
        this.mode = mode;
        this.request = request;
        this.asset = null;
    }

    /**
     * Mode 2: opens the asset's bytes by digest; the result is a DescriptorResult.
     */
    public DataRequestCall(ApiClient client, Asset asset, int mode) {
        super(client);
        this.mode = mode;
        this.request = null;
        this.asset = asset;
    }

    @Override
    protected Object run() throws IOException {
        switch (mode) {
            case 0:
                return put();
            case 2:
                return open();
            default:
                throw new IllegalArgumentException("unknown mode " + mode);
        }
    }

    private DataItemRecord put() {
        Map<String, Asset> assets = new LinkedHashMap<>();
        for (String key : request.assets.keySet()) {
            assets.put(key, request.assets.getParcelable(key, Asset.class));
        }
        // The item is only stored in this process's DataLayer under the local node id. Unlike the
        // real data layer, nothing is sent to the connected nodes, and the deadline is only
        // recorded.
        return DataLayer.putItem(DataLayer.localNode().id, request.uri.getPath(), request.data, assets, request.deadline);
    }

    private DescriptorResult open() throws IOException {
        byte[] bytes = DataLayer.assetBytes(asset.getDigest());
        if (bytes == null) {
            throw new FileNotFoundException("No asset with digest " + asset.getDigest());
        }
        File file = File.createTempFile("asset", null);
        try {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
            ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            return new DescriptorResult(new AssetDescriptor(fd));
        } finally {
            file.delete();
        }
    }
}
