/*
 * Owns the energy-queue SQLite database. It holds three tables of the same shape, each keyed by a
 * unique eventId, plus a rejected table of raw bodies. Callers hand a function such as TableQuery
 * to read, or to write to run it inside one transaction. The static setFlag and the rows helper
 * work on whichever database handle they are given.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The energy queue: the watch's outbox of energy events, the phone's received events and their
 * receipts, and the energy messages that were refused. A row keeps the JSON it was given, once
 * per eventId, with its sent and acked flags.
 */
public final class TaskQueue extends SQLiteOpenHelper implements Closeable {
    public TaskQueue(Context context) {
        super(context, "energy-queue.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String table : new String[]{"outbox", "receipts", "events"}) {
            // The UNIQUE constraint on eventId makes a second insert of the same event fail, which
            // keeps each event at most once per table. New rows start with sent and acked set to
            // 0.
            db.execSQL("CREATE TABLE " + table + " (id INTEGER PRIMARY KEY AUTOINCREMENT, eventId TEXT NOT NULL UNIQUE, json TEXT NOT NULL, sent INTEGER NOT NULL DEFAULT 0, acked INTEGER NOT NULL DEFAULT 0)");
        }
        db.execSQL("CREATE TABLE rejected (id INTEGER PRIMARY KEY AUTOINCREMENT, body BLOB NOT NULL, receivedAt INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public Object read(Function<SQLiteDatabase, Object> query) {
        // Runs the query on the readable handle without a transaction.
        return query.apply(getReadableDatabase());
    }

    /**
     * Runs the operation in one transaction.
     */
    public Object write(Function<SQLiteDatabase, Object> operation) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // If the operation throws, setTransactionSuccessful is skipped and endTransaction
            // rolls back every change the operation made. The exception then reaches the caller.
            Object result = operation.apply(db);
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Sets the flag (sent or acked) of the table's row for the event; returns the rows changed.
     */
    static int setFlag(SQLiteDatabase db, String table, String flag, String eventId) {
        ContentValues values = new ContentValues();
        values.put(flag, 1);
        // Returns 0 when no row has this eventId, so callers can tell an unknown event apart from
        // a flagged one. Setting a flag that is already 1 still counts the row.
        return db.update(table, values, "eventId = ?", new String[]{eventId});
    }

    /**
     * The JSON of the table's rows that match the condition (all rows for null), in insertion
     * order.
     */
    List<JSONObject> rows(SQLiteDatabase db, String table, String condition) {
        List<JSONObject> rows = new ArrayList<>();
        // Ordering by the autoincrement id gives insertion order. try-with-resources closes the
        // cursor even when parsing fails.
        try (Cursor cursor = db.query(table, new String[]{"json"}, condition, null, null, null, "id")) {
            while (cursor.moveToNext()) {
                rows.add(new JSONObject(cursor.getString(0)));
            }
        } catch (JSONException e) {
            // One stored json value that is not valid JSON fails the whole read with
            // IllegalStateException, and no partial list is returned.
            throw new IllegalStateException(e);
        }
        return rows;
    }
}
