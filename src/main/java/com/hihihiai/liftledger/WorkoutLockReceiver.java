/*
 * Forwards each notification button or rest alarm to LockScreenNotifier.handleAction and reports
 * any failure under "lock" instead of letting it escape onReceive.
 */
package com.hihihiai.liftledger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.LockScreenNotifier;
import unnamed.WatchSyncService;

/**
 * Receives the lock-screen notification's buttons and its rest alarm.
 */
public final class WorkoutLockReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Missing extras fall back to defaults: generation is null, revision is 0 and due is
            // 0L.
            new LockScreenNotifier(context).handleAction(intent.getStringExtra("generation"), intent.getIntExtra("revision", 0), intent.getAction(), intent.getLongExtra("due", 0L));
        } catch (Exception e) {
            WatchSyncService.errorReporter.report(context, e, "lock");
        }
    }
}
