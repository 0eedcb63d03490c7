/*
 * Reads every kv value whose key starts with "receipt:" and parses each one into a JSONObject.
 */
package unnamed;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Every stored receipt, the values of the keys "receipt:<eventId>".
 */
public final class InboxQuery implements Callable<Object> {
    private final Settings store;

    public InboxQuery(Settings store, int mode) {
        this.store = store;
    }

    @Override
    public List<JSONObject> call() throws Exception {
        List<JSONObject> receipts = new ArrayList<>();
        // GLOB is case-sensitive and "*" matches any suffix. ORDER BY key sorts the receipts by
        // their eventId text, and try-with-resources closes the cursor even when parsing fails.
        try (Cursor cursor = store.getReadableDatabase().rawQuery("SELECT value FROM kv WHERE key GLOB ? ORDER BY key", new String[]{"receipt:*"})) {
            while (cursor.moveToNext()) {
                // A stored value that is not a JSON object makes call throw JSONException.
                receipts.add(new JSONObject(cursor.getString(0)));
            }
        }
        return receipts;
    }
}
