/*
 * Answers whether this device is the writer named in the grant of the stored snapshot. It reads
 * the store on every call, so the answer always follows the latest saved snapshot.
 */
package unnamed;

import java.util.Objects;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * True when the stored snapshot's grant names this device as its writer.
 */
public final class StoreCallback implements Callable<Object> {
    private final WatchSyncService service;

    public StoreCallback(int mode, WatchSyncService service) {
        this.service = service;
    }

    @Override
    public Boolean call() {
        JSONObject snapshot = service.store.getJson("snapshot");
        JSONObject grant = snapshot != null ? snapshot.optJSONObject("grant") : null;
        // When there is no snapshot, or the snapshot has no grant object, the result is false and
        // the device id is never read.
        return grant != null && Objects.equals(grant.optString("writerDeviceId"), service.store.getDeviceId());
    }
}
