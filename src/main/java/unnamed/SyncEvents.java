package unnamed;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Mode 25: the sync code's error reporter. Mode 29: the data layer's converter for an asset's
 * descriptor, which it hands on as it is. notifyChanged tells the app that sync state changed.
 */
public final class SyncEvents implements ResultConverter {
    private static final String ACTION_CHANGED = "solift.watch.CHANGED";

    public SyncEvents(int mode) {
    }

    public void report(Context context, Exception error, String tag) {
        Log.e("WatchSync", tag, error);
    }

    @Override
    public Object convert(Object result) {
        return result;
    }

    public static void notifyChanged(Context context, boolean changed) {
        context.sendBroadcast(new Intent(ACTION_CHANGED).setPackage(context.getPackageName()).putExtra("changed", changed));
    }
}
