/*
 * Sets the "acked" flag through TaskQueue.setFlag on the outbox row that holds the receipt's
 * eventId.
 */
package unnamed;

import android.database.sqlite.SQLiteDatabase;

import java.util.function.Function;

import org.json.JSONObject;

/**
 * Marks the outbox row of a receipted energy event acked.
 */
public final class ReceiptSave implements Function<SQLiteDatabase, Object> {
    private final JSONObject receipt;

    public ReceiptSave(JSONObject receipt, int mode) {
        this.receipt = receipt;
    }

    @Override
    public Object apply(SQLiteDatabase db) {
        // A receipt without eventId passes "" as the id.
        return TaskQueue.setFlag(db, "outbox", "acked", receipt.optString("eventId"));
    }
}
