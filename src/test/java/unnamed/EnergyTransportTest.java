/*
 * Robolectric tests for the energy transport between watch and phone. Each test seeds the
 * key-value store with a pairing snapshot and a peer record, and inserts rows straight into the
 * energy-queue database. It then drives WatchSyncService through syncState, onDataChanged, and
 * Peer sends and deletes. Results are checked through the items Peer has published, counts of
 * flagged rows per table, and the bodies kept in rejected. The last tests call EnergyEvent and
 * EnergyReceipts validation directly.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EnergyTransportTest {
    final Application app = RuntimeEnvironment.getApplication();
    Settings store;
    String me;

    @Before
    public void setUp() {
        // Resets the DataLayer fake before each test. overflowed is static, so an overflow left
        // over from a pass in another test would otherwise still read as set.
        DataLayer.reset("local");
        WatchSyncService.overflowed.set(false);
        store = SettingsStore.of(app);
        // me is this device's id, used as the sender or recipient of events.
        me = store.getDeviceId();
    }

    /** Pairs this device with "phone-1" (watch) or "watch-1" (phone) on node "peer-node". */
    String pair(boolean watch) throws JSONException {
        // Marks the device as a watch before the service is built. The phone case leaves the
        // feature unset.
        if (watch) shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.type.watch", true);
        String peer = watch ? "phone-1" : "watch-1";
        // The peer advertises energy version 1, which the compatibility test shows is required.
        peer(peer, 1);
        // The snapshot gives this device and the peer opposite roles. Its journalSpaceId j and
        // epoch p match what event() puts on every event, so those events belong to the current
        // pairing.
        store.putJson("snapshot", new JSONObject().put("journalSpaceId", "j").put("pairingEpoch", "p")
                .put("phoneDeviceId", watch ? peer : me).put("authorizedDeviceId", watch ? me : peer));
        // Only the watch side stores pairedPeer, matching what SnapshotSave writes after receiving
        // the phone's snapshot.
        if (watch) store.putJson("pairedPeer", new JSONObject().put("deviceId", peer));
        return peer;
    }

    void peer(String id, Object... versions) throws JSONException {
        // Every peer record sits on node peer-node, the node that refused and the Peer sends in
        // these tests deliver from.
        store.putJson("peer", new JSONObject().put("deviceId", id).put("nodeId", "peer-node")
                .put("energyVersions", new JSONArray(Arrays.asList(versions))));
    }

    static JSONObject event(String id, String from, String to) throws JSONException {
        return new JSONObject().put("eventId", id).put("deviceId", from).put("recipientDeviceId", to)
                .put("journalSpaceId", "j").put("pairingEpoch", "p").put("kind", "activeEnergy");
    }

    void outbox(String id, String json) {
        ContentValues v = new ContentValues();
        v.put("eventId", id);
        v.put("json", json);
        // Rows go in with sent and acked at their default of 0, so they look like events waiting
        // to be flushed.
        try (TaskQueue q = new TaskQueue(app)) { q.getWritableDatabase().insertOrThrow("outbox", null, v); }
    }

    long count(String table, String where) {
        // A null where counts every row in the table.
        try (TaskQueue q = new TaskQueue(app)) { return DatabaseUtils.queryNumEntries(q.getReadableDatabase(), table, where); }
    }

    byte[] lastRejected() {
        try (TaskQueue q = new TaskQueue(app);
             Cursor c = q.getReadableDatabase().rawQuery("SELECT body FROM rejected ORDER BY id DESC", null)) {
            // Returns the newest rejected body, or null when the table is empty.
            return c.moveToFirst() ? c.getBlob(0) : null;
        }
    }

    boolean sync() throws Exception {
        return new WatchSyncService(app).syncState();
    }

    /** Puts an item from the peer's node and hands it to onDataChanged, returning what it threw. */
    Exception refused(String path, String sender, byte[] body) {
        // Items on the data layer live under Peer.PREFIX, so the item URI is built from the full
        // path.
        String full = Peer.PREFIX + path;
        DataLayer.putFromNode(app, "peer-node", full, Map.of("sender", sender, "body", body));
        Uri uri = new Uri.Builder().scheme("wear").authority("peer-node").path(full).build();
        // onDataChanged has to throw for a refused item. The helper then requires the raw body to
        // be the newest row in rejected, and returns the exception so the caller can check its
        // type.
        Exception e = assertThrows(Exception.class, () -> new WatchSyncService(app).onDataChanged(DataLayer.item(uri)));
        assertArrayEquals(body, lastRejected());
        return e;
    }

    long changedBroadcasts() {
        // Counts only the changed action among all the broadcasts the app sent.
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> "solift.watch.CHANGED".equals(i.getAction())).count();
    }

    @Test
    public void watchFlushSendsCurrentPairingRowsSixteenAPass() throws Exception {
        pair(true);
        for (int i = 0; i < 17; i++) outbox("e" + i, event("e" + i, me, "phone-1").toString());
        outbox("old", event("old", me, "phone-1").put("pairingEpoch", "p0").toString());
        sync();
        // 17 rows against 16 per pass leaves one behind, so overflowed is set, which makes
        // SyncTrigger run another pass.
        assertTrue(WatchSyncService.overflowed.get());
        assertEquals(event("e0", me, "phone-1").toString(), Peer.published("energy-event/e0").toString());
        assertNotNull(Peer.published("energy-event/e15"));
        assertNull(Peer.published("energy-event/e16"));
        assertEquals(16, count("outbox", "sent = 1"));
        // Cleared by hand, as SyncTrigger does before each pass.
        WatchSyncService.overflowed.set(false);
        sync();
        assertFalse(WatchSyncService.overflowed.get());
        assertNotNull(Peer.published("energy-event/e16"));
        // The p0 row does not match the snapshot's epoch p, so it is never published.
        assertNull(Peer.published("energy-event/old"));
        assertEquals(1, count("outbox", "sent = 0 AND eventId = 'old'"));
        assertEquals(17, count("outbox", "sent = 1"));
    }

    @Test
    public void watchFlushHoldsRowsWhileDetachedOrIncompatible() throws Exception {
        pair(true);
        outbox("e1", event("e1", me, "phone-1").toString());
        // A detachedPairing with the snapshot's own space and epoch holds the flush.
        store.putJson("detachedPairing", new JSONObject().put("journalSpaceId", "j").put("pairingEpoch", "p"));
        sync();
        // With detachedPairing now on epoch p0 it no longer matches the snapshot, so from here
        // only the peer's version 2 holds the row back.
        store.putJson("detachedPairing", new JSONObject().put("journalSpaceId", "j").put("pairingEpoch", "p0"));
        peer("phone-1", 2);
        sync();
        assertNull(Peer.published("energy-event/e1"));
        assertEquals(0, count("outbox", "sent = 1"));
        // Once the peer reports version 1 again, the held row is published on the next sync.
        peer("phone-1", 1);
        sync();
        assertNotNull(Peer.published("energy-event/e1"));
    }

    @Test
    public void phoneStoresTrustedEventOnceAndFlushPublishesReceipt() throws Exception {
        String watch = pair(false);
        JSONObject ev = event("e1", watch, me);
        // The same event is sent twice. It is stored once, gets one receipt, and neither send is
        // refused.
        Peer.send("peer-node", "energy-event/e1", watch, ev, false);
        Peer.send("peer-node", "energy-event/e1", watch, ev, false);
        assertEquals(1, count("events", null));
        assertEquals(1, count("receipts", null));
        assertEquals(0, count("rejected", null));
        sync();
        // ev.put changes ev itself, so the expected receipt is the original event with status
        // received added.
        assertEquals(ev.put("status", "received").toString(), Peer.published("energy-receipt/e1").toString());
        assertEquals(1, count("receipts", "sent = 1"));
    }

    @Test
    public void phoneRefusesUntrustedMisaddressedOrMalformedEvent() throws Exception {
        String watch = pair(false);
        // Refused in turn: a stranger as sender, a recipient that is not this device, and a body
        // that is not JSON. The first two fail with IllegalArgumentException, the last with
        // JSONException.
        assertTrue(refused("energy-event/a", "stranger", event("a", "stranger", me).toString().getBytes())
                instanceof IllegalArgumentException);
        assertTrue(refused("energy-event/b", watch, event("b", watch, "other").toString().getBytes())
                instanceof IllegalArgumentException);
        assertTrue(refused("energy-event/c", watch, "{not json".getBytes()) instanceof JSONException);
        assertEquals(3, count("rejected", null));
        // A refused event leaves nothing in events or receipts.
        assertEquals(0, count("events", null) + count("receipts", null));
    }

    @Test
    public void watchReceiptAcksRowAndNextFlushDeletesItemThenRow() throws Exception {
        String phone = pair(true);
        outbox("e1", event("e1", me, phone).toString());
        sync();
        // The receipt only sets acked. The published event item stays until the next sync, which
        // deletes the item and then the acked row.
        Peer.send("peer-node", "energy-receipt/e1", phone, event("e1", me, phone).put("status", "received"), false);
        assertEquals(1, count("outbox", "acked = 1"));
        assertNotNull(Peer.published("energy-event/e1"));
        sync();
        assertNull(Peer.published("energy-event/e1"));
        assertEquals(0, count("outbox", null));
    }

    @Test
    public void watchRefusesReceiptNotFromPairedPeerOrInvalid() throws Exception {
        String phone = pair(true);
        outbox("e1", event("e1", me, phone).toString());
        JSONObject ok = event("e1", me, phone).put("status", "received");
        // Refused in turn: a receipt from a stranger, a receipt whose deviceId is not this device,
        // and a status other than received.
        refused("energy-receipt/e1", "stranger", event("e1", me, "stranger").put("status", "received").toString().getBytes());
        refused("energy-receipt/e1", phone, new JSONObject(ok.toString()).put("deviceId", "other").toString().getBytes());
        refused("energy-receipt/e1", phone, new JSONObject(ok.toString()).put("status", "applied").toString().getBytes());
        // None of the three refused receipts acked the outbox row.
        assertEquals(0, count("outbox", "acked = 1"));
        assertEquals(3, count("rejected", null));
    }

    @Test
    public void phonePeerDeletionAcksReceiptAndNextFlushDeletesItemThenRow() throws Exception {
        String watch = pair(false);
        Peer.send("peer-node", "energy-event/e1", watch, event("e1", watch, me), false);
        sync();
        long before = changedBroadcasts();
        // Deleting the event item from peer-node acks the phone's receipt and sends exactly one
        // changed broadcast. The next sync removes the published receipt and then its row.
        Peer.delete("peer-node", "energy-event/e1");
        assertEquals(1, count("receipts", "acked = 1"));
        assertEquals(before + 1, changedBroadcasts());
        assertNotNull(Peer.published("energy-receipt/e1"));
        sync();
        assertNull(Peer.published("energy-receipt/e1"));
        assertEquals(0, count("receipts", null));
    }

    @Test
    public void phoneDeletionIgnoredFromOtherNodeOrOtherPairingButStillNotifies() throws Exception {
        String watch = pair(false);
        Peer.send("peer-node", "energy-event/e1", watch, event("e1", watch, me), false);
        long before = changedBroadcasts();
        // A deletion from another node, and one arriving after the snapshot's epoch moved to p2,
        // both leave the receipt unacked, yet each still sends a changed broadcast.
        Peer.delete("other-node", "energy-event/e1");
        store.putJson("snapshot", store.getJson("snapshot").put("pairingEpoch", "p2"));
        Peer.delete("peer-node", "energy-event/e1");
        assertEquals(0, count("receipts", "acked = 1"));
        assertEquals(before + 2, changedBroadcasts());
    }

    @Test
    public void syncStateRecordsEnergyTransportErrorAndStillReturns() throws Exception {
        pair(true);
        // syncState returns true even when the energy step fails. The failure is recorded as error
        // in the energyTransport entry instead.
        assertTrue(sync());
        assertFalse(store.getJson("energyTransport").getBoolean("error"));
        // An empty JSON object in the outbox is not a valid event, so the energy step fails on
        // this sync.
        outbox("bad", "{}");
        assertTrue(sync());
        assertTrue(store.getJson("energyTransport").getBoolean("error"));
    }

    @Test
    public void energyCompatibleNeedsPeerSnapshotVersionOneAndCounterpart() throws Exception {
        // isEnergyCompatible needs a snapshot, a peer whose energyVersions include 1, a peer id
        // other than this device's, and a peer id that is this device's counterpart in the
        // snapshot.
        WatchSyncService phone = new WatchSyncService(app);
        peer("watch-1", 1);
        assertFalse(phone.isEnergyCompatible());
        pair(false);
        assertTrue(phone.isEnergyCompatible());
        for (Object[] versions : new Object[][]{{}, {2}}) {
            peer("watch-1", versions);
            assertFalse(phone.isEnergyCompatible());
        }
        // Version 1 anywhere in the list is enough, so a peer listing versions 2 and 1 is
        // compatible.
        peer("watch-1", 2, 1);
        assertTrue(phone.isEnergyCompatible());
        peer(me, 1);
        assertFalse(phone.isEnergyCompatible());
        // A peer record without energyVersions is not compatible.
        store.putJson("peer", new JSONObject().put("deviceId", "watch-1"));
        assertFalse(phone.isEnergyCompatible());
        // Removes the peer row straight from the store's kv table, leaving no peer at all.
        store.getWritableDatabase().delete("kv", "key = 'peer'", null);
        assertFalse(phone.isEnergyCompatible());
        pair(true);
        WatchSyncService watch = new WatchSyncService(app);
        assertTrue(watch.isEnergyCompatible());
        // This device is no longer the authorized device, so the watch side is not compatible.
        store.putJson("snapshot", store.getJson("snapshot").put("phoneDeviceId", "x").put("authorizedDeviceId", "phone-1"));
        assertFalse(watch.isEnergyCompatible());
    }

    @Test
    public void energyEventRequiresShortStringIdsAndKnownKind() throws Exception {
        // An id of exactly 160 characters is accepted.
        new EnergyEvent(event("e".repeat(160), "w", "p"));
        for (String f : new String[]{"eventId", "deviceId", "recipientDeviceId", "journalSpaceId", "pairingEpoch"}) {
            JSONObject missing = event("e", "w", "p");
            missing.remove(f);
            assertThrows(f, JSONException.class, () -> new EnergyEvent(missing));
            // An empty string, 161 characters, or a number is refused with
            // IllegalArgumentException, while a missing field gives JSONException.
            for (Object bad : new Object[]{"", "x".repeat(161), 5}) {
                assertThrows(f, IllegalArgumentException.class, () -> new EnergyEvent(event("e", "w", "p").put(f, bad)));
            }
        }
        assertThrows(IllegalArgumentException.class, () -> new EnergyEvent(event("e", "w", "p").put("kind", "steps")));
        // In org.json, put with a null value removes the key, so here kind is missing. That is
        // still refused with IllegalArgumentException, unlike a missing id field.
        assertThrows(IllegalArgumentException.class, () -> new EnergyEvent(event("e", "w", "p").put("kind", null)));
    }

    @Test
    public void energyReceiptRequiresEventFieldsAndStatusReceived() throws Exception {
        EnergyReceipts.validate(event("e", "w", "p").put("status", "received"));
        // A receipt must pass the event checks and carry status received. A missing status fails
        // the same way as a wrong one.
        assertThrows(IllegalArgumentException.class, () -> EnergyReceipts.validate(event("e", "w", "p").put("status", "applied")));
        assertThrows(IllegalArgumentException.class, () -> EnergyReceipts.validate(event("e", "w", "p")));
        assertThrows(IllegalArgumentException.class,
                () -> EnergyReceipts.validate(event("e", "w", "p").put("status", "received").put("kind", "steps")));
        // An empty recipientDeviceId fails the event checks that receipt validation runs.
        assertThrows(IllegalArgumentException.class,
                () -> EnergyReceipts.validate(event("e", "w", "").put("status", "received")));
    }
}
