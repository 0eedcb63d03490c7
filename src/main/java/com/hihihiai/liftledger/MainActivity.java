/*
 * Runs WatchSyncService.syncTrigger with this activity on every creation, recreation included, and
 * sets no layout of its own.
 */
package com.hihihiai.liftledger;

import android.app.Activity;
import android.os.Bundle;

import unnamed.WatchSyncService;

/**
 * The launcher, also opened from the lock-screen notification: each start runs a sync pass.
 */
public final class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WatchSyncService.syncTrigger.run(this);
    }
}
