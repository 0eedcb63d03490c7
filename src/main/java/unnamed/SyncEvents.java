/*
 * Logs sync errors under the WatchSync tag, and broadcasts the changed action only to receivers in
 * this app's own package.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * The sync code's error reporter; notifyChanged tells the app that sync state changed.
 */
public final class SyncEvents {
    private static final String ACTION_CHANGED = "solift.watch.CHANGED";

    public SyncEvents(int mode) {
    }

    public void report(Context context, Exception error, String tag) {
        Log.e("WatchSync", tag, error);
    }

    public static void notifyChanged(Context context, boolean changed) {
        // setPackage limits delivery to this app. The changed extra carries the caller's flag
        // unchanged.
        context.sendBroadcast(new Intent(ACTION_CHANGED).setPackage(context.getPackageName()).putExtra("changed", changed));
    }
}
