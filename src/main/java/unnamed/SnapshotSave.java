/*
 * Saves a pairing snapshot received from the phone into the service's store and records the
 * sending device as the paired peer. Each call overwrites both the snapshot key and the pairedPeer
 * key, then returns null.
 */
package unnamed;

import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Keeps the phone's pairing snapshot on the watch and the phone that sent it as the paired peer.
 */
public final class SnapshotSave implements Callable<Object> {
    private final JSONObject message;
    private final WatchSyncService service;
    private final String source;

    public SnapshotSave(JSONObject stored, JSONObject message, WatchSyncService service, String source, int mode) {
        this.message = message;
        this.service = service;
        this.source = source;
    }

    @Override
    public Object call() {
        service.store.putJson("snapshot", message);
        // Map.of rejects a null value, so a null source throws NullPointerException at this point,
        // after snapshot has already been replaced.
        service.store.putJson("pairedPeer", new JSONObject(Map.of("deviceId", source)));
        return null;
    }
}
