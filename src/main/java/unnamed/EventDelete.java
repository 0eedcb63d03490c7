/*
 * Each mode touches only rows whose eventId equals the given id. Any mode other than 0 or 1
 * deletes from receipts.
 */
package unnamed;

import android.database.sqlite.SQLiteDatabase;

import java.util.function.Function;

/**
 * Mode 0 marks the receipts row acked, mode 1 deletes the outbox row, mode 2 the receipts row.
 */
public final class EventDelete implements Function<SQLiteDatabase, Object> {
    private final String eventId;
    private final int mode;

    public EventDelete(String eventId, int mode) {
        this.eventId = eventId;
        this.mode = mode;
    }

    @Override
    public Object apply(SQLiteDatabase db) {
        String[] args = {eventId};
        switch (mode) {
            case 0:
                return TaskQueue.setFlag(db, "receipts", "acked", eventId);
            case 1:
                // db.delete returns the number of rows removed, which is 0 when no row has this
                // event id.
                return db.delete("outbox", "eventId = ?", args);
            default:
                return db.delete("receipts", "eventId = ?", args);
        }
    }
}
