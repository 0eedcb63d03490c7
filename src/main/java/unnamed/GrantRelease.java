/*
 * Builds a handoffReady control envelope from the snapshot and release, appends it to the stored
 * "out" list and records the release under releasedKey. It is a Callable, the type that
 * Settings.runLocked accepts.
 */
package unnamed;

import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Queues the watch's handoffReady envelope for a grant and marks the grant released.
 */
public final class GrantRelease implements Callable<Object> {
    private final JSONObject snapshot;
    private final JSONObject release;
    private final WatchSyncService service;
    private final JSONObject grant;
    private final String releasedKey;

    public GrantRelease(JSONObject snapshot, JSONObject release, WatchSyncService service, JSONObject grant, String releasedKey) {
        this.snapshot = snapshot;
        this.release = release;
        this.service = service;
        this.grant = grant;
        this.releasedKey = releasedKey;
    }

    @Override
    public Object call() throws Exception {
        Settings store = service.store;
        // Every call uses up one sequence number, even when a later step throws.
        JSONObject envelope = SyncEnvelopeCodec.buildEnvelope(snapshot, release, store.getDeviceId(), store.nextSequence(), "handoffReady", "control");
        List<JSONObject> out = store.getList("out");
        out.add(envelope);
        // The whole "out" list is read, extended and written back, so a concurrent write to "out"
        // between the read and the write would be lost.
        store.putList("out", out);
        // Links the grant's id to the envelope's eventId; getString throws if the grant has no
        // "id".
        store.putJson(releasedKey, new JSONObject().put("grantId", grant.getString("id")).put("eventId", envelope.getString("eventId")));
        return envelope;
    }
}
