/*
 * Lists the rows flagged acked, from outbox in mode 0 and from receipts in any other mode, through
 * TaskQueue.rows.
 */
package unnamed;

import android.database.sqlite.SQLiteDatabase;

import java.util.function.Function;

/**
 * The acked rows, whose remote items are to be deleted: mode 0 of outbox, mode 1 of receipts.
 */
public final class PendingAckQuery implements Function<SQLiteDatabase, Object> {
    private final TaskQueue queue;
    private final int mode;

    public PendingAckQuery(TaskQueue queue, int mode) {
        this.queue = queue;
        this.mode = mode;
    }

    @Override
    public Object apply(SQLiteDatabase db) {
        return queue.rows(db, mode == 0 ? "outbox" : "receipts", "acked = 1");
    }
}
