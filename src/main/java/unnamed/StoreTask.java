/*
 * Runs one of four store writes as a Callable, chosen by mode. The public constructors only decide
 * which objects go into first, second and third. call then casts them back according to mode, so
 * the constructor a caller picks has to match the mode it passes.
 */
package unnamed;

import android.content.ContentValues;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * The store writes of processMessage, onItemDeleted and syncState, by mode: 1 records a refused
 * body, 2 appends an event to an inbox list, 3 marks a receipted event deleted by the peer, 4
 * queues a checkpoint workout snapshot.
 */
public final class StoreTask implements Callable<Object> {
    private final Object first;
    private final Object second;
    private final Object third;
    private final int mode;

    public StoreTask(byte[] body, Settings settings, String reason, int mode) {
        this((Object) body, settings, reason, mode);
    }

    public StoreTask(JSONObject message, Settings settings, String list, int mode) {
        this((Object) message, settings, list, mode);
    }

    public StoreTask(WatchSyncService service, String eventId, String nodeId, int mode) {
        this((Object) service, eventId, nodeId, mode);
    }

    public StoreTask(JSONObject active, WatchSyncService service, JSONObject snapshot, int mode) {
        this((Object) active, service, snapshot, mode);
    }

    /**
     * Every public constructor funnels into this one. Each constructor's argument order must line
     * up with the casts in call for its mode, or call fails with ClassCastException.
     */
    private StoreTask(Object first, Object second, Object third, int mode) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.mode = mode;
    }

    @Override
    public Object call() throws Exception {
        switch (mode) {
            case 1: {
                ContentValues values = new ContentValues();
                values.put("body", (byte[]) first);
                values.put("reason", (String) third);
                values.put("receivedAt", System.currentTimeMillis());
                // insertOrThrow raises SQLException on a failed insert instead of returning -1.
                // The new row id becomes the result of call.
                return ((Settings) second).getWritableDatabase().insertOrThrow("rejected", null, values);
            }
            case 2: {
                JSONObject message = (JSONObject) first;
                Settings settings = (Settings) second;
                // The message's getString("eventId") is evaluated only while there are items to
                // compare, so a message without eventId throws JSONException only when the list is
                // non-empty.
                List<JSONObject> list = settings.getList((String) third);
                for (JSONObject item : list) {
                    if (Objects.equals(item.optString("eventId"), message.getString("eventId"))) {
                        // An entry with the same eventId means the message is already stored, so
                        // the list is left untouched and false tells the caller nothing was added.
                        return false;
                    }
                }
                list.add(message);
                // The full list is written back under the same name with the new message last.
                // True reports that it was appended.
                settings.putList((String) third, list);
                return true;
            }
            case 3: {
                Settings store = ((WatchSyncService) first).store;
                String eventId = (String) second;
                JSONObject peer = store.getJson("peer");
                // The marker is written only when the deletion came from the node recorded in the
                // stored peer and a receipt for the event already exists. Otherwise nothing is
                // written.
                if (peer != null && Objects.equals(peer.optString("nodeId"), third)
                        && store.getJson("receipt:" + eventId) != null) {
                    store.putJson("eventDeleted:" + eventId, new JSONObject(Map.of("at", System.currentTimeMillis())));
                }
                return null;
            }
            default: {
                Settings store = ((WatchSyncService) second).store;
                // The envelope is built from the snapshot in third and the active workout in
                // first, together with this device's id and the store's next sequence number.
                JSONObject envelope = SyncEnvelopeCodec.buildWorkoutEnvelope((JSONObject) third, (JSONObject) first, store.getDeviceId(), store.nextSequence());
                List<JSONObject> out = store.getList("out");
                out.add(envelope);
                store.putList("out", out);
                // lastPacket also records the newest envelope, besides the copy queued in out. The
                // envelope is returned to the caller.
                store.putJson("lastPacket", envelope);
                return envelope;
            }
        }
    }
}
