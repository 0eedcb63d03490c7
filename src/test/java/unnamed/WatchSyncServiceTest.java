/*
 * Runs the sync service end to end against the data layer, with Peer playing the other device and
 * SettingsStore holding local state. Tests set up state in the store, then either run a whole pass
 * through the activity and executor, call single service methods, or deliver peer items through
 * the listener service. refuse instead calls onDataChanged directly and returns its exception
 * message, so each trust and validation rule can be checked by its reason. The device is a phone
 * by default, and watch() turns it into a watch, which changes the role it publishes and the
 * messages it accepts. Shared static state on the service is reset before every test.
 */
package unnamed;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.hihihiai.liftledger.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WatchSyncServiceTest {
    private static final String P = Peer.PREFIX;
    private Application app;
    private Settings store;
    private String me;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        DataLayer.reset("local-node");
        WatchSyncService.overflowed.set(false);
        store = SettingsStore.of(app);
        me = store.getDeviceId();
    }

    /**
     * Declaring the watch feature makes the service act as the watch side: it publishes role watch
     * and takes snapshots from the phone.
     */
    private void watch() {
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.type.watch", true);
    }

    /**
     * Launching the activity starts a pass on the service executor; waiting for an empty task
     * submitted afterwards makes the tests see the state that pass left.
     */
    private void pass() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        WatchSyncService.executor.submit(() -> { }).get();
    }

    /** The item put from the node, handed to onDataChanged directly: the refusal reason, or null. */
    private String refuse(String node, String path, String sender, JSONObject m) {
        DataLayer.putFromNode(app, node, P + path, Map.of("sender", sender, "body", m.toString().getBytes(UTF_8)));
        // Started services are discarded, not run, so the item reaches onDataChanged only through
        // the direct call below and any refusal comes back as its exception.
        while (shadowOf(app).getNextStartedService() != null) { }
        try {
            new WatchSyncService(app).onDataChanged(DataLayer.item(Uri.parse("wear://" + node + P + path)));
            return null;
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    /**
     * The watch id goes into authorizedDeviceId; revision decides whether a later snapshot counts
     * as newer.
     */
    private static JSONObject pairing(String phone, String watch, String epoch, int revision) throws Exception {
        return new JSONObject("{protocolName:solift.watch,protocolVersion:1,minReaderVersion:1,journalSpaceId:j1,writerEpoch:3}")
                .put("phoneDeviceId", phone).put("authorizedDeviceId", watch).put("pairingEpoch", epoch).put("revision", revision);
    }

    /**
     * A single exercise with one pending set whose draft holds only reps.
     */
    private static JSONObject workout(String id) throws Exception {
        return new JSONObject("{state:active,revision:1,templateRevision:t1,workout:{id:" + id + ",name:Legs,localDate:2024-05-01,"
                + "utcOffsetMinutes:0,startedAt:'2024-05-01T10:00:00Z',imported:false,exercises:[{id:x1,entryId:n1,name:Squat,"
                + "kind:weight,metadata:{},phase:work,note:'',sets:[{id:s1,trackingType:weightReps,draftMetrics:{reps:5},"
                + "status:pending,warmup:false}]}]}}");
    }

    /**
     * A pairing that authorizes this device, plus grant g1 with the given writer and state.
     */
    private JSONObject releasing(String writer, String state) throws Exception {
        return pairing("p1", me, "e1", 1).put("grant", new JSONObject().put("id", "g1").put("state", state)
                .put("writerDeviceId", writer).put("writerEpoch", 3));
    }

    private static JSONObject receipt(String id, String status) throws Exception {
        return new JSONObject().put("eventId", id).put("status", status);
    }

    private static JSONObject hello(String id, String role) throws Exception {
        return new JSONObject().put("deviceId", id).put("role", role);
    }

    private void hi(String node, String id, String role) throws Exception {
        Peer.send(node, "hello/" + id, id, hello(id, role), false);
    }

    private static JSONObject sized(int bytes) throws Exception {
        // The wrapper {"p":""} takes 8 bytes, so the serialized object is exactly the requested
        // size.
        return new JSONObject().put("p", "x".repeat(bytes - 8));
    }

    private static long deadline(String path) {
        return DataLayer.published(P + path).deadline;
    }

    private static JSONObject envelope(JSONObject pairing, String workoutId, String sender) throws Exception {
        return SyncEnvelopeCodec.buildWorkoutEnvelope(pairing, workout(workoutId), sender, 1);
    }

    @Test
    public void phoneSyncPassPublishesHelloSnapshotReceiptsOnceAndOutbox() throws Exception {
        JSONObject snapshot = pairing(me, "w1", "e1", 1);
        store.putJson("snapshot", snapshot);
        store.putJson("receipt:r1", receipt("r1", "applied"));
        List<JSONObject> out = new ArrayList<>();
        // Seventeen outbox events, one more than a single pass publishes.
        for (int i = 0; i < 17; i++) out.add(new JSONObject().put("eventId", "e" + i));
        store.putList("out", out);
        pass();
        JSONObject hello = Peer.published("hello/" + me), caps = (JSONObject) hello.remove("capabilities");
        // Capabilities are removed first, so the rest of the hello can be compared as exact text,
        // key order included.
        assertEquals("{\"deviceId\":\"" + me + "\",\"role\":\"phone\",\"protocolVersion\":1,\"energyVersions\":[1]}", hello.toString());
        // The advertised tracking types are exactly the keys of the metric rules table.
        assertEquals(new JSONArray(MetricsRules.METRICS_BY_TYPE.keySet()), caps.get("trackingTypes"));
        assertEquals(snapshot.toString(), Peer.published("snapshot/" + me).toString());
        assertEquals("applied", Peer.published("receipt/r1").getString("status"));
        // e0 to e15 are published and e16 waits, so a pass publishes at most 16 events.
        assertNotNull(Peer.published("event/e15"));
        assertNull(Peer.published("event/e16"));
        // A receipt already published is not written again, even after its stored status changes.
        store.putJson("receipt:r1", receipt("r1", "duplicate"));
        pass();
        assertEquals("applied", Peer.published("receipt/r1").getString("status"));
    }

    @Test
    public void phoneSkipsSnapshotOfDetachedPairing() throws Exception {
        // The detached pairing matches on both journal space and pairing epoch, so the phone skips
        // its snapshot.
        store.putJson("snapshot", pairing(me, "w1", "e1", 1));
        store.putJson("detachedPairing", new JSONObject("{journalSpaceId:j1,pairingEpoch:e1}"));
        new WatchSyncService(app).syncState();
        assertNull(Peer.published("snapshot/" + me));
        // A different epoch no longer matches, so the snapshot is published.
        store.putJson("detachedPairing", new JSONObject("{journalSpaceId:j1,pairingEpoch:e0}"));
        new WatchSyncService(app).syncState();
        assertNotNull(Peer.published("snapshot/" + me));
    }

    @Test
    public void syncTriggerRunsAnotherPassWhileOverflowed() throws Exception {
        store.putJson("receipt:x", new JSONObject()); // each pass then fails and is reported once
        // Captures the executor's worker thread so its state can be watched below.
        Thread worker = WatchSyncService.executor.submit(Thread::currentThread).get();
        // Holding the settings lock blocks the pass that the trigger starts. Once the worker is
        // seen BLOCKED, that pass is under way, and overflowed is set while it is still running.
        synchronized (Settings.LOCK) {
            WatchSyncService.syncTrigger.run(app);
            while (worker.getState() != Thread.State.BLOCKED) Thread.yield();
            WatchSyncService.overflowed.set(true);
        }
        WatchSyncService.executor.submit(() -> { }).get();
        // One log per failed pass: two entries show that setting overflowed during the first pass
        // caused a second one.
        assertEquals(2, ShadowLog.getLogsForTag("WatchSync").size());
    }

    @Test
    public void phoneStoresWatchHelloFromConnectedNodeAndCachedMarker() throws Exception {
        DataLayer.connect("watch-node");
        hi("watch-node", "w1", "watch");
        JSONObject peer = store.getJson("peer");
        // The stored peer records both the device id from the hello and the node it came from.
        assertEquals("w1 watch-node", peer.getString("deviceId") + " " + peer.getString("nodeId"));
        // A cached marker is stored by its deviceId even though its role is not a valid one.
        Peer.send("watch-node", "cached/w1", "w1", hello("w1", "x"), false);
        assertEquals("w1", store.getJson("cached").getString("deviceId"));
    }

    @Test
    public void helloTrustRules() throws Exception {
        DataLayer.connect("watch-node");
        // Ignored: a phone does not take a hello from another phone.
        hi("watch-node", "p2", "phone"); // own role
        // Ignored: with no pairing, only hellos from connected nodes count.
        hi("far-node", "w1", "watch"); // no peer known, node not connected
        assertNull(store.getJson("peer"));
        // A hello whose sender differs from its deviceId is refused outright rather than ignored.
        assertNotNull(refuse("watch-node", "hello/w1", "w2", hello("w1", "watch")));
        store.putJson("snapshot", pairing(me, "w1", "e1", 1));
        // Once the snapshot names w1 as the authorized watch, w2 is ignored even from a connected
        // node.
        hi("watch-node", "w2", "watch"); // not the authorized watch
        assertNull(store.getJson("peer"));
        // The authorized watch is accepted from a node that is not connected.
        hi("far-node", "w1", "watch");
        assertEquals("far-node", store.getJson("peer").getString("nodeId"));
        store.putJson("detachedPairing", new JSONObject("{journalSpaceId:j1,pairingEpoch:e1}"));
        // With the pairing detached, the rule falls back to connected nodes, so w2 is taken.
        hi("watch-node", "w2", "watch"); // detached: connected nodes
        assertEquals("w2", store.getJson("peer").getString("deviceId"));
        watch(); // the paired peer comes before the snapshot's phoneDeviceId
        store.putJson("snapshot", pairing("p2", me, "e1", 1));
        store.putJson("pairedPeer", hello("p1", "phone"));
        // p2 matches only the snapshot, and the stored paired peer p1 takes precedence, so p2 is
        // ignored.
        hi("watch-node", "p2", "phone");
        assertEquals("w2", store.getJson("peer").getString("deviceId"));
        hi("far-node", "p1", "phone");
        assertEquals("p1", store.getJson("peer").getString("deviceId"));
    }

    @Test
    public void watchTakesPairingSnapshotAsAssetAndPublishesCached() throws Exception {
        watch();
        // The padding makes the payload large, and it is sent as an asset so that the listener has
        // to read the asset path.
        JSONObject snapshot = pairing("p1", me, "e1", 1).put("pad", "x".repeat(50000));
        Peer.send("phone-node", "snapshot/p1", "p1", snapshot, true);
        assertEquals(snapshot.toString(), store.getJson("snapshot").toString());
        assertEquals("p1", store.getJson("pairedPeer").getString("deviceId"));
        JSONObject cached = Peer.published("cached/" + me);
        // The cached marker echoes this device's id with the journal space and pairing epoch it
        // now holds.
        assertEquals(me + "j1e1", cached.getString("deviceId") + cached.getString("journalSpaceId") + cached.getString("pairingEpoch"));
    }

    @Test
    public void watchSnapshotRules() throws Exception {
        watch();
        // The version is checked before anything else about the snapshot.
        assertEquals("unsupportedVersion", refuse("n", "snapshot/p", "p1", pairing("p1", me, "e1", 2).put("protocolVersion", 2)));
        // With no pairing yet, the sender must still be the phone that the snapshot names.
        assertEquals("untrustedSender", refuse("n", "snapshot/p", "p2", pairing("p1", me, "e1", 2)));
        assertNull(refuse("n", "snapshot/p", "p1", pairing("p1", me, "e1", 2)));
        // Once paired with p1, a snapshot naming a different phone is refused even at a higher
        // revision.
        assertEquals("untrustedPeer", refuse("n", "snapshot/p", "p2", pairing("p2", me, "e1", 3)));
        // Revision 2 equal to the stored 2 is not newer, so it is dropped without error and the
        // stored copy keeps no x.
        assertNull(refuse("n", "snapshot/p", "p1", pairing("p1", me, "e1", 2).put("x", 1))); // not newer: dropped
        assertFalse(store.getJson("snapshot").has("x"));
        assertNull(refuse("n", "snapshot/p", "p1", pairing("p1", me, "e1", 3)));
        assertEquals(3, store.getJson("snapshot").getInt("revision"));
        store.putJson("active", workout("w1"));
        // A new pairing epoch is refused while a workout is active.
        assertEquals("activeWorkout", refuse("n", "snapshot/p", "p1", pairing("p1", me, "e2", 1)));
        store.putJson("active", new JSONObject().put("state", "completed"));
        store.putList("out", List.of(new JSONObject("{kind:workoutSnapshot}")));
        // It is also refused while a workout snapshot waits in the outbox; once the workout is
        // completed and the outbox empty, it is taken.
        assertEquals("pendingSnapshot", refuse("n", "snapshot/p", "p1", pairing("p1", me, "e2", 1)));
        store.putList("out", List.of());
        assertNull(refuse("n", "snapshot/p", "p1", pairing("p1", me, "e2", 1)));
        assertEquals("e2", store.getJson("snapshot").getString("pairingEpoch"));
    }

    @Test
    public void phoneTakesWatchEventIntoInboxAndPublishesReceipt() throws Exception {
        JSONObject pairing = pairing(me, "w1", "e1", 1);
        store.putJson("snapshot", pairing);
        JSONObject event = envelope(pairing, "w1", "w1");
        String id = event.getString("eventId");
        Peer.send("watch-node", "event/" + id, "w1", event, false);
        assertEquals(id, store.getList("in").get(0).getString("eventId"));
        JSONObject receipt = Peer.published("receipt/" + id);
        // The first receipt has status received and echoes the event's payload hash.
        assertEquals("received" + event.getString("payloadSha256"), receipt.getString("status") + receipt.getString("payloadSha256"));
        store.putJson("receipt:" + id, receipt(id, "applied"));
        // Redelivering the event republishes the stored receipt, now applied, and does not add a
        // second inbox entry.
        Peer.send("watch-node", "event/" + id, "w1", event, false);
        assertEquals("applied", Peer.published("receipt/" + id).getString("status"));
        assertEquals(1, store.getList("in").size());
    }

    @Test
    public void phoneRefusesEventsOutsideItsPairing() throws Exception {
        JSONObject pairing = pairing(me, "w1", "e1", 1);
        JSONObject event = envelope(pairing, "w1", "w1");
        // Without a stored pairing, events are refused before any other check.
        assertEquals("notInitialized", refuse("n", "event/a", "w1", event));
        store.putJson("snapshot", pairing);
        // A copy with a wrong hash, so the stored event object is left unchanged.
        assertEquals("hashMismatch", refuse("n", "event/a", "w1", new JSONObject(event.toString()).put("payloadSha256", "0")));
        // In turn: wrong sender on a valid event, an envelope authored by w2, another phone's
        // pairing, and another epoch.
        assertNotNull(refuse("n", "event/a", "w2", event)); // sender is not the author
        assertNotNull(refuse("n", "event/a", "w2", envelope(pairing, "w1", "w2")));
        assertNotNull(refuse("n", "event/a", "w1", envelope(pairing("x", "w1", "e1", 1), "w1", "w1")));
        assertNotNull(refuse("n", "event/a", "w1", envelope(pairing(me, "w1", "e2", 1), "w1", "w1")));
        // The original event is still accepted after all the refusals, and it lands in the inbox
        // once.
        assertNull(refuse("n", "event/a", "w1", event));
        assertEquals(1, store.getList("in").size());
    }

    @Test
    public void refusedMessageIsRecordedAndRethrownOwnItemsIgnored() throws Exception {
        watch();
        JSONObject wrong = pairing("p1", "w9", "e1", 1);
        assertEquals("wrongRecipient", refuse("n", "snapshot/p", "p1", wrong));
        // The refused body is kept as text together with its reason.
        assertEquals(wrong + "wrongRecipient", DatabaseUtils.stringForQuery(store.getReadableDatabase(),
                "SELECT CAST(body AS TEXT) || reason FROM rejected", null));
        // Items this device sent itself are skipped quietly, and nothing is stored.
        assertNull(refuse("n", "snapshot/p", me, pairing(me, me, "e1", 1)));
        assertNull(store.getJson("snapshot"));
    }

    @Test
    public void watchTakesReceiptsFromPairedPeerAndDeletesEventAfterFinalOne() throws Exception {
        watch();
        store.putJson("pairedPeer", hello("p1", "phone"));
        store.putList("out", List.of(new JSONObject().put("eventId", "e1")));
        pass();
        // Receipts count only from the paired peer p1.
        assertNotNull(refuse("n", "receipt/e1", "p2", receipt("e1", "applied")));
        // A received receipt takes the event out of the outbox but keeps its published item.
        Peer.send("phone-node", "receipt/e1", "p1", receipt("e1", "received"), false);
        assertTrue(store.getList("out").isEmpty());
        assertNotNull(Peer.published("event/e1"));
        // A final applied receipt deletes the published event item.
        Peer.send("phone-node", "receipt/e1", "p1", receipt("e1", "applied"), false);
        assertNull(Peer.published("event/e1"));
    }

    @Test
    public void watchReleasesGrantOnceWithoutWorkout() throws Exception {
        watch();
        store.putJson("snapshot", releasing(me, "releasing"));
        // Two passes still give one handoffReady, because the released:g1 marker stops a second
        // release.
        pass();
        pass();
        List<JSONObject> out = store.getList("out");
        assertEquals(1, out.size());
        JSONObject release = SyncEnvelopeCodec.INSTANCE.validate(out.get(0));
        assertEquals("handoffReady g1", out.get(0).getString("kind") + " " + release.getString("grantId"));
        // With no active workout, the release names no workout.
        assertTrue(release.isNull("workoutId"));
        assertNotNull(store.getJson("released:g1"));
        assertEquals("watch", Peer.published("hello/" + me).getString("role"));
    }

    @Test
    public void watchCheckpointsActiveWorkoutBeforeRelease() throws Exception {
        watch();
        store.putJson("snapshot", releasing(me, "releasing"));
        store.putJson("pairedPeer", hello("p1", "phone"));
        store.putJson("active", workout("w1"));
        // The first pass queues a checkpoint snapshot of w1 and records it as lastPacket, without
        // releasing yet.
        pass();
        pass();
        List<JSONObject> out = store.getList("out");
        String id = store.getJson("lastPacket").getString("eventId");
        assertEquals(1, out.size());
        assertEquals("workoutSnapshot" + id, out.get(0).getString("kind") + out.get(0).getString("eventId"));
        Peer.send("phone-node", "receipt/" + id, "p1", receipt(id, "received"), false);
        // A received receipt only empties the outbox; the release waits for applied.
        pass();
        assertTrue(store.getList("out").isEmpty());
        Peer.send("phone-node", "receipt/" + id, "p1", receipt(id, "applied"), false);
        pass();
        out = store.getList("out");
        assertEquals(1, out.size());
        JSONObject release = SyncEnvelopeCodec.INSTANCE.validate(out.get(0));
        // The release points at the applied checkpoint and its workout.
        assertEquals(id + " w1", release.getString("checkpointEventId") + " " + release.getString("workoutId"));
    }

    @Test
    public void watchGrantReleaseRules() throws Exception {
        watch();
        WatchSyncService sync = new WatchSyncService(app);
        store.putJson("snapshot", releasing("other", "releasing"));
        // No release happens for a grant whose writer is another device, or for one that is held
        // rather than releasing.
        sync.syncState();
        store.putJson("snapshot", releasing(me, "held"));
        sync.syncState();
        assertTrue(store.getList("out").isEmpty());
        store.putJson("snapshot", releasing(me, "releasing"));
        store.putJson("active", workout("w1"));
        // Each stale lastPacket is applied but is for another workout or an older writer epoch, so
        // a fresh checkpoint replaces it.
        for (JSONObject stale : List.of(envelope(pairing("p1", me, "e1", 1), "w0", me),
                envelope(pairing("p1", me, "e1", 1).put("writerEpoch", 2), "w1", me))) {
            store.putJson("lastPacket", stale);
            store.putJson("receipt:" + stale.getString("eventId"), receipt(stale.getString("eventId"), "applied"));
            store.putList("out", List.of());
            sync.syncState();
            assertEquals(1, store.getList("out").size());
            assertNotEquals(stale.getString("eventId"), store.getJson("lastPacket").getString("eventId"));
        }
        String last = store.getJson("lastPacket").getString("eventId");
        store.putJson("receipt:" + last, receipt(last, "applied"));
        sync.syncState(); // the checkpoint is still in "out"
        // The newest checkpoint is applied, but it still sits in the outbox, so the grant is not
        // released yet.
        assertNull(store.getJson("released:g1"));
    }

    @Test
    public void phoneDeletesReceiptItemWhenPeerNodeDeletedEvent() throws Exception {
        store.putJson("peer", hello("w1", "watch").put("nodeId", "watch-node"));
        store.putJson("receipt:e1", receipt("e1", "applied"));
        pass();
        // A delete from a node other than the stored peer's leaves the receipt in place.
        Peer.delete("other-node", "event/e1");
        assertNotNull(Peer.published("receipt/e1"));
        Peer.delete("watch-node", "event/e1");
        assertNull(Peer.published("receipt/e1"));
    }

    @Test
    public void cleanupFailureIsReportedAndPruneReturnsFalse() throws Exception {
        watch();
        WatchSyncService sync = new WatchSyncService(app);
        // Cleanup of this receipt fails, and pruneExpired reports it once and returns false, while
        // still handling the others.
        store.putJson("receipt:0", new JSONObject("{status:applied}")); // no eventId: its clean-up fails
        store.putJson("receipt:e1", receipt("e1", "duplicate"));
        store.putJson("receipt:e2", receipt("e2", "received"));
        sync.putDataItem("event/e1", receipt("e1", "x"));
        sync.putDataItem("event/e2", receipt("e2", "x"));
        assertFalse(sync.pruneExpired());
        assertEquals("cleanup", ShadowLog.getLogsForTag("WatchSync").get(0).msg);
        // The event behind a duplicate receipt is removed, and the one behind a received receipt
        // is kept.
        assertNull(Peer.published("event/e1"));
        assertNotNull(Peer.published("event/e2"));
        store.putJson("receipt:0", receipt("e0", "received"));
        // With every receipt able to be cleaned, prune returns true.
        assertTrue(sync.pruneExpired());
    }

    @Test
    public void putDataItemInlineUpTo48KiBAssetUpTo4MiB() throws Exception {
        WatchSyncService sync = new WatchSyncService(app);
        // 49152 bytes is the largest payload kept inline; one byte more becomes an asset.
        sync.putDataItem("a", sized(49152));
        sync.putDataItem("b", sized(49153));
        // 4194304 bytes is the largest payload accepted; one more throws and publishes nothing.
        sync.putDataItem("c", sized(4194304));
        assertTrue(new DataMapWrapper(DataLayer.published(P + "a")).map.values.containsKey("body"));
        assertTrue(new DataMapWrapper(DataLayer.published(P + "b")).map.values.containsKey("asset"));
        assertEquals(4194304, Peer.published("c").toString().length());
        assertThrows(IllegalArgumentException.class, () -> sync.putDataItem("d", sized(4194305)));
        assertNull(DataLayer.published(P + "d"));
    }

    @Test
    public void putDataItemDeadlinesAndSendWearPath() throws Exception {
        WatchSyncService sync = new WatchSyncService(app);
        sync.putDataItem("receipt/r", receipt("r", "received"));
        sync.putDataItem("receipt/big", sized(49153));
        sync.putDataItem("event/h", new JSONObject("{kind:handoffReady}"));
        sync.putDataItem("event/g", new JSONObject("{kind:grantAccepted}"));
        sync.putDataItem("event/w", new JSONObject("{kind:workoutSnapshot}"));
        sync.putDataItem("hello/h", new JSONObject("{kind:handoffReady}"));
        // Deadlines 0 are given to small receipts and to handoffReady and grantAccepted events. A
        // receipt sent as an asset, a workoutSnapshot event, and any non-event path get 1800000,
        // whatever their kind.
        assertEquals("0 1800000 0 0 1800000 1800000", deadline("receipt/r") + " " + deadline("receipt/big") + " "
                + deadline("event/h") + " " + deadline("event/g") + " " + deadline("event/w") + " " + deadline("hello/h"));
        DataLayer.putFromNode(app, "peer-node", P + "receipt/r", Map.of("sender", "x"));
        // Deleting removes only this device's item; the peer node's item at the same path stays.
        sync.deleteDataItem("receipt/r");
        assertNull(DataLayer.published(P + "receipt/r"));
        assertNotNull(DataLayer.item(Uri.parse("wear://peer-node" + P + "receipt/r")));
    }
}
