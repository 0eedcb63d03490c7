/*
 * Cleans up the data item behind a final receipt, using markers in the store so that each item is
 * deleted once. test picks the receipts still to clean and apply deletes the item, then writes the
 * marker that makes test skip the receipt from then on.
 */
package unnamed;

import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONObject;

/**
 * The clean-up of a final receipt's data item. Mode 0 is the filter (test) that keeps the
 * receipts not cleaned yet; mode 1 the action (apply). The watch deletes its "event/<id>" item;
 * the phone deletes its "receipt/<id>" item once its peer deleted the event.
 */
public final class CleanupStep implements Predicate<Object> {
    private final WatchSyncService service;

    public CleanupStep(WatchSyncService service, int mode) {
        this.service = service;
    }

    @Override
    public boolean test(Object receipt) {
        String eventId = ((JSONObject) receipt).optString("eventId");
        // The marker key is "eventDeleted:" plus the event id. The watch writes it in apply.
        boolean eventDeleted = service.store.getJson("eventDeleted:" + eventId) != null;
        if (service.isWatch) {
            return !eventDeleted;
        }
        // On the phone a receipt is due only after the watch's deletion is recorded and before the
        // phone's own "receiptDeleted:" marker exists.
        return eventDeleted && service.store.getJson("receiptDeleted:" + eventId) == null;
    }

    public void apply(Object receipt) throws Exception {
        String eventId = ((JSONObject) receipt).getString("eventId");
        service.deleteDataItem((service.isWatch ? "event/" : "receipt/") + eventId);
        // The marker is written only after deleteDataItem returns. If the delete throws, no marker
        // is written and the receipt stays due.
        service.store.putJson((service.isWatch ? "eventDeleted:" : "receiptDeleted:") + eventId, new JSONObject(Map.of("at", System.currentTimeMillis())));
    }
}
