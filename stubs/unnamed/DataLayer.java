/* Stand-in for the Wear data layer (Play services): the process-wide state of the data layer. */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.google.android.gms.wearable.Asset;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Holds the local node id, the connected nodes, the data items by uri string
 * (wear://&lt;node&gt;/&lt;path&gt;) and the asset bytes by digest. The public methods are the host's
 * part: what a test, playing the other device and the OS, calls.
 */
public final class DataLayer {
    public static final String ACTION_CHANGED = "com.google.android.gms.wearable.DATA_CHANGED";
    public static final String ACTION_DELETED = "com.google.android.gms.wearable.DATA_DELETED";

    private static String localNodeId = "local";
    private static final Set<String> connected = new LinkedHashSet<>();
    private static final Map<String, DataItemRecord> items = new LinkedHashMap<>();
    private static final Map<String, byte[]> assetsByDigest = new HashMap<>();

    private DataLayer() {
    }

    /**
     * Clears all nodes, items and assets, and sets the local node id.
     */
    public static synchronized void reset(String localNodeId) {
        DataLayer.localNodeId = localNodeId;
        connected.clear();
        items.clear();
        assetsByDigest.clear();
    }

    public static synchronized void connect(String nodeId) {
        connected.add(nodeId);
    }

    /**
     * Returns the item at that uri, or null.
     */
    public static synchronized DataItemRecord item(Uri uri) {
        return items.get(uri.toString());
    }

    /**
     * Returns the item this device put at that full path, e.g. "/solift/watch/v1/hello/x", or null.
     */
    public static synchronized DataItemRecord published(String path) {
        return items.get(uri(localNodeId, path).toString());
    }

    /**
     * Returns the bytes of the asset with that digest, or null.
     */
    public static synchronized byte[] assetBytes(String digest) {
        return assetsByDigest.get(digest);
    }

    /**
     * Stores an item written by another node and notifies the app. Values are String, byte[] or an
     * Asset with bytes.
     */
    public static void putFromNode(Context ctx, String nodeId, String path, Map<String, Object> values) {
        List<Asset> assets = new ArrayList<>();
        byte[] data = encode(values, assets);
        Map<String, Asset> assetsByKey = new LinkedHashMap<>();
        for (int i = 0; i < assets.size(); i++) {
            assetsByKey.put(Integer.toString(i), assets.get(i));
        }
        DataItemRecord item = putItem(nodeId, path, data, assetsByKey, 0L);
        notifyApp(ctx, ACTION_CHANGED, item.getUri());
    }

    /**
     * Removes the item another node wrote at that path, then notifies the app.
     */
    public static void deleteFromNode(Context ctx, String nodeId, String path) {
        Uri uri = uri(nodeId, path);
        remove(uri);
        notifyApp(ctx, ACTION_DELETED, uri);
    }

    static synchronized WearNode localNode() {
        return new WearNode(localNodeId);
    }

    static synchronized List<WearNode> connectedNodes() {
        List<WearNode> nodes = new ArrayList<>();
        for (String id : connected) {
            nodes.add(new WearNode(id));
        }
        return nodes;
    }

    /**
     * Stores the item, replacing one at the same uri. Assets that carry bytes are kept by digest
     * and the item holds a digest-only Asset under the same key.
     */
    static synchronized DataItemRecord putItem(String nodeId, String path, byte[] data,
            Map<String, Asset> assets, long deadline) {
        Map<String, Asset> stored = new LinkedHashMap<>();
        for (Map.Entry<String, Asset> entry : assets.entrySet()) {
            Asset asset = entry.getValue();
            if (asset != null && asset.data != null) {
                String digest = sha1Hex(asset.data);
                assetsByDigest.put(digest, asset.data);
                asset = new Asset(null, digest, null, null);
            }
            stored.put(entry.getKey(), asset);
        }
        Uri uri = uri(nodeId, path);
        DataItemRecord item = new DataItemRecord(uri, data, stored, deadline);
        items.put(uri.toString(), item);
        return item;
    }

    /**
     * Removes the item at that uri and returns how many were removed.
     */
    static synchronized int remove(Uri uri) {
        return items.remove(uri.toString()) != null ? 1 : 0;
    }

    private static Uri uri(String nodeId, String path) {
        return new Uri.Builder().scheme("wear").authority(nodeId).path(path).build();
    }

    private static String sha1Hex(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Encodes values as a DataMap the way the app's putDataItem does: keys in sorted order, assets
     * appended to the list in that order.
     */
    private static byte[] encode(Map<String, Object> values, List<Asset> assets) {
        List<DataEntryProto> entries = new ArrayList<>();
        for (String key : new TreeSet<>(values.keySet())) {
            ProtoBuilder entryBuilder = DataEntryProto.newBuilder();
            entryBuilder.copyOnWrite();
            DataEntryProto.setKey((DataEntryProto) entryBuilder.instance, key);
            ProtoValue value = ProtoValues.toValue(assets, values.get(key));
            entryBuilder.copyOnWrite();
            DataEntryProto.setValue((DataEntryProto) entryBuilder.instance, value);
            entries.add((DataEntryProto) entryBuilder.build());
        }
        ProtoBuilder mapBuilder = DataMapProto.newBuilder();
        mapBuilder.copyOnWrite();
        DataMapProto.setEntries((DataMapProto) mapBuilder.instance, entries);
        ProtoMessage message = (DataMapProto) mapBuilder.build();
        int length = message.getSerializedSize();
        byte[] data = new byte[length];
        ByteArrayWriter writer = new ByteArrayWriter(data, length);
        WriterAdapter adapter = new WriterAdapter();
        adapter.output = writer;
        writer.adapter = adapter;
        try {
            SchemaRegistry.INSTANCE.schemaFor(DataMapProto.class).writeTo(message, adapter);
        } catch (IOException e) {
            throw new IllegalStateException("Serializing a DataMap threw an IOException", e);
        }
        if (writer.position != length) {
            throw new IllegalStateException("Did not write as much data as expected.");
        }
        return data;
    }

    /**
     * Starts each of the app's services that handles the action, as the OS would.
     */
    private static void notifyApp(Context ctx, String action, Uri uri) {
        Intent intent = new Intent(action, uri).setPackage(ctx.getPackageName());
        for (ResolveInfo info : ctx.getPackageManager().queryIntentServices(intent, 0)) {
            ctx.startService(new Intent(intent).setClassName(info.serviceInfo.packageName, info.serviceInfo.name));
        }
    }
}
