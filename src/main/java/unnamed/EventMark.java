/*
 * Sets the "sent" flag through TaskQueue.setFlag on the given table, for the row that holds the
 * JSON row's eventId.
 */
package unnamed;

import android.database.sqlite.SQLiteDatabase;

import java.util.function.Function;

import org.json.JSONObject;

/**
 * Marks the row sent.
 */
public final class EventMark implements Function<SQLiteDatabase, Object> {
    private final String table;
    private final JSONObject row;

    public EventMark(int mode, String table, JSONObject row) {
        this.table = table;
        this.row = row;
    }

    @Override
    public Object apply(SQLiteDatabase db) {
        // A row without eventId passes "" as the id.
        return TaskQueue.setFlag(db, table, "sent", row.optString("eventId"));
    }
}
