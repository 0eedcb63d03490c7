/*
 * Writes to the queue database in one of two ways, chosen by the constructor. The event
 * constructor stores the event and its receipt, while the body constructor records a refused
 * message.
 */
package unnamed;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.function.Function;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores a received energy event with its "received" receipt (each once), or, mode 15, a refused
 * energy message's body.
 */
public final class QueueWrite implements Function<SQLiteDatabase, Object> {
    private final EnergyEvent event;
    private final byte[] body;

    public QueueWrite(TaskQueue queue, EnergyEvent event) {
        this.event = event;
        this.body = null;
    }

    public QueueWrite(int mode, byte[] body, TaskQueue queue) {
        this.event = null;
        this.body = body;
    }

    @Override
    public Object apply(SQLiteDatabase db) {
        // The body constructor is the only one that leaves event null, so this branch handles the
        // refused message.
        if (event == null) {
            ContentValues values = new ContentValues();
            values.put("body", body);
            values.put("receivedAt", System.currentTimeMillis());
            // insertOrThrow raises an SQLException if the row cannot be inserted, instead of
            // returning -1.
            return db.insertOrThrow("rejected", null, values);
        }
        JSONObject message = event.message;
        JSONObject receipt = new JSONObject();
        try {
            // The receipt copies exactly these six fields of the event. getString throws for a
            // missing one, and the exception is wrapped as IllegalStateException because apply
            // cannot throw checked exceptions.
            for (String field : new String[]{"eventId", "deviceId", "recipientDeviceId", "journalSpaceId", "pairingEpoch", "kind"}) {
                receipt.put(field, message.getString(field));
            }
            receipt.put("status", "received");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // The event row is written before the receipt row. The call returns the receipt's row id.
        insertOnce(db, "events", message);
        return insertOnce(db, "receipts", receipt);
    }

    private static long insertOnce(SQLiteDatabase db, String table, JSONObject json) {
        ContentValues values = new ContentValues();
        values.put("eventId", json.optString("eventId"));
        values.put("json", json.toString());
        // With CONFLICT_IGNORE a row that clashes on a unique key is skipped and -1 is returned,
        // leaving the copy stored first in place.
        return db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }
}
