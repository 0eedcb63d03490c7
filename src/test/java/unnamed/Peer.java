/*
 * Drives the data layer from the far side for tests. send and delete write or remove an item under
 * the shared path prefix as if from the given node, then deliver runs every listener-service start
 * that was queued, so the listener has handled the change before the call returns. published reads
 * back what this device wrote at a path, takes the inline bytes or the stored asset bytes, and
 * parses them as JSON.
 */
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.android.gms.wearable.Asset;
import com.hihihiai.liftledger.DataLayerListenerService;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the other device through the data-layer stand-in, and the OS that runs the listener
 * service the data layer starts.
 */
final class Peer {
    static final String PREFIX = "/solift/watch/v1/";

    private Peer() {
    }

    /** Puts the message from the peer's node, inline or (asset true) as an asset, and delivers it. */
    static void send(String nodeId, String path, String sender, JSONObject message, boolean asset) {
        byte[] body = message.toString().getBytes(StandardCharsets.UTF_8);
        Application app = RuntimeEnvironment.getApplication();
        // The map always holds sender plus exactly one of body (raw UTF-8 bytes) or asset (an
        // Asset wrapping the same bytes); published tells the two apart by which key is present.
        DataLayer.putFromNode(app, nodeId, PREFIX + path, Map.of("sender", sender, asset ? "asset" : "body", asset ? new Asset(body, null, null, null) : body));
        deliver();
    }

    static void delete(String nodeId, String path) {
        DataLayer.deleteFromNode(RuntimeEnvironment.getApplication(), nodeId, PREFIX + path);
        deliver();
    }

    /** Runs every service start the data layer asked for. */
    static void deliver() {
        Intent intent;
        // Keeps popping until the queue is empty, so starts queued while one delivery is handled
        // also run within the same call.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Robolectric.buildService(DataLayerListenerService.class, intent).create().startCommand(0, 1);
        }
    }

    /** The message this device published at the path, or null. */
    static JSONObject published(String path) throws Exception {
        DataItemRecord item = DataLayer.published(PREFIX + path);
        if (item == null) {
            return null;
        }
        Map<String, Object> values = new DataMapWrapper(item).map.values;
        // An asset item carries only a digest, so its bytes are fetched back from the data layer
        // by that digest.
        byte[] body = values.containsKey("body") ? (byte[]) values.get("body") : DataLayer.assetBytes(((Asset) values.get("asset")).getDigest());
        return new JSONObject(new String(body, StandardCharsets.UTF_8));
    }
}
