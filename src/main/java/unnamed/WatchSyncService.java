/*
 * Synchronizes a phone and a watch over the Wearable data layer, running the same code on both
 * ends and choosing each side's behavior from isWatch. Outbound, syncState prunes expired rows,
 * then publishes JSON payloads as data items through putDataItem: a hello, the phone's snapshot
 * and receipts, a watch grant release, queued outbox events and, through flushEnergyEvents, energy
 * events or receipts. Inbound, onDataChanged takes a peer's item, reads its inline body or asset
 * and passes it to processMessage, which checks sender, recipient and pairing before writing to
 * the Settings store or a TaskQueue. The static flags and error reporter are shared by every
 * instance.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.wearable.Asset;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WatchSyncService {
    public static StoreCallback instance;
    /**
     * Shared by all instances; pruneExpired reports each failure to it under the tag "cleanup" and
     * discards anything thrown while reporting, so a failing reporter cannot stop the cleanup
     * loop.
     */
    public static final SyncEvents errorReporter = new SyncEvents(25);
    /**
     * A single-thread executor runs submitted tasks one at a time, in the order they were
     * submitted.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public static final AtomicBoolean syncing = new AtomicBoolean(false);
    /**
     * Set by flushEnergyEvents when a list of rows to send or delete held more than 16 entries,
     * which is more than one pass handles. It is shared by every instance and is only ever set to
     * true here.
     */
    public static final AtomicBoolean overflowed = new AtomicBoolean(false);
    public static final AtomicBoolean flushing = new AtomicBoolean(false);
    public static final SyncTrigger syncTrigger = new SyncTrigger(7);

    public final Context context;
    public final Settings store;
    /**
     * Fixed at construction from the FEATURE_WATCH system feature. Every handler below branches on
     * it, so the two devices run mirrored halves of one protocol: the watch sends energy events
     * and receives snapshots and receipts, and the phone does the reverse.
     */
    public final boolean isWatch;

    public WatchSyncService(Context context) {
        this.context = context;

        // The store is also used as an SQLiteOpenHelper in processMessage, where its writable
        // database is opened for explicit transactions.
        this.store = SettingsStore.of(context);
        this.isWatch = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WATCH);
    }

    /**
     * Returns true only when the inbox query and every cleanup action succeed; an empty query
     * result also gives true. A failing item is reported and the loop goes on with the remaining
     * items, but the result becomes false. A failure in the query or the filters is reported and
     * returns false before any action runs.
     */
    public final boolean pruneExpired() {
        Context context = this.context;
        SyncEvents reporter = WatchSyncService.errorReporter;
        boolean result = false;
        try {
            Settings store = this.store;
            boolean allCleaned = true;
            // runLocked returns a plain Object, so the rows are cast to a list; the same
            // InboxQuery mode is read again in syncState as the phone's receipts.
            List<Object> rows = (List<Object>) store.runLocked(new InboxQuery(store, 1));
            CleanupFilter filter = new CleanupFilter(10);
            // The same CleanupStep class is used twice: mode 0 acts as the stream filter, and mode
            // 1 below is the action applied to each item that passes.
            CleanupStep check = new CleanupStep(this, 0);
            // The filtered items are collected into a list before any action runs, so actions do
            // not run while the stream is still being read.
            Iterable items = rows.stream().filter(filter).filter(check).collect(Collectors.toList());
            CleanupStep action = new CleanupStep(this, 1);
            for (Object item : items) {
                try {
                    action.apply(item);
                } catch (Exception e) {
                    try {
                        reporter.report(context, e, "cleanup");
                    } catch (Throwable ignored) {
                    }
                    // Recording the failure instead of returning at once lets the items after a
                    // failing one still be cleaned in this pass.
                    allCleaned = false;
                }
            }
            result = allCleaned;
        } catch (Exception e) {
            try {
                reporter.report(context, e, "cleanup");
            } catch (Throwable ignored) {
            }
        }
        return result;
    }

    /**
     * Works in two awaited steps: a node request (mode 0) yields a WearNode whose id becomes the
     * URI authority, and then a DeleteRequest for that URI removes the item. Each await uses a
     * limit of 10, and an interrupt, failure or timeout from either step is thrown to the caller.
     */
    public final void deleteDataItem(String path) throws InterruptedException, ExecutionException, TimeoutException {
        ApiSettings settings = ApiSettings.DEFAULT;
        ApiDescriptor nodesApi = WearableApis.NODES;
        ApiOptions options = ApiOptions.NONE;
        Context context = this.context;
        ApiClient client = new WearNodeApi(context, nodesApi, options, settings).client;
        NodeRequest request = new NodeRequest(client, 0);
        client.execute(request);
        WearNode localNode = (WearNode) TaskAwait.await(ResultTasks.toTask(request, new ResultMapper(10)), 10L);
        // The item path is the shared protocol prefix joined with the caller's relative path, so
        // "energy-event/abc" becomes the prefix followed by energy-event/abc under that node.
        Uri uri = new Uri.Builder().scheme("wear").authority(localNode.id).path("/solift/watch/v1/".concat(path)).build();
        WearDataApi dataApi = new WearDataApi(context, settings);
        if (uri != null) {
            ApiClient dataClient = dataApi.client;
            DeleteRequest delete = new DeleteRequest(dataClient, uri, 0);
            dataClient.execute(delete);
            TaskAwait.await(ResultTasks.toTask(delete, new DeleteResultMapper(29)), 10L);
            return;
        }
        Check.reject("uri must not be null");
    }

    /**
     * Runs only on the phone and reacts to two kinds of deleted item. A deleted energy event drops
     * its matching receipt row only when the deletion came from the current peer node and the
     * receipt belongs to the current pairing. A deleted plain event is handed to StoreTask mode 3
     * under the store lock, followed by a cleanup pass. Any other path, and every path on the
     * watch, is ignored.
     */
    public final void onItemDeleted(String path, String nodeId) {
        Settings store = this.store;
        boolean isWatch = this.isWatch;
        if (!isWatch && path.startsWith("/solift/watch/v1/energy-event/")) {
            // The event id is whatever follows the energy-event prefix; an empty remainder
            // produces an empty id, which can only match a receipt whose eventId is also empty.
            String eventId = Strings.removePrefix(path, "/solift/watch/v1/energy-event/");
            JSONObject snapshot = store.getJson("snapshot");
            JSONObject peer = store.getJson("peer");
            Context context = this.context;
            TaskQueue queue = new TaskQueue(context);
            try {
                JSONObject receipt = null;
                // Linear scan of the receipts table that keeps the first row with a matching
                // eventId; any later duplicates are not considered.
                for (Object row : (List) queue.read(new TableQuery(queue, "receipts", 1))) {
                    if (Objects.equals(((JSONObject) row).optString("eventId"), eventId)) {
                        receipt = (JSONObject) row;
                        break;
                    }
                }
                // Only drop the receipt once the paired phone confirmed it for the current pairing
                if (receipt != null && snapshot != null && peer != null && nodeId != null
                        && Objects.equals(peer.optString("nodeId"), nodeId)
                        && Objects.equals(peer.optString("deviceId"), receipt.optString("deviceId"))
                        && Objects.equals(receipt.optString("recipientDeviceId"), store.getDeviceId())
                        && Objects.equals(receipt.optString("journalSpaceId"), snapshot.optString("journalSpaceId"))
                        && Objects.equals(receipt.optString("pairingEpoch"), snapshot.optString("pairingEpoch"))) {
                    queue.write(new EventDelete(eventId, 0));
                }
            } catch (Throwable e) {
                try {
                    throw e;
                } finally {
                    StreamCloser.closeFinally(queue, e);
                }
            }
            StreamCloser.closeFinally(queue, null);
            // Sent even when no receipt matched, because the success path reaches this line
            // whatever the checks decided.
            SyncEvents.notifyChanged(context, true);
            return;
        }
        if (!isWatch && path.startsWith("/solift/watch/v1/event/")) {
            String eventId = Strings.removePrefix(path, "/solift/watch/v1/event/");
            store.runLocked(new StoreTask(this, eventId, nodeId, 3));
            // The boolean result of the cleanup pass is not used here; failures inside it go only
            // to the error reporter.
            pruneExpired();
        }
    }

    /**
     * True only when a stored peer and a snapshot both exist, the peer's energyVersions array
     * contains the value 1, and the peer's deviceId equals the snapshot's phoneDeviceId on the
     * watch or its authorizedDeviceId on the phone. Any missing object, missing or empty array, or
     * id mismatch gives false.
     */
    public final boolean isEnergyCompatible() {
        Settings store = this.store;
        JSONObject peer = store.getJson("peer");
        if (peer != null) {
            JSONObject snapshot = store.getJson("snapshot");
            if (snapshot != null) {
                JSONArray versions = peer.optJSONArray("energyVersions");
                if (versions != null) {
                    int length = versions.length();
                    if (length > 0) {
                        int index = 0;
                        // Scans for an element equal to the Integer 1: for [2, 1], index 0 fails,
                        // index 1 matches and the loop ends; for [2], index 0 fails and index 1
                        // reaches the length, returning false. Objects.equals does not treat the
                        // string "1" or the Double 1.0 as equal to the Integer 1.
                        do {
                            if (index >= length) {
                                return false;
                            }
                        } while (!Objects.equals(versions.opt(index++), 1));
                        if (Objects.equals(peer.optString("deviceId"),
                                snapshot.optString(isWatch ? "phoneDeviceId" : "authorizedDeviceId"))) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Accepts only items under the protocol prefix that carry a sender other than this device, so
     * items this device wrote itself are skipped. The payload is the inline body when present,
     * otherwise the bytes of an attached asset; an item with neither is dropped. Checked
     * exceptions leave through sneakyThrow.
     */
    public final void onDataChanged(DataItemRecord event) {
        try {
            String path = event.getUri().getPath();
            if (path != null && path.startsWith("/solift/watch/v1/")) {
                DataBundle dataMap = (DataBundle) new DataMapWrapper(event).map;
                // Each of sender, body and asset is read the same way: a value of the wrong type
                // is logged through logTypeMismatch and treated as absent instead of failing the
                // whole item.
                Object senderValue = dataMap.values.get("sender");
                String sender;
                if (senderValue != null) {
                    try {
                        sender = (String) senderValue;
                    } catch (ClassCastException e) {
                        DataBundle.logTypeMismatch("sender", senderValue, "String", e);
                        sender = null;
                    }
                } else {
                    sender = null;
                }
                // A missing sender is treated like the device's own id, and the item is ignored.
                if (sender != null && !sender.equals(store.getDeviceId())) {
                    Object bodyValue = dataMap.values.get("body");
                    byte[] body;
                    if (bodyValue != null) {
                        try {
                            body = (byte[]) bodyValue;
                        } catch (ClassCastException e) {
                            DataBundle.logTypeMismatch("body", bodyValue, "byte[]", e);
                            body = null;
                        }
                    } else {
                        body = null;
                    }
                    if (body == null) {
                        Object assetValue = dataMap.values.get("asset");
                        Asset asset;
                        if (assetValue != null) {
                            try {
                                asset = (Asset) assetValue;
                            } catch (ClassCastException e) {
                                DataBundle.logTypeMismatch("asset", assetValue, "Asset", e);
                                asset = null;
                            }
                        } else {
                            asset = null;
                        }
                        byte[] assetBytes = null;
                        if (asset != null) {
                            Context context = this.context;
                            ApiClient client = new WearDataApi(context, ApiSettings.DEFAULT).client;
                            // Only an asset received as a reference is accepted: it must carry a
                            // digest and must not carry inline data.
                            if (asset.getDigest() == null) {
                                Check.reject("invalid asset");
                                return;
                            }
                            if (asset.data != null) {
                                Check.reject("invalid asset");
                                return;
                            }
                            // Asks the data client (mode 2) for the asset's file descriptor and
                            // waits with a limit of 10.
                            DataRequestCall call = new DataRequestCall(client, asset, 2);
                            client.execute(call);
                            AssetDescriptor descriptor = ((DescriptorResult) TaskAwait.await(
                                    ResultTasks.toTask(call, new ResultMapper(29)), 10L)).descriptor;
                            if (descriptor.released) {
                                Check.fail("Cannot access the input stream after release().");
                                return;
                            }
                            ParcelFileDescriptor.AutoCloseInputStream stream = null;
                            // The input stream is created once and cached on the descriptor, so a
                            // second read of the same descriptor reuses that stream instead of
                            // opening another over the same file descriptor.
                            if (descriptor.fd != null) {
                                if (descriptor.stream == null) {
                                    descriptor.stream = new ParcelFileDescriptor.AutoCloseInputStream(descriptor.fd);
                                }
                                stream = descriptor.stream;
                            }
                            try {
                                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                                byte[] chunk = new byte[8192];
                                // Reads 8192-byte chunks until end of stream. The size is checked
                                // before each write, so the buffer never goes past 4194304 bytes:
                                // with 4190000 bytes buffered and a read of 8192, the total of
                                // 4198192 is too large and the read fails.
                                while (true) {
                                    int read = stream.read(chunk);
                                    if (read < 0) {
                                        break;
                                    }
                                    // Asset payloads are capped at 4 MiB
                                    if (buffer.size() + read > 4194304) {
                                        throw new IllegalArgumentException("Failed requirement.");
                                    }
                                    buffer.write(chunk, 0, read);
                                }
                                assetBytes = buffer.toByteArray();
                            } catch (Throwable e) {
                                try {
                                    throw e;
                                } finally {
                                    StreamCloser.closeFinally(stream, e);
                                }
                            }
                            stream.close();
                        }
                        if (assetBytes == null) {
                            return;
                        }
                        body = assetBytes;
                    }
                    // The URI host is passed on as the node id, which the hello check and
                    // onItemDeleted compare with stored peer data.
                    processMessage(sender, path, body, event.getUri().getHost());
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged, including checked exceptions this method
            // does not declare.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Checks the size, decodes the body as UTF-8 JSON, then dispatches on a path segment together
     * with the device role; a path the current role does not handle is ignored. Any exception
     * inside is first recorded, then rethrown: energy payloads go to the TaskQueue and everything
     * else goes to the store with a reason. Rejections that only return, such as a hello from the
     * wrong role or a stale snapshot, are not recorded.
     */
    public final void processMessage(String source, String path, byte[] body, String nodeId) throws IOException,
            InterruptedException, ExecutionException, TimeoutException, JSONException {
        try {
            // The same 4194304-byte limit that putDataItem applies on the sending side.
            if (body.length > 4194304) {
                Check.reject("Failed requirement.");
                return;
            }

            try {
                // Decoding with a Charset replaces malformed bytes instead of throwing; text that
                // is not a JSON object makes the constructor throw a JSONException, which reaches
                // the recording catch below.
                String utf8 = new String(body, StandardCharsets.UTF_8);
                JSONObject message = new JSONObject(utf8);
                if (path.contains("/hello/")) {
                    // A hello counts only when it comes from the opposite role: the watch accepts
                    // role "phone" and the phone accepts role "watch". Anything else returns
                    // quietly.
                    if (!Objects.equals(message.optString("role"), this.isWatch ? "phone" : "watch")) {
                        return;
                    }
                    if (!Objects.equals(message.getString("deviceId"), source)) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    JSONObject snapshot = this.store.getJson("snapshot");
                    // The pairing is detached when a detachedPairing record exists with the same
                    // journalSpaceId and pairingEpoch as the current snapshot; a record from
                    // another pairing does not count.
                    boolean detached;
                    JSONObject detachedPairing;
                    if (snapshot != null && (detachedPairing = this.store.getJson("detachedPairing")) != null
                            && Objects.equals(detachedPairing.optString("journalSpaceId"),
                            snapshot.optString("journalSpaceId"))
                            && Objects.equals(detachedPairing.optString("pairingEpoch"),
                            snapshot.optString("pairingEpoch"))) {
                        detached = true;
                    } else {
                        detached = false;
                    }
                    boolean isWatch = this.isWatch;
                    JSONObject pairedPeer = this.store.getJson("pairedPeer");
                    String expectedId;
                    // The watch expects the paired peer's deviceId and falls back to the
                    // snapshot's phoneDeviceId. A detached phone expects no one, and an attached
                    // phone expects the snapshot's authorizedDeviceId.
                    if (isWatch) {
                        expectedId = JsonValues.optStringOrNull("deviceId", pairedPeer);
                        if (expectedId == null) {
                            expectedId = JsonValues.optStringOrNull("phoneDeviceId", snapshot);
                        }
                    } else if (detached) {
                        expectedId = null;
                    } else {
                        expectedId = JsonValues.optStringOrNull("authorizedDeviceId", snapshot);
                    }
                    Collection nodeIds;
                    if (expectedId == null) {
                        // Without a known peer, accept only currently connected nodes
                        Context context = this.context;
                        ApiSettings settings = ApiSettings.DEFAULT;
                        ApiDescriptor nodesApi = WearableApis.NODES;
                        ApiOptions options = ApiOptions.NONE;
                        ApiClient client = new WearNodeApi(context, nodesApi, options, settings).client;
                        NodeRequest request = new NodeRequest(client, 1);
                        client.execute(request);
                        // The node list is awaited with a limit of 5, and only the node ids are
                        // kept for the membership test below.
                        Iterable nodes = (Iterable) TaskAwait.await(ResultTasks.toTask(request, new NodesMapper()), 5L);
                        ArrayList ids = new ArrayList<>();
                        nodeIds = ids;
                        for (WearNode node : (Iterable<WearNode>) nodes) {
                            ids.add(node.id);
                        }
                    } else {
                        nodeIds = Collections.emptyList();
                    }
                    // With an expected id, only the sender string matters: expected "A" and sender
                    // "A" pass whatever the node is. Without one, the item's node must be
                    // connected: a node id of "n1" passes when the list is [n1, n2]. A blank
                    // sender never passes.
                    if (source.isBlank() || !(expectedId != null ? source.equals(expectedId)
                            : nodeId != null && nodeIds.contains(nodeId))) {
                        return;
                    }
                    Settings settings = this.store;
                    // JSONObject.put changes the hello itself and returns it, so the stored peer
                    // is the whole hello plus nodeId. isEnergyCompatible later reads its
                    // energyVersions and deviceId, and onItemDeleted reads its nodeId.
                    JSONObject peer = message.put("nodeId", nodeId);
                    settings.putJson("peer", peer);
                    return;
                }

                // An energy event on the phone must come from the compatible peer and must be
                // addressed from that sender to this phone before it is queued. A failed check
                // throws, so the raw body is queued through the recording catch.
                if (!this.isWatch && path.contains("/energy-event/")) {
                    boolean trusted;
                    if (isEnergyCompatible()) {
                        JSONObject peer = this.store.getJson("peer");
                        trusted = Objects.equals(peer != null ? peer.optString("deviceId") : null, source);
                    } else {
                        trusted = false;
                    }
                    if (!trusted) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    EnergyEvent energyEvent = new EnergyEvent(message);
                    if (!(Objects.equals(message.getString("deviceId"), source)
                            && Objects.equals(message.getString("recipientDeviceId"), this.store.getDeviceId()))) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    Context context = this.context;
                    TaskQueue queue = new TaskQueue(context);
                    try {
                        queue.write(new QueueWrite(queue, energyEvent));
                    } catch (Throwable e) {
                        try {
                            throw e;
                        } finally {
                            StreamCloser.closeFinally(queue, e);
                        }
                    }
                    StreamCloser.closeFinally(queue, null);
                    return;
                }

                // On the watch the fields run the other way: the receipt's recipientDeviceId is
                // the phone that sent it, and its deviceId is this watch, which wrote the original
                // event.
                if (this.isWatch && path.contains("/energy-receipt/")) {
                    boolean trusted;
                    if (isEnergyCompatible()) {
                        JSONObject pairedPeer = this.store.getJson("pairedPeer");
                        trusted = Objects.equals(pairedPeer != null ? pairedPeer.optString("deviceId") : null,
                                source);
                    } else {
                        trusted = false;
                    }
                    if (!trusted) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    if (!(Objects.equals(message.getString("recipientDeviceId"), source)
                            && Objects.equals(message.getString("deviceId"), this.store.getDeviceId()))) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    EnergyReceipts.validate(message);
                    Context context = this.context;
                    TaskQueue queue = new TaskQueue(context);
                    try {
                        queue.write(new ReceiptSave(message, 4));
                    } catch (Throwable e) {
                        try {
                            throw e;
                        } finally {
                            StreamCloser.closeFinally(queue, e);
                        }
                    }
                    StreamCloser.closeFinally(queue, null);
                    SyncEvents.notifyChanged(this.context, true);
                    return;
                }

                // A snapshot must use protocol version exactly 1 and a minReaderVersion of at most
                // 1: version 1 with minReaderVersion 2 is rejected as unsupportedVersion. It must
                // also name the sender as phone and this watch as authorized device.
                if (this.isWatch && path.contains("/snapshot/")) {
                    boolean knownProtocol = Objects.equals(message.optString("protocolName"), "solift.watch");
                    if (!(knownProtocol && message.getInt("protocolVersion") == 1
                            && message.getInt("minReaderVersion") <= 1)) {
                        throw new IllegalArgumentException("unsupportedVersion");
                    }
                    if (!Objects.equals(message.getString("phoneDeviceId"), source)) {
                        throw new IllegalArgumentException("untrustedSender");
                    }
                    if (!Objects.equals(message.optString("authorizedDeviceId"), this.store.getDeviceId())) {
                        throw new IllegalArgumentException("wrongRecipient");
                    }
                    JSONObject snapshot = this.store.getJson("snapshot");
                    // The very first snapshot is accepted without a peer check. Later ones must
                    // come from the paired peer: a new pairing must pass checkTransition, which is
                    // given the active-workout state and whether the outbox holds a
                    // workoutSnapshot, and a snapshot for the same pairing that is not newer is
                    // dropped without an error record.
                    if (snapshot != null) {
                        JSONObject pairedPeer = this.store.getJson("pairedPeer");
                        if (!Objects.equals(pairedPeer != null ? pairedPeer.optString("deviceId") : null, source)) {
                            throw new IllegalArgumentException("untrustedPeer");
                        }
                        if (!SnapshotRules.isSamePairing(snapshot, message)) {
                            JSONObject active = this.store.getJson("active");
                            boolean isActive = Objects.equals(active != null ? active.optString("state") : null,
                                    "active");
                            List outbox = this.store.getList("out");
                            boolean hasWorkoutSnapshot = false;
                            if (outbox == null || !outbox.isEmpty()) {
                                for (Object item : outbox) {
                                    if (Objects.equals(((JSONObject) item).optString("kind"), "workoutSnapshot")) {
                                        hasWorkoutSnapshot = true;
                                        break;
                                    }
                                }
                            }
                            SnapshotRules.checkTransition(snapshot, message, isActive, hasWorkoutSnapshot);
                        } else if (!SnapshotRules.isNewer(snapshot, message)) {
                            return;
                        }
                    }
                    Settings settings = this.store;
                    // The previous snapshot, which is null on first pairing, is passed with the
                    // new one so the save can compare them under the lock.
                    settings.runLocked(new SnapshotSave(snapshot, message, this, source, 2));
                    SyncEvents.notifyChanged(this.context, true);
                    // The phone is told which journal space and pairing epoch this watch now
                    // holds; cachedAt is the time in milliseconds from System.currentTimeMillis.
                    String key = "cached/" + this.store.getDeviceId();
                    JSONObject cached = new JSONObject()
                            .put("deviceId", this.store.getDeviceId())
                            .put("journalSpaceId", message.getString("journalSpaceId"))
                            .put("pairingEpoch", message.getString("pairingEpoch"))
                            .put("cachedAt", System.currentTimeMillis());
                    putDataItem(key, cached);
                    return;
                }

                if (!this.isWatch && path.contains("/cached/")) {
                    // The acknowledgement is stored exactly as received, and each new one replaces
                    // the last.
                    this.store.putJson("cached", message);
                    return;
                }

                // An event on the phone must pass envelope validation, come from the snapshot's
                // authorized device, be addressed to this phone and match the current journal
                // space and pairing epoch. Receiving an event before any snapshot exists throws
                // notInitialized.
                if (!this.isWatch && path.contains("/event/")) {
                    SyncEnvelopeCodec.INSTANCE.validate(message);
                    if (!(Objects.equals(message.getString("deviceId"), source)
                            && Objects.equals(message.getString("recipientDeviceId"), this.store.getDeviceId()))) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    JSONObject snapshot = this.store.getJson("snapshot");
                    if (snapshot == null) {
                        throw new IllegalStateException("notInitialized");
                    }
                    if (!Objects.equals(snapshot.getString("authorizedDeviceId"), source)) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    if (!(Objects.equals(snapshot.getString("journalSpaceId"), message.getString("journalSpaceId"))
                            && Objects.equals(snapshot.getString("pairingEpoch"),
                            message.getString("pairingEpoch")))) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    SQLiteOpenHelper helper = this.store;
                    // The write runs inside an explicit transaction while Settings.LOCK is held;
                    // if the task throws, setTransactionSuccessful is never reached and
                    // endTransaction rolls the write back.
                    synchronized (Settings.LOCK) {
                        SQLiteDatabase database = helper.getWritableDatabase();
                        database.beginTransaction();
                        try {
                            Settings settings = this.store;
                            settings.runLocked(new StoreTask(message, settings, "in", 2));
                            database.setTransactionSuccessful();
                        } finally {
                            database.endTransaction();
                        }
                    }
                    // If a receipt is already stored for this event, it is sent again as stored;
                    // only when none exists is a new one with status "received" built. The
                    // receipt/ prefix makes putDataItem send it without delay.
                    JSONObject receipt = this.store.getJson("receipt:" + message.getString("eventId"));
                    if (receipt == null) {
                        receipt = new JSONObject()
                                .put("eventId", message.getString("eventId"))
                                .put("payloadSha256", message.getString("payloadSha256"))
                                .put("status", "received");
                    }
                    String key = "receipt/" + message.getString("eventId");
                    putDataItem(key, receipt);
                    return;
                }

                if (this.isWatch && path.contains("/receipt/")) {
                    JSONObject pairedPeer = this.store.getJson("pairedPeer");
                    // Receipts are accepted only from the paired peer; when no peer is stored, the
                    // comparison is with null and fails for any sender string.
                    if (!Objects.equals(pairedPeer != null ? pairedPeer.optString("deviceId") : null, source)) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    SQLiteOpenHelper helper = this.store;
                    synchronized (Settings.LOCK) {
                        SQLiteDatabase database = helper.getWritableDatabase();
                        database.beginTransaction();
                        try {
                            Settings settings = this.store;
                            settings.runLocked(new ReceiptUpdate(5, message, settings));
                            database.setTransactionSuccessful();
                        } finally {
                            database.endTransaction();
                        }
                    }
                    // Applying a receipt may make rows eligible for cleanup, so a cleanup pass
                    // runs before listeners are notified.
                    pruneExpired();
                    SyncEvents.notifyChanged(this.context, true);
                    return;
                }
                return;
            } catch (Exception ex) {
                // Energy paths record the failed raw body in the TaskQueue (QueueWrite mode 15).
                // Other paths store it through StoreTask mode 1 with the exception message, or the
                // exception's simple class name when there is no message.
                if (!path.contains("/energy-")) {
                    Settings settings = this.store;
                    String message = ex.getMessage();
                    String reason = message == null ? ex.getClass().getSimpleName() : message;
                    ((Number) settings.runLocked(new StoreTask(body, settings, reason, 1))).longValue();
                } else {
                    Context context = this.context;
                    TaskQueue queue = new TaskQueue(context);
                    try {
                        queue.write(new QueueWrite(15, body, queue));
                    } catch (Throwable e) {
                        try {
                            throw e;
                        } finally {
                            StreamCloser.closeFinally(queue, e);
                        }
                    }
                    StreamCloser.closeFinally(queue, null);
                }
                // The exception is rethrown after recording, so onDataChanged and its caller still
                // see the failure.
                throw ex;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Runs one outbound pass in a fixed order: cleanup, hello, the phone's snapshot and unsent
     * receipts, a possible grant release on the watch, up to 16 outbox events, then energy
     * transport. It returns the cleanup result. A failure in any step before the energy step
     * propagates, while an energy failure is only recorded under energyTransport.
     */
    public final boolean syncState() throws InterruptedException, CharacterCodingException, ExecutionException,
            TimeoutException, JSONException {
        boolean pruned = pruneExpired();
        Settings store = this.store;
        boolean isWatch = this.isWatch;
        // The hello advertises protocol version 1 and energy version 1; the peer's
        // isEnergyCompatible looks for that 1, and the capabilities list every tracking type known
        // to MetricsRules.
        JSONObject hello = new JSONObject()
                .put("deviceId", store.getDeviceId())
                .put("role", isWatch ? "watch" : "phone")
                .put("protocolVersion", 1)
                .put("energyVersions", new JSONArray(Collections.singletonList(1)));
        JSONObject capabilities = new JSONObject().put("minVersion", 1).put("maxVersion", 1);
        Set trackingTypes = MetricsRules.METRICS_BY_TYPE.keySet();
        hello.put("capabilities", capabilities.put("trackingTypes", new JSONArray(new ArrayList<>(trackingTypes))));
        putDataItem("hello/" + store.getDeviceId(), hello);

        if (!isWatch) {
            JSONObject snapshot = store.getJson("snapshot");
            if (snapshot != null) {
                JSONObject detachedPairing = store.getJson("detachedPairing");
                // The phone republishes its snapshot on every pass unless the current pairing is
                // detached.
                if (detachedPairing == null
                        || !Objects.equals(detachedPairing.optString("journalSpaceId"),
                        snapshot.optString("journalSpaceId"))
                        || !Objects.equals(detachedPairing.optString("pairingEpoch"),
                        snapshot.optString("pairingEpoch"))) {
                    putDataItem("snapshot/" + store.getDeviceId(), snapshot);
                }
            }
        }

        if (!isWatch) {
            Iterable receipts = (List) store.runLocked(new InboxQuery(store, 1));
            ArrayList unsent = new ArrayList<>();
            for (Object item : receipts) {
                JSONObject receipt = (JSONObject) item;
                // A receipt is sent only when it has neither a receiptSent nor a receiptDeleted
                // marker, and at most 16 go out per pass.
                if (store.getJson("receiptSent:" + receipt.getString("eventId")) == null
                        && store.getJson("receiptDeleted:" + receipt.getString("eventId")) == null) {
                    unsent.add(item);
                }
            }
            for (JSONObject receipt : (List<JSONObject>) ListJoiner.take(16, unsent)) {
                putDataItem("receipt/" + receipt.getString("eventId"), receipt);
                String key = "receiptSent:" + receipt.getString("eventId");
                JSONObject sent = new JSONObject().put("sent", true);
                // The sent marker is written only after putDataItem returns, so a receipt whose
                // send throws stays unsent and is tried again next pass.
                store.putJson(key, sent);
            }
        }

        // Any break out of this labeled block skips the grant release for this pass and goes on to
        // the outbox events.
        grantRelease:
        {
            if (isWatch) {
                JSONObject snapshot = store.getJson("snapshot");
                if (snapshot != null) {
                    JSONObject grant = snapshot.optJSONObject("grant");
                    if (grant != null && Objects.equals(grant.optString("state"), "releasing")
                            && (Boolean) store.runLocked(new StoreCallback(17, this))) {
                        String releasedKey = "released:" + grant.getString("id");
                        if (store.getJson(releasedKey) == null) {
                            List outbox = store.getList("out");
                            // A pending workout snapshot must go out before the grant is released
                            if (outbox == null || !outbox.isEmpty()) {
                                for (Object item : outbox) {
                                    if (Objects.equals(((JSONObject) item).optString("kind"), "workoutSnapshot")) {
                                        break grantRelease;
                                    }
                                }
                            }
                            JSONObject active = store.getJson("active");
                            if (active == null || !Objects.equals(active.optString("state"), "active")) {
                                active = null;
                            }
                            JSONObject lastPacket;
                            if (active != null) {
                                lastPacket = store.getJson("lastPacket");
                            } else {
                                lastPacket = null;
                            }
                            // An active workout whose last packet is missing, from another
                            // writerEpoch or for another workout id has no valid checkpoint yet,
                            // so StoreTask mode 4 runs instead of a release.
                            if (active != null && (lastPacket == null
                                    || lastPacket.optLong("writerEpoch") != snapshot.getLong("writerEpoch")
                                    || !Objects.equals(SyncEnvelopeCodec.INSTANCE.validate(lastPacket)
                                    .getJSONObject("workout").getString("id"),
                                    active.getJSONObject("workout").getString("id")))) {
                                store.runLocked(new StoreTask(active, this, snapshot, 4));
                            } else {
                                if (active != null) {
                                    if (lastPacket == null) {
                                        break grantRelease;
                                    }
                                    // With an active workout, release waits until the receipt for
                                    // the last packet has status "applied" or "duplicate"; any
                                    // other status, or no receipt, defers it.
                                    List finalStatuses = Arrays.asList("applied", "duplicate");
                                    JSONObject receipt = store.getJson("receipt:" + lastPacket.getString("eventId"));
                                    if (!finalStatuses.contains(
                                            receipt != null ? receipt.optString("status") : null)) {
                                        break grantRelease;
                                    }
                                }
                                // Without an active workout, lastPacket is never read, so the
                                // release carries JSON null for workoutId and checkpointEventId
                                // and 0 for checkpointRevision.
                                JSONObject release = new JSONObject().put("grantId", grant.getString("id"))
                                        .put("writerEpoch", grant.getLong("writerEpoch"))
                                        .put("writerDeviceId", grant.getString("writerDeviceId"));
                                JSONObject workout;
                                Object workoutId;
                                if (active == null || (workout = active.getJSONObject("workout")) == null
                                        || (workoutId = workout.getString("id")) == null) {
                                    workoutId = JSONObject.NULL;
                                }
                                release.put("workoutId", workoutId)
                                        .put("checkpointRevision", active != null ? active.getLong("revision") : 0L);
                                Object checkpointEventId;
                                if (lastPacket == null || (checkpointEventId = lastPacket.getString("eventId")) == null) {
                                    checkpointEventId = JSONObject.NULL;
                                }
                                release.put("checkpointEventId", checkpointEventId);
                                // GrantRelease receives the released key, so the marker checked
                                // above can be written together with the release under the lock.
                                store.runLocked(new GrantRelease(snapshot, release, this, grant, releasedKey));
                            }
                        }
                    }
                }
            }
        }

        // Outbox events whose kind is handoffReady or grantAccepted are sent without delay by
        // putDataItem; all others keep the normal request timing.
        for (JSONObject event : (List<JSONObject>) ListJoiner.take(16, store.getList("out"))) {
            putDataItem("event/" + event.getString("eventId"), event);
        }

        try {
            flushEnergyEvents();
            // A successful energy pass clears the energyTransport error flag, and any exception
            // sets it to true; both paths return the cleanup result.
            JSONObject success = new JSONObject().put("error", false);
            store.putJson("energyTransport", success);
            return pruned;
        } catch (Exception e) {
            JSONObject failure = new JSONObject().put("error", true);
            store.putJson("energyTransport", failure);
            return pruned;
        }
    }

    /**
     * Does nothing unless the peer is energy-compatible and a snapshot exists for a pairing that
     * is not detached. The watch publishes rows from its outbox table as energy events, and the
     * phone publishes rows from its receipts table as energy receipts. Each side then deletes rows
     * the peer has acknowledged, removing the data item first and then the row.
     */
    public final void flushEnergyEvents() throws InterruptedException, ExecutionException, TimeoutException,
            JSONException {
        try {
            if (isEnergyCompatible()) {
                Settings store = this.store;
                JSONObject snapshot = store.getJson("snapshot");
                if (snapshot != null) {
                    JSONObject detachedPairing = store.getJson("detachedPairing");
                    if (detachedPairing == null
                            || !Objects.equals(detachedPairing.optString("journalSpaceId"),
                            snapshot.optString("journalSpaceId"))
                            || !Objects.equals(detachedPairing.optString("pairingEpoch"),
                            snapshot.optString("pairingEpoch"))) {
                        TaskQueue queue = new TaskQueue(context);
                        boolean isWatch = this.isWatch;
                        try {
                            String table;
                            if (isWatch) {
                                table = "outbox";
                            } else {
                                table = "receipts";
                            }
                            Iterable rows = (List) queue.read(new TableQuery(queue, table, 0));
                            ArrayList current = new ArrayList<>();
                            for (Object item : rows) {
                                JSONObject row = (JSONObject) item;
                                // Only rows with the snapshot's pairingEpoch and journalSpaceId
                                // are sent; rows from older pairings stay in the table untouched.
                                if (Objects.equals(row.getString("pairingEpoch"), snapshot.getString("pairingEpoch"))
                                        && Objects.equals(row.getString("journalSpaceId"),
                                        snapshot.getString("journalSpaceId"))) {
                                    current.add(item);
                                }
                            }
                            for (JSONObject row : (List<JSONObject>) ListJoiner.take(16, current)) {
                                if (Objects.equals(row.getString("pairingEpoch"), snapshot.getString("pairingEpoch"))
                                        && Objects.equals(row.getString("journalSpaceId"),
                                        snapshot.getString("journalSpaceId"))) {
                                    putDataItem((isWatch ? "energy-event" : "energy-receipt") + "/"
                                            + row.getString("eventId"), row);
                                    // The row is marked only after its item is published, so a put
                                    // that throws leaves the row unmarked for the next pass.
                                    queue.write(new EventMark(0, table, row));
                                }
                            }
                            // More than one batch pending: ask for another pass
                            if (current.size() > 16) {
                                // For example, 20 matching rows are more than the 16 handled here,
                                // so the flag is raised for the rows that remain.
                                overflowed.set(true);
                            }
                            if (isWatch) {
                                List acknowledged = (List) queue.read(new PendingAckQuery(queue, 0));
                                for (JSONObject row : (List<JSONObject>) ListJoiner.take(16, acknowledged)) {
                                    // The data item is deleted before the row, so if the delete
                                    // throws the row is kept and is retried on a later pass.
                                    deleteDataItem("energy-event/" + row.getString("eventId"));
                                    String eventId = row.getString("eventId");
                                    queue.write(new EventDelete(eventId, 1));
                                }
                                if (acknowledged.size() > 16) {
                                    overflowed.set(true);
                                }
                            } else {
                                List acknowledged = (List) queue.read(new PendingAckQuery(queue, 1));
                                for (JSONObject row : (List<JSONObject>) ListJoiner.take(16, acknowledged)) {
                                    deleteDataItem("energy-receipt/" + row.getString("eventId"));
                                    String eventId = row.getString("eventId");
                                    queue.write(new EventDelete(eventId, 2));
                                }
                                if (acknowledged.size() > 16) {
                                    overflowed.set(true);
                                }
                            }
                        } catch (Throwable e) {
                            try {
                                throw e;
                            } finally {
                                StreamCloser.closeFinally(queue, e);
                            }
                        }
                        StreamCloser.closeFinally(queue, null);
                    }
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Serializes the payload to UTF-8 JSON, refuses anything over 4194304 bytes, and publishes it
     * as a data item under the protocol prefix. The data map carries the sender id and the bytes,
     * inline or as an asset. Assets are attached by index, urgent items get a deadline of 0, and
     * the request is awaited with a limit of 10.
     */
    public final void putDataItem(String path, JSONObject payload) throws InterruptedException, ExecutionException,
            TimeoutException {
        String json = payload.toString();
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        if (bytes.length <= 4194304) {
            String fullPath = "/solift/watch/v1/".concat(path);
            if (!TextUtils.isEmpty(fullPath)) {
                if (fullPath.startsWith("/")) {
                    // The same path rules the data layer applies: not empty, starting with one
                    // slash and not two.
                    if (!fullPath.startsWith("//")) {
                        Uri uri = new Uri.Builder().scheme("wear").path(fullPath).build();
                        Bundle bundle = new Bundle();
                        DataRequest request = new DataRequest(uri, bundle, null, 1800000L);
                        HashMap map = new HashMap<>();
                        map.put("sender", store.getDeviceId());
                        // Larger payloads travel as an asset instead of inline
                        if (bytes.length > 49152) {
                            map.put("asset", new Asset(bytes, null, null, null));
                        } else {
                            map.put("body", bytes);
                        }
                        ApiSettings settings = ApiSettings.DEFAULT;
                        Context context = this.context;
                        ApiHandle api = new WearDataApi(context, settings);
                        ArrayList assets = new ArrayList<>();
                        ProtoBuilder mapBuilder = DataMapProto.newBuilder();
                        Set keys = map.keySet();
                        // Keys are written in sorted order so the encoded map is deterministic:
                        // {sender, body} is written as body then sender.
                        TreeSet sortedKeys = new TreeSet<>(keys);
                        ArrayList entries = new ArrayList<>();
                        for (String key : (TreeSet<String>) sortedKeys) {
                            Object value = map.get(key);
                            ProtoBuilder entryBuilder = DataEntryProto.newBuilder();
                            entryBuilder.copyOnWrite();
                            DataEntryProto.setKey((DataEntryProto) entryBuilder.instance, key);
                            // The shared assets list is passed in and later read by index, so
                            // values that are assets are collected there while the entries are
                            // built.
                            ProtoValue protoValue = ProtoValues.toValue(assets, value);
                            entryBuilder.copyOnWrite();
                            DataEntryProto.setValue((DataEntryProto) entryBuilder.instance, protoValue);
                            entries.add((DataEntryProto) entryBuilder.build());
                        }
                        mapBuilder.copyOnWrite();
                        DataMapProto.setEntries((DataMapProto) mapBuilder.instance, entries);
                        ProtoMessage message = (DataMapProto) mapBuilder.build();
                        byte[] data;
                        try {
                            int length = message.getSerializedSize();
                            // The array is sized to the exact serialized length, and a write that
                            // fills less of it fails with an IllegalStateException instead of
                            // sending trailing zero bytes.
                            data = new byte[length];
                            ByteArrayWriter writer = new ByteArrayWriter(data, length);
                            Schema schema = SchemaRegistry.INSTANCE.schemaFor(DataMapProto.class);
                            WriterAdapter adapter = writer.adapter;
                            if (adapter == null) {
                                adapter = new WriterAdapter();
                                adapter.output = writer;
                                writer.adapter = adapter;
                            }
                            schema.writeTo(message, adapter);
                            if (length - writer.position != 0) {
                                throw new IllegalStateException("Did not write as much data as expected.");
                            }
                        } catch (IOException e) {
                            Check.fail("Serializing " + DataMapProto.class.getName()
                                    + " to a byte array threw an IOException (should never happen).", e);
                            return;
                        }
                        request.data = data;
                        int size = assets.size();
                        int i = 0;
                        // Each collected asset is attached under its index as key, so a single
                        // large payload's asset goes under key "0".
                        while (i < size) {
                            String key = Integer.toString(i);
                            Asset asset = (Asset) assets.get(i);
                            if (key != null) {
                                if (asset != null) {
                                    if (Log.isLoggable("DataMap", Log.DEBUG)) {
                                        Log.d("DataMap",
                                                "asPutDataRequest: adding asset: " + key + " " + asset.toString());
                                    }
                                    request.assets.putParcelable(key, asset);
                                    i++;
                                    continue;
                                }
                                Check.fail("asset cannot be null: key=".concat(key));
                                return;
                            }
                            Check.fail("asset key cannot be null: ".concat(String.valueOf(asset)));
                            return;
                        }
                        // Receipts and handoff events are sent without delay
                        if (bytes.length <= 49152 && (path.startsWith("receipt/")
                                || path.startsWith("event/")
                                && Arrays.asList("handoffReady", "grantAccepted")
                                .contains(payload.optString("kind")))) {
                            // In the test above, the && binds before the ||, so a receipt of at
                            // most 49152 bytes is always urgent, while an event is urgent only for
                            // the two handoff kinds. Other items keep the 1800000 value given to
                            // the DataRequest constructor.
                            request.deadline = 0L;
                        }
                        ApiClient client = api.client;
                        DataRequestCall call = new DataRequestCall(client, request, 0);
                        client.execute(call);
                        TaskAwait.await(ResultTasks.toTask(call, new ResultMapper(0)), 10L);
                        return;
                    }
                    Check.reject("A path must start with a single / .");
                    return;
                }
                Check.reject("A path must start with a single / .");
                return;
            }
            Check.reject("An empty path was supplied.");
            return;
        }
        Check.reject("Failed requirement.");
    }

    /**
     * Type erasure turns the cast into no check, so the original throwable is thrown as-is. The
     * RuntimeException return type only lets callers write throw sneakyThrow(e) so that the
     * compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
