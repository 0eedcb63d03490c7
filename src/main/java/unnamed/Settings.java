/*
 * Keeps the sync state in a SQLite database: JSON text by key in table kv, and the bodies of
 * refused messages in table rejected. getJson, putJson, getList and putList read and write single
 * kv rows. getDeviceId, nextSequence and runLocked hold the static LOCK, which is shared with
 * SettingsStore, so their read-then-write steps do not interleave with each other.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The sync state: JSON values by key in table kv, and the messages that were refused in table
 * rejected. Read-modify-write sequences run through runLocked.
 */
public final class Settings extends SQLiteOpenHelper {
    /**
     * Static, so it stays the same object when SettingsStore replaces the instance.
     */
    public static final Object LOCK = new Object();

    final Context context;

    Settings(Context context) {
        // The database file is "watch-sync.db" at schema version 1. onCreate runs only when the
        // file is first created.
        super(context, "watch-sync.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE kv (key TEXT PRIMARY KEY, value TEXT NOT NULL)");
        db.execSQL("CREATE TABLE rejected (id INTEGER PRIMARY KEY AUTOINCREMENT, body BLOB NOT NULL, reason TEXT NOT NULL, receivedAt INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private String getText(String key) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT value FROM kv WHERE key = ?", new String[]{key})) {
            // A key with no row gives null, and the cursor is closed on both paths.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    private void putText(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        // CONFLICT_REPLACE makes the call an upsert, so a key that is already present has its
        // value replaced.
        getWritableDatabase().insertWithOnConflict("kv", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Null when nothing is stored under the key.
     */
    public JSONObject getJson(String key) {
        String text = getText(key);
        try {
            return text != null ? new JSONObject(text) : null;
        } catch (JSONException e) {
            // A stored value that is not a JSON object is treated as broken state and thrown as
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    public void putJson(String key, JSONObject value) {
        putText(key, value.toString());
    }

    /**
     * The objects of the array stored under the key; empty when nothing is stored.
     */
    public List<JSONObject> getList(String key) {
        String text = getText(key);
        List<JSONObject> list = new ArrayList<>();
        try {
            // A missing key reads as an empty array, so callers can add to the list and store it
            // without a null check.
            JSONArray array = new JSONArray(text != null ? text : "[]");
            for (int i = 0; i < array.length(); i++) {
                // An element that is not a JSON object also ends as IllegalStateException.
                list.add(array.getJSONObject(i));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return list;
    }

    void putList(String key, List<JSONObject> list) {
        putText(key, new JSONArray(list).toString());
    }

    /**
     * A random id made on first use and kept.
     */
    public String getDeviceId() {
        // The lock makes two first calls agree on one id instead of each storing its own.
        synchronized (LOCK) {
            JSONObject device = getJson("device");
            if (device == null) {
                device = new JSONObject(Map.of("deviceId", UUID.randomUUID().toString()));
                putJson("device", device);
            }
            return device.optString("deviceId");
        }
    }

    /**
     * The sequence number of the next envelope this device sends, 1 for the first.
     */
    long nextSequence() {
        synchronized (LOCK) {
            JSONObject counter = getJson("sequence");
            // With no counter stored the first value is 1. If "next" is stored as 5, the call
            // returns 5 and stores 6.
            long next = counter != null ? counter.optLong("next") : 1L;
            putJson("sequence", new JSONObject(Map.of("next", next + 1)));
            return next;
        }
    }

    /**
     * Runs the task under LOCK and returns its result; a checked failure is wrapped.
     */
    public Object runLocked(Callable<?> task) {
        synchronized (LOCK) {
            try {
                // A RuntimeException passes through unchanged and a checked exception is wrapped
                // in IllegalStateException. The lock is released on both paths.
                return task.call();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
