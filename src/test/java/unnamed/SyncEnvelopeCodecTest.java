/*
 * Covers the envelope codec and the metric rules directly, without any service. Envelopes are
 * built from fixed pairing and snapshot objects and then checked in three ways: the fields derived
 * from them, the payload size cap, and the exact exception class and message validate gives for
 * each broken rule. A broken snapshot is edited before the envelope is built, so its hash still
 * matches and only the rule under test can fail. Timestamp parsing is checked under a fixed
 * default zone, which is put back after each test. Canonical JSON and the per-tracking-type metric
 * rules are checked last.
 */
package unnamed;

import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Base64;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncEnvelopeCodecTest {
    private static final SyncEnvelopeCodec C = SyncEnvelopeCodec.INSTANCE;
    /**
     * Read when the instance is created, before any test changes it, so restoreZone can put the
     * default zone back for the tests that follow.
     */
    private final TimeZone zone = TimeZone.getDefault();

    /**
     * Lets the lambdas below call JSONObject methods that throw checked exceptions.
     */
    interface Edit {
        void on(JSONObject o) throws Exception;
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private static JSONObject pairing() throws Exception {
        // writerEpoch 3 is what shows up as the suffix of the workout stream id.
        return new JSONObject("{writerEpoch:3,phoneDeviceId:'phone',journalSpaceId:'j1',pairingEpoch:'p1'}");
    }

    private static JSONObject snapshot() throws Exception {
        // revision 7 gives baseRevision 6. s1 is completed and its actualMetrics equal its draft,
        // with 60.0 against 60 counted as equal. s2 and s3 are pending with partial drafts.
        return new JSONObject("{state:'active',revision:7,templateRevision:'t1',"
                + "rest:{timerId:'r1',revision:1,deadlineEpochMs:0,totalSeconds:90,state:'running'},"
                + "workout:{id:'w1',name:'Push',localDate:'2024-01-02',utcOffsetMinutes:60,startedAt:'2024-01-02T10:00:00Z',"
                + "finishedAt:null,imported:false,exercises:["
                + "{id:'e1',entryId:'n1',name:'Bench',kind:'weight',metadata:{},phase:'work',weightUnit:'kg',note:'',restSeconds:90,sets:["
                + "{id:'s1',trackingType:'weightReps',status:'completed',warmup:false,completedAt:'2024-01-02T10:05:00.5Z',"
                + "targetMetrics:{reps:8},targetRepRange:{min:6,max:10},draftMetrics:{weightKg:60,reps:8},actualMetrics:{weightKg:60.0,reps:8}},"
                + "{id:'s2',trackingType:'weightReps',status:'pending',warmup:false,draftMetrics:{weightKg:60}}]},"
                + "{id:'e2',entryId:'n2',name:'Plank',kind:'time',metadata:{},phase:'work',note:'',sets:["
                + "{id:'s3',trackingType:'duration',status:'pending',warmup:false,draftMetrics:{durationSeconds:30}}]}]}}");
    }

    private static JSONObject workout(JSONObject s) throws Exception {
        return s.getJSONObject("workout");
    }

    private static JSONObject exercise(JSONObject s, int i) throws Exception {
        return workout(s).getJSONArray("exercises").getJSONObject(i);
    }

    private static JSONObject set(JSONObject s, int i, int k) throws Exception {
        return exercise(s, i).getJSONArray("sets").getJSONObject(k);
    }

    private static JSONObject envelope(JSONObject s) throws Exception {
        return SyncEnvelopeCodec.buildWorkoutEnvelope(pairing(), s, "watch", 1);
    }

    /**
     * Lowercase hex with two digits per byte, negative bytes included, which matches the form of
     * payloadSha256.
     */
    private static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    @Test
    public void buildWorkoutEnvelopeCarriesSnapshotAndCapsPayload() throws Exception {
        JSONObject s = snapshot();
        JSONObject e = envelope(s);
        byte[] payload = Base64.getDecoder().decode(e.getString("payloadBase64"));
        // The payload is the snapshot's own toString in UTF-8, and the hash is taken over those
        // exact decoded bytes.
        assertEquals(s.toString(), new String(payload, StandardCharsets.UTF_8));
        assertEquals(sha256(payload), e.getString("payloadSha256"));
        // Workout id and writerEpoch joined by a colon: w1 and 3 give w1:3.
        assertEquals("w1:3", e.getString("streamId"));
        // The snapshot revision minus one: 7 gives 6.
        assertEquals(6, e.getLong("baseRevision"));
        assertEquals("watch", e.getString("deviceId"));
        assertEquals("watch", e.getString("senderDeviceId"));
        s.remove("workout");
        // With no workout in the snapshot, the envelope goes on the control stream.
        assertEquals("control", envelope(s).getString("streamId"));
        // {"x":"..."} is 8 bytes plus the string: exactly 2 MiB passes, one byte more fails.
        String big = "a".repeat(2097152 - 8);
        SyncEnvelopeCodec.buildEnvelope(pairing(), new JSONObject().put("x", big), "watch", 1, "handoffReady", "control");
        IllegalArgumentException x = assertThrows(IllegalArgumentException.class, () -> SyncEnvelopeCodec.buildEnvelope(
                pairing(), new JSONObject().put("x", big + "a"), "watch", 1, "handoffReady", "control"));
        // An oversized payload gives the generic requirement message rather than a named reason.
        assertEquals("Failed requirement.", x.getMessage());
    }

    @Test
    public void validateReturnsDecodedSnapshotOrPayload() throws Exception {
        JSONObject s = snapshot();
        // For a workout envelope, validate returns the decoded snapshot itself.
        assertEquals(s.toString(), C.validate(envelope(s)).toString());
        JSONObject grant = new JSONObject().put("grant", new JSONObject().put("writerDeviceId", "watch"));
        JSONObject e = SyncEnvelopeCodec.buildEnvelope(pairing(), grant, "watch", 2, "grantAccepted", "control");
        // For a control kind, validate returns the payload object as it was given.
        assertEquals(grant.toString(), C.validate(e).toString());
    }

    /**
     * The message doubles as the assertion label, so a failure shows which rule was being checked.
     */
    private static void rejects(Class<?> type, String message, Edit snapshotEdit, Edit envelopeEdit) throws Exception {
        JSONObject s = snapshot();
        snapshotEdit.on(s);
        JSONObject e = envelope(s);
        envelopeEdit.on(e);
        Exception x = assertThrows(Exception.class, () -> C.validate(e));
        assertEquals(message, type, x.getClass());
        assertEquals(message, x.getMessage());
    }

    @Test
    public void validateRejectsEachBrokenRule() throws Exception {
        Edit none = o -> { };
        Class<?> arg = IllegalArgumentException.class;
        rejects(arg, "unknownField", none, e -> e.put("extra", 1));
        rejects(arg, "unsupportedVersion", none, e -> e.put("protocolVersion", 2));
        rejects(arg, "unsupportedKind", none, e -> e.put("kind", "workoutDeleted"));
        // The hash of zero bytes cannot equal the hash of the non-empty payload.
        rejects(arg, "hashMismatch", none, e -> e.put("payloadSha256", sha256(new byte[0])));
        // The non-lenient calendar reports the day rolling into March.
        rejects(arg, "MONTH: 1 -> 2", s -> workout(s).put("localDate", "2023-02-30"), none);
        // One second before startedAt, which is 10:00:00.
        rejects(arg, "finishBeforeStart", s -> workout(s).put("finishedAt", "2024-01-02T09:59:59Z"), none);
        // entryId n1 now appears in two exercises.
        rejects(arg, "duplicateEntry", s -> exercise(s, 1).put("entryId", "n1"), none);
        // Set ids must be unique across the whole workout, not only within one exercise: s3
        // becomes s1.
        rejects(arg, "duplicateSet", s -> set(s, 1, 0).put("id", "s1"), none);
        // On a completed set, actual reps 9 against a draft of 8.
        rejects(arg, "actualDraftMismatch", s -> set(s, 0, 0).getJSONObject("actualMetrics").put("reps", 9), none);
        // An unknown exercise kind is the one rule here that throws IllegalStateException.
        rejects(IllegalStateException.class, "unknownKind", s -> exercise(s, 1).put("kind", "swim"), none);
        // A completed workout with no rest timer, a valid finish time and a skipped set without
        // actual metrics is refused, but only with the generic requirement message.
        rejects(arg, "Failed requirement.", s -> {
            s.put("state", "completed").remove("rest");
            workout(s).put("finishedAt", "2024-01-02T11:00:00Z");
            set(s, 0, 0).put("status", "skipped").remove("actualMetrics");
        }, none);
        // Reps must be whole numbers even in the draft of a pending set.
        rejects(arg, "invalidMetric", s -> set(s, 0, 1).getJSONObject("draftMetrics").put("reps", 2.5), none);
        // Reps are dropped from both maps so they still agree, and only the completeness rule is
        // left to fail.
        rejects(arg, "missingMetric", s -> {
            set(s, 0, 0).getJSONObject("draftMetrics").remove("reps");
            set(s, 0, 0).getJSONObject("actualMetrics").remove("reps");
        }, none);
    }

    /**
     * Reads the value under key t of a one-entry object.
     */
    private static long micros(String text) throws Exception {
        return C.timestampMicros("t", new JSONObject().put("t", text));
    }

    /**
     * Milliseconds times 1000, so sub-millisecond parts must be added to the expected value by
     * hand.
     */
    private static long instant(String iso) {
        return Instant.parse(iso).toEpochMilli() * 1000L;
    }

    @Test
    public void timestampMicrosReadsDatesZonesAndFractions() throws Exception {
        // A fixed offset of plus two hours, so a date-only string means local midnight: 2024-01-02
        // 00:00 at +02 is 2024-01-01T22:00Z.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        assertEquals(instant("2024-01-01T22:00:00Z"), micros("2024-01-02"));
        assertEquals(instant("2024-01-02T03:04:05Z"), micros("2024-01-02T03:04:05Z"));
        // An offset with a colon is subtracted: 03:04:05 at +05:30 is 21:34:05 UTC on the day
        // before.
        assertEquals(instant("2024-01-01T21:34:05Z"), micros("2024-01-02T03:04:05+05:30"));
        // An offset without a colon is also read: 03:04:05 at -0800 is 11:04:05 UTC.
        assertEquals(instant("2024-01-02T11:04:05Z"), micros("2024-01-02T03:04:05-0800"));
        // A single fraction digit counts as tenths: .5 adds 500000 microseconds.
        assertEquals(instant("2024-01-02T03:04:05Z") + 500000, micros("2024-01-02T03:04:05.5Z"));
        // Six fraction digits are kept exactly as microseconds.
        assertEquals(instant("2024-01-02T03:04:05Z") + 123456, micros("2024-01-02T03:04:05.123456Z"));
        // Times before 1900 are refused.
        IllegalArgumentException old = assertThrows(IllegalArgumentException.class, () -> micros("1899-12-31T23:59:59Z"));
        assertEquals("invalidDate", old.getMessage());
        // Seven fraction digits are refused too, with the same message but IllegalStateException.
        IllegalStateException seven = assertThrows(IllegalStateException.class, () -> micros("2024-01-02T03:04:05.1234567Z"));
        assertEquals("invalidDate", seven.getMessage());
    }

    @Test
    public void canonicalJsonSortsKeysRecursively() throws Exception {
        JSONObject value = new JSONObject().put("b", new JSONArray("[1,{d:null,c:'x\"y'},[]]")).put("a", true).put("aa", "z");
        // Keys are sorted at every depth, entries are joined by a comma and a space, escaped
        // quotes and null survive, and an empty array stays [].
        assertEquals("{\"a\":true, \"aa\":\"z\", \"b\":[1, {\"c\":\"x\\\"y\", \"d\":null}, []]}", SyncEnvelopeCodec.canonicalJson(value));
        // A null value becomes the literal text null.
        assertEquals("null", SyncEnvelopeCodec.canonicalJson(null));
    }

    private static void invalid(String message, String type, String metrics, boolean completed) throws Exception {
        IllegalArgumentException x = assertThrows(metrics, IllegalArgumentException.class,
                () -> MetricsRules.validateMetrics(type, new JSONObject(metrics), completed));
        assertEquals(metrics, message, x.getMessage());
    }

    @Test
    public void eachTrackingTypeTakesExactlyItsMetrics() throws Exception {
        // Each row is a tracking type followed by exactly the metrics it requires.
        String[][] table = {{"weightReps", "weightKg", "reps"}, {"bodyweightReps", "reps"},
                {"weightedBodyweightReps", "weightKg", "reps"}, {"assistedBodyweightReps", "weightKg", "reps"},
                {"duration", "durationSeconds"}, {"weightDuration", "weightKg", "durationSeconds"},
                {"distanceDuration", "distanceMeters", "durationSeconds"}, {"weightDistance", "weightKg", "distanceMeters"}};
        String[] all = {"weightKg", "reps", "durationSeconds", "distanceMeters"};
        for (String[] row : table) {
            JSONObject full = new JSONObject();
            for (int i = 1; i < row.length; i++) {
                // 5 is valid for every metric, so only presence is under test.
                full.put(row[i], 5);
            }
            MetricsRules.validateMetrics(row[0], full, true);
            // A set that is not completed may leave every metric out.
            MetricsRules.validateMetrics(row[0], new JSONObject(), false);
            for (int i = 1; i < row.length; i++) {
                JSONObject partial = new JSONObject(full.toString());
                partial.remove(row[i]);
                // Leaving out any one required metric fails only when the set is completed.
                invalid("missingMetric", row[0], partial.toString(), true);
            }
            for (String key : all) {
                if (!full.has(key)) {
                    // A metric that belongs to another type is refused even on a pending set.
                    invalid("unknownMetric", row[0], "{" + key + ":1}", false);
                }
            }
        }
        invalid("unknownTrackingType", "swimming", "{}", false);
    }

    @Test
    public void metricValuesFollowTheRules() throws Exception {
        // Zero weight is allowed, and 100000 reps is the largest count accepted.
        MetricsRules.validateMetrics("weightReps", new JSONObject("{weightKg:0,reps:100000}"), true);
        // Weight may be fractional, and zero duration is allowed while the set is not completed.
        MetricsRules.validateMetrics("weightDuration", new JSONObject("{weightKg:2.5,durationSeconds:0}"), false);
        MetricsRules.validateMetrics("weightReps", new JSONObject("{reps:0}"), false);
        // In turn: negative weight, weight as a string, fractional reps, and reps one above the
        // limit.
        for (String metrics : new String[]{"{weightKg:-0.5}", "{weightKg:'5'}", "{reps:1.5}", "{reps:100001}"}) {
            invalid("invalidMetric", "weightReps", metrics, false);
        }
        invalid("invalidMetric", "duration", "{durationSeconds:2.5}", false);
        // Zero reps or zero duration is allowed in a draft but not once the set is completed.
        invalid("invalidMetric", "weightReps", "{weightKg:10,reps:0}", true);
        invalid("invalidMetric", "duration", "{durationSeconds:0}", true);
    }
}
