/*
 * Uses WatchSyncService.syncing so that at most one sync loop runs on the shared executor. A
 * trigger that arrives while a loop is running is dropped. The overflowed flag, set during a pass,
 * makes the running loop take another pass.
 */
package unnamed;

import android.content.Context;

/**
 * Starts sync passes on the shared executor, one run at a time: a run goes on with another pass
 * while the last one set overflowed.
 */
public final class SyncTrigger {
    public SyncTrigger(int mode) {
    }

    public void run(Context context) {
        // Only the application context is captured by the background work, so the caller's context
        // is not held.
        Context application = context.getApplicationContext();
        if (!WatchSyncService.syncing.compareAndSet(false, true)) {
            return;
        }
        WatchSyncService.executor.execute(() -> {
            try {
                do {
                    // Cleared before each pass, so that only an overflow raised during this pass
                    // causes another pass.
                    WatchSyncService.overflowed.set(false);
                    try {
                        new WatchSyncService(application).syncState();
                    } catch (Exception e) {
                        // A failing pass is reported and the loop still checks overflowed, so an
                        // error does not end the loop early.
                        WatchSyncService.errorReporter.report(application, e, "sync");
                    }
                } while (WatchSyncService.overflowed.get());
            } finally {
                // Released in finally, so a later trigger can start a new loop even after an
                // unexpected error.
                WatchSyncService.syncing.set(false);
            }
        });
    }
}
