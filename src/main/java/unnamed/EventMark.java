package unnamed;

import android.content.ContentValues;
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
        ContentValues values = new ContentValues();
        values.put("sent", 1);
        return db.update(table, values, "eventId = ?", new String[]{row.optString("eventId")});
    }
}
