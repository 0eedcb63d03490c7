/*
 * Packages a row query as a function for TaskQueue.read or write. apply passes the table, and a
 * condition chosen by mode, to TaskQueue.rows.
 */
package unnamed;

import android.database.sqlite.SQLiteDatabase;

import java.util.function.Function;

/**
 * Mode 0: the table's unsent rows; mode 1: all its rows.
 */
public final class TableQuery implements Function<SQLiteDatabase, Object> {
    private final TaskQueue queue;
    private final String table;
    private final int mode;

    public TableQuery(TaskQueue queue, String table, int mode) {
        this.queue = queue;
        this.table = table;
        this.mode = mode;
    }

    @Override
    public Object apply(SQLiteDatabase db) {
        // Any mode other than 0 reads every row. The result is a List of each row's JSON in id
        // order.
        return queue.rows(db, table, mode == 0 ? "sent = 0" : null);
    }
}
