/*
 * Turns each start from the data layer into one WatchSyncService call. A delete intent passes the
 * item's URI path and host to onItemDeleted; any other intent reads the current item back from
 * DataLayer by URI and passes it to onDataChanged.
 */
package com.hihihiai.liftledger;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import unnamed.DataItemRecord;
import unnamed.DataLayer;
import unnamed.WatchSyncService;

/**
 * Started by the data layer with the URI of a data item that a node changed or deleted.
 */
public final class DataLayerListenerService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Uri uri = intent.getData();
        WatchSyncService sync = new WatchSyncService(this);
        try {
            if (DataLayer.ACTION_DELETED.equals(intent.getAction())) {
                sync.onItemDeleted(uri.getPath(), uri.getHost());
            } else {
                DataItemRecord item = DataLayer.item(uri);
                // An item replaced or deleted since the start has no changes left to hand on.
                if (item != null) {
                    sync.onDataChanged(item);
                }
            }
        } catch (Exception e) {
            // A failure is reported under "receive" and goes no further, so the service still
            // reaches stopSelf below.
            WatchSyncService.errorReporter.report(this, e, "receive");
        }
        // stopSelf(startId) stops the service only if no later start has arrived since.
        // START_NOT_STICKY keeps Android from restarting the service with no intent after the
        // process is killed.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
