/*
 * Builds outgoing sync envelopes that wrap a JSON snapshot as Base64 text with a SHA-256 hex
 * digest, and validates incoming envelopes before their payload is accepted. On the sending side,
 * buildWorkoutEnvelope derives a stream id, and buildEnvelope fills the header from the pairing
 * object and hashes the snapshot bytes. On the receiving side, validate checks the header, decodes
 * and re-hashes the payload, parses it as JSON and, for workout snapshots, walks the workout, its
 * exercises, sets and rest timer. The require* helpers share one failure path through Check.reject
 * and return the checked value. Field whitelists and patterns are held in static constants that
 * every call shares.
 */
package unnamed;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Validates and serializes the watch journal envelope.
 */
public final class SyncEnvelopeCodec {
    /**
     * Shared instance, passed as the unused first argument of requireShortString at a few call
     * sites.
     */
    public static final SyncEnvelopeCodec INSTANCE = new SyncEnvelopeCodec();
    /**
     * Serves two checks in validate: protocolVersion must equal it exactly, and minReaderVersion
     * must lie between 1 and it. buildEnvelope writes it to both of those fields.
     */
    private static final int PROTOCOL_VERSION = 1;
    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes, counted on the UTF-8 payload and not on its Base64 text.
     */
    private static final long MAX_FRAME_BYTES = 2L * 1024L * 1024L;
    /**
     * Envelope kinds validate accepts. Only workoutSnapshot gets a deep payload check; the others
     * return the parsed payload as soon as the hash matches.
     */
    private static final List<String> SUPPORTED_KINDS = Arrays.asList("workoutSnapshot", "grantAccepted", "handoffReady", "templatesStored");
    /**
     * Whitelist of envelope header keys. requireKnownFields rejects any key outside it, but it
     * does not demand that every key be present.
     */
    private static final Set<String> WORKOUT_FIELDS = SetBuilders.setOf(new String[]{"protocolName", "protocolVersion", "minReaderVersion", "capabilities", "journalSpaceId", "pairingEpoch", "senderDeviceId", "recipientDeviceId", "deviceId", "streamId", "eventId", "sequence", "writerEpoch", "baseRevision", "kind", "payloadBase64", "payloadSha256"});
    private static final Set<String> SNAPSHOT_FIELDS = SetBuilders.setOf(new String[]{"workout", "state", "revision", "templateRevision", "rest", "segmentTimer"});
    private static final Set<String> WORKOUT_OBJECT_FIELDS = SetBuilders.setOf(new String[]{"id", "name", "routineId", "startedAt", "localDate", "utcOffsetMinutes", "finishedAt", "exercises", "imported"});
    private static final Set<String> EXERCISE_FIELDS = SetBuilders.setOf(new String[]{"id", "entryId", "name", "kind", "metadata", "phase", "weightUnit", "repRangeEnabled", "sets", "note", "restSeconds", "superset"});
    private static final Set<String> SUPERSET_FIELDS = SetBuilders.setOf(new String[]{"id", "restSeconds"});
    private static final Set<String> SET_FIELDS = SetBuilders.setOf(new String[]{"id", "trackingType", "draftMetrics", "targetMetrics", "targetRepRange", "actualMetrics", "status", "warmup", "technique", "completedAt"});
    private static final Set<String> REP_RANGE_FIELDS = SetBuilders.setOf(new String[]{"min", "max"});
    /**
     * Checks only the yyyy-mm-dd shape. Whether the calendar date exists is checked separately
     * with a non-lenient calendar.
     */
    private static final Pattern LOCAL_DATE_PATTERN = Pattern.compile("^\\d{4}-\\d{2}-\\d{2}$");
    /**
     * Groups are 1 year, 2 month, 3 day, 4 hour, 5 minute, 6 second, 7 fraction of one to six
     * digits, and 8 zone. The zone is either Z or a sign with hours 00 to 14 and minutes 00 to 59,
     * with an optional colon. The zone sits inside the optional time group, so a bare date never
     * carries a zone.
     */
    public static final TimestampPatternHolder TIMESTAMP_PATTERN = new TimestampPatternHolder("^(\\d{4})-(\\d{2})-(\\d{2})(?:[T ](\\d{2}):(\\d{2})(?::(\\d{2})(?:\\.(\\d{1,6}))?)?(Z|[+-](?:0[0-9]|1[0-4]):?[0-5][0-9])?)?$");

    /**
     * Serializes a JSON value, writing object keys in sorted order.
     */
    public static String canonicalJson(Object value) throws IOException {
        // Objects are handled first; their keys are gathered, sorted and emitted one by one, so an
        // empty object yields "{}".
        boolean isObject = value instanceof JSONObject;
        int count = 0;
        if (isObject) {
            Iterator<String> keys = ((JSONObject) value).keys();
            ValueWriter writer = new ValueWriter(0, value);
            StringBuilder builder = new StringBuilder();
            builder.append("{");
            // Raw list of the object's key strings. Collections.sort orders them by natural String
            // order, that is by UTF-16 code unit, so output does not depend on the object's
            // internal key order.
            ArrayList sortedKeys = new ArrayList<>();
            while (keys.hasNext()) {
                Object key = keys.next();
                sortedKeys.add(key);
            }
            Collections.sort(sortedKeys);
            int size = sortedKeys.size();
            int index = 0;
            while (index < size) {
                Object key = sortedKeys.get(index);
                index++;
                // The counter only tells the first key apart, so the ", " separator goes between
                // entries and never before the first one.
                if (++count > 1) {
                    builder.append(", ");
                }
                TextAppender.appendElement(builder, key, writer);
            }
            builder.append("}");
            return builder.toString();
        }
        // Arrays are rendered as their indices 0 to length-1 joined between brackets, each index
        // turned into text by a ValueWriter bound to the array.
        if (value instanceof JSONArray) {
            return ListJoiner.joinToString(RangeUtils.until(0, ((JSONArray) value).length()), null, "[", "]", new ValueWriter(1, value), 25);
        }
        // Bare strings get JSON quoting and escaping from JSONObject.quote, so "a" comes out with
        // its quote marks.
        if (value instanceof String) {
            return JSONObject.quote((String) value);
        }
        // Numbers, booleans and other non-null values use their own toString.
        if (value != null && !value.equals(JSONObject.NULL)) {
            return value.toString();
        }
        // Both Java null and JSONObject.NULL serialize as the JSON literal null.
        return "null";
    }

    /**
     * Picks the stream id and then delegates to buildEnvelope with the kind workoutSnapshot.
     * getLong throws JSONException when the pairing lacks a numeric writerEpoch.
     */
    public static JSONObject buildWorkoutEnvelope(JSONObject pairing, JSONObject snapshot, String senderDeviceId, long sequence) throws JSONException {
        JSONObject workout = snapshot.optJSONObject("workout");
        String recordId;
        String streamId;
        // With a workout object present, the stream id is its id joined to the writer epoch; id
        // "w1" and writerEpoch 3 give "w1:3". A snapshot without a workout goes to the "control"
        // stream.
        if (workout != null && (recordId = workout.optString("id")) != null) {
            streamId = recordId + ":" + pairing.getLong("writerEpoch");
        } else {
            streamId = "control";
        }
        return buildEnvelope(pairing, snapshot, senderDeviceId, sequence, "workoutSnapshot", streamId);
    }

    /**
     * Builds the full header from pairing fields (phoneDeviceId, journalSpaceId, pairingEpoch,
     * writerEpoch) and the snapshot. Missing pairing keys make the get calls throw JSONException.
     */
    public static JSONObject buildEnvelope(JSONObject pairing, JSONObject snapshot, String senderId, long sequence, String kind, String streamId) throws JSONException {
        // The same bytes are hashed and Base64-encoded, so validate can decode, re-hash and
        // compare against payloadSha256.
        String encodedSnapshot = snapshot.toString();
        byte[] snapshotBytes = encodedSnapshot.getBytes(StandardCharsets.UTF_8);
        int n = snapshotBytes.length;
        // MAX_FRAME_BYTES is the same cap validate applies to the decoded payload.
        if (n <= MAX_FRAME_BYTES) {
            // deviceId and senderDeviceId both take senderId because validate requires them to
            // match. eventId is a fresh random UUID on each call. baseRevision is one less than
            // the snapshot revision, floored at 0: revision 5 gives 4, and a missing revision
            // defaults to 1 and gives 0. That keeps validate's rule that revision exceed
            // baseRevision.
            JSONObject put = new JSONObject().put("protocolName", "solift.watch").put("minReaderVersion", PROTOCOL_VERSION)
                    .put("capabilities", new JSONArray(Arrays.asList("fullSnapshot", "typedMetrics", "writerHandshake")))
                    .put("senderDeviceId", senderId).put("recipientDeviceId", pairing.getString("phoneDeviceId"))
                    .put("streamId", streamId).put("protocolVersion", PROTOCOL_VERSION).put("journalSpaceId", pairing.getString("journalSpaceId"))
                    .put("pairingEpoch", pairing.getString("pairingEpoch")).put("deviceId", senderId)
                    .put("eventId", UUID.randomUUID().toString()).put("sequence", sequence).put("writerEpoch", pairing.getLong("writerEpoch"))
                    .put("baseRevision", Math.max(0L, snapshot.optLong("revision", 1L) - 1L)).put("kind", kind)
                    .put("payloadBase64", Base64.getEncoder().encodeToString(snapshotBytes)).put("payloadSha256", sha256Hex(snapshotBytes));
            return put;
        }
        // Oversized payloads go to Check.reject, and null is returned after it.
        Check.reject("Failed requirement.");
        return null;
    }

    /**
     * Returns the SHA-256 digest as 64 lowercase hex characters, two per byte.
     */
    public static String sha256Hex(final byte[] bytes) {
        try {
            // SHA-256 is a standard MessageDigest algorithm. Any exception here is rethrown
            // unchanged through sneakyThrow rather than declared.
            final byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
            StringBuilder builder = new StringBuilder();
            for (byte digestByte : digest) {
                // For a Byte argument, %02x formats negative values as unsigned, so byte -1
                // becomes "ff" and not a sign-extended string.
                builder.append(String.format("%02x", digestByte));
            }
            return builder.toString();
        } catch (Throwable thrown) {
            // sneakyThrow throws by itself. The throw keyword only tells the compiler this path
            // ends.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Validates an envelope and returns its decoded payload object, not the envelope. Each failed
     * check calls Check.reject or Check.fail with a reason and returns null. The checks are
     * nested, so the reject after each closing brace matches the condition opened furthest up.
     */
    public final JSONObject validate(final JSONObject envelope) throws CharacterCodingException, JSONException {
        // Only rejects extra keys. Missing keys surface later as JSONException from the get calls.
        requireKnownFields(envelope, WORKOUT_FIELDS);
        // getInt also accepts numeric strings and truncates fractions, so the real integer type of
        // this field is enforced again in the loop further down.
        if (envelope.getInt("protocolVersion") == PROTOCOL_VERSION) {
            if (Objects.equals(envelope.getString("protocolName"), "solift.watch") && envelope.getInt("minReaderVersion") <= PROTOCOL_VERSION) {
                // deviceId must equal senderDeviceId, the pairing that buildEnvelope writes.
                if (Objects.equals(envelope.getString("deviceId"), envelope.getString("senderDeviceId"))) {
                    JSONArray capabilities = envelope.getJSONArray("capabilities");
                    int length = capabilities.length();
                    // Each listed capability must be one of the three this code emits. An empty
                    // array passes.
                    for (int i = 0; i < length; ++i) {
                        List<String> supportedCapabilities = Arrays.asList("fullSnapshot", "typedMetrics", "writerHandshake");
                        String capability = capabilities.getString(i);
                        if (!supportedCapabilities.contains(capability)) {
                            Check.reject("Failed requirement.");
                            return null;
                        }
                    }
                    if (SUPPORTED_KINDS.contains(envelope.getString("kind"))) {
                        // Each of these ids must be a string of 1 to 160 characters.
                        for (String field : Arrays.asList("journalSpaceId", "pairingEpoch", "deviceId", "senderDeviceId", "recipientDeviceId", "streamId", "eventId")) {
                            requireShortString(this, envelope, field);
                        }
                        // org.json parses integral tokens as Integer or Long, so this rejects
                        // values such as 1.0, "1" or very large numbers that earlier getInt or
                        // getLong calls would coerce.
                        for (String field2 : Arrays.asList("protocolVersion", "minReaderVersion", "sequence", "writerEpoch", "baseRevision")) {
                            final Object value = envelope.get(field2);
                            if (!(value instanceof Integer) && !(value instanceof Long)) {
                                Check.reject("Failed requirement.");
                                return null;
                            }
                        }
                        // Flag 8 gives a minimum of 1 for sequence and writerEpoch. Flag 12 gives
                        // baseRevision a minimum of 0. All three are capped at 2^53 - 1.
                        requireLongField(8, "sequence", envelope);
                        requireLongField(8, "writerEpoch", envelope);
                        requireLongField(12, "baseRevision", envelope);
                        // With PROTOCOL_VERSION at 1, minReaderVersion can only be 1.
                        requireLongInRange(envelope, "minReaderVersion", 1L, PROTOCOL_VERSION);
                        String payload = envelope.getString("payloadBase64");
                        // The Base64 text length is capped before decoding, so an oversized string
                        // is refused without allocating its decoded bytes.
                        if (payload.length() <= 2796206) {
                            // Base64.getDecoder throws IllegalArgumentException on characters
                            // outside the basic alphabet.
                            byte[] snapshotBytes = Base64.getDecoder().decode(payload);
                            // Both the size limit and the digest comparison feed the single
                            // hashMismatch reject below.
                            if (snapshotBytes.length <= MAX_FRAME_BYTES && sha256Hex(snapshotBytes).equals(envelope.getString("payloadSha256"))) {
                                // A strict UTF-8 decoder reports malformed bytes as
                                // CharacterCodingException instead of replacing them.
                                String snapshotText = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(snapshotBytes)).toString();
                                JSONObject snapshot = new JSONObject(snapshotText);
                                // Only workout snapshots get the structural checks below; other
                                // supported kinds return the parsed payload at once.
                                if (Objects.equals(envelope.getString("kind"), "workoutSnapshot")) {
                                    requireKnownFields(snapshot, SNAPSHOT_FIELDS);
                                    // templateRevision is required in every workout snapshot and
                                    // must be a short non-empty string.
                                    requireShortString(this, snapshot, "templateRevision");
                                    if (Arrays.asList("active", "completed", "abandoned").contains(snapshot.getString("state"))) {
                                        // The snapshot revision must be at least 1 and strictly
                                        // greater than the envelope's baseRevision; baseRevision 4
                                        // needs revision 5 or more.
                                        if (requireLongField(8, "revision", snapshot) > envelope.getLong("baseRevision")) {
                                            JSONObject workout = snapshot.getJSONObject("workout");
                                            requireKnownFields(workout, WORKOUT_OBJECT_FIELDS);
                                            requireShortString(this, workout, "id");
                                            requireShortString(this, workout, "name");
                                            // localDate is required, and after the shape check it
                                            // must also name a real day.
                                            String localDate = requireShortString(this, workout, "localDate");
                                            Pattern pattern = LOCAL_DATE_PATTERN;
                                            if (pattern.matcher(localDate).matches()) {
                                                // A non-lenient calendar throws on impossible dates such as 2023-02-30.
                                                Calendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.ROOT);
                                                utc.setLenient(false);
                                                utc.clear();
                                                int year = Integer.parseInt(localDate.substring(0, 4));
                                                int month = Integer.parseInt(localDate.substring(5, 7)) - 1;
                                                int day = Integer.parseInt(localDate.substring(8, 10));
                                                utc.set(year, month, day);
                                                // The result is discarded. The call is there because
                                                // a non-lenient calendar only validates its fields
                                                // when the time is computed.
                                                utc.getTimeInMillis();
                                                // An offset of ±840 minutes is ±14 hours, the same
                                                // limit the timestamp pattern puts on zone suffixes.
                                                requireLongInRange(workout, "utcOffsetMinutes", -840L, 840L);
                                                long startedAt = timestampMicros("startedAt", workout);
                                                // finishedAt is optional. When present, it must not
                                                // be earlier than startedAt once both are converted
                                                // to microseconds.
                                                if (!workout.isNull("finishedAt") && timestampMicros("finishedAt", workout) < startedAt) {
                                                    Check.reject("finishBeforeStart");
                                                    return null;
                                                }
                                                // Only a workout whose imported value is the boolean
                                                // false goes on. True, or any non-boolean value,
                                                // ends at the reject after this block.
                                                if (workout.get("imported") instanceof Boolean && !workout.getBoolean("imported")) {
                                                    // An active workout must not have finishedAt, and a
                                                    // completed one must have it. An abandoned workout
                                                    // may have it or not.
                                                    if (Objects.equals(snapshot.getString("state"), "active") && !workout.isNull("finishedAt")) {
                                                        Check.reject("Failed requirement.");
                                                        return null;
                                                    }
                                                    if (Objects.equals(snapshot.getString("state"), "completed") && workout.isNull("finishedAt")) {
                                                        Check.reject("Failed requirement.");
                                                        return null;
                                                    }
                                                    // One set holds exercise entryIds and set ids
                                                    // together, so any repeat within the workout is
                                                    // rejected. That includes a set whose id equals some
                                                    // exercise's entryId, reported as duplicateSet.
                                                    final Set seen = new LinkedHashSet<>();
                                                    final JSONArray exercises = workout.getJSONArray("exercises");
                                                    final int exerciseCount = exercises.length();
                                                    // A workout needs 1 to 100 exercises. A count
                                                    // outside that falls to the reject after this block.
                                                    if (1 <= exerciseCount && exerciseCount < 101) {
                                                        int length2 = exercises.length();
                                                        int j = 0;
                                                        while (j < length2) {
                                                            final JSONObject exercise = exercises.getJSONObject(j);
                                                            requireKnownFields(exercise, EXERCISE_FIELDS);
                                                            requireShortString(this, exercise, "id");
                                                            requireShortString(this, exercise, "entryId");
                                                            requireShortString(this, exercise, "name");
                                                            // phase is required and limited to work, warmup or
                                                            // cooldown. weightUnit may be null; otherwise it
                                                            // must be kg or lb.
                                                            if (!Arrays.asList("work", "warmup", "cooldown").contains(exercise.getString("phase"))) {
                                                                Check.reject("Failed requirement.");
                                                                return null;
                                                            }
                                                            if (!exercise.isNull("weightUnit") && !Arrays.asList("kg", "lb").contains(exercise.getString("weightUnit"))) {
                                                                Check.reject("Failed requirement.");
                                                                return null;
                                                            }
                                                            // note must be a string, but unlike the ids it may
                                                            // be empty and has no length cap.
                                                            final Object note = exercise.get("note");
                                                            if (!(note instanceof String)) {
                                                                Check.reject("Failed requirement.");
                                                                return null;
                                                            }
                                                            // The value is unused. The call only makes a missing
                                                            // or non-object metadata throw JSONException.
                                                            exercise.getJSONObject("metadata");
                                                            // restSeconds may be null. Otherwise it must be an
                                                            // integer from 0 to 3600.
                                                            if (!exercise.isNull("restSeconds")) {
                                                                requireLongInRange(exercise, "restSeconds", 0L, 3600L);
                                                            }
                                                            // A superset is checked only when the key holds an
                                                            // object. It then needs a short id and restSeconds
                                                            // between 0 and 3600, and no other keys.
                                                            final JSONObject superset = exercise.optJSONObject("superset");
                                                            if (superset != null) {
                                                                requireKnownFields(superset, SUPERSET_FIELDS);
                                                                requireShortString(INSTANCE, superset, "id");
                                                                requireLongInRange(superset, "restSeconds", 0L, 3600L);
                                                            }
                                                            // Maps each exercise kind to the only trackingType
                                                            // its sets may use; for example weight requires
                                                            // weightReps.
                                                            final Map trackingByKind = MapUtils.mapOf(new TrackingPair[]{new TrackingPair("weight", "weightReps"), new TrackingPair("bodyweight", "bodyweightReps"), new TrackingPair("weightedBodyweight", "weightedBodyweightReps"), new TrackingPair("assistedBodyweight", "assistedBodyweightReps"), new TrackingPair("time", "duration"), new TrackingPair("weightTime", "weightDuration"), new TrackingPair("distanceTime", "distanceDuration"), new TrackingPair("weightDistance", "weightDistance")});
                                                            final String kind = exercise.getString("kind");
                                                            final String expectedTracking = (String) trackingByKind.get(kind);
                                                            // A kind missing from the map goes to Check.fail
                                                            // rather than Check.reject.
                                                            if (expectedTracking == null) {
                                                                Check.fail("unknownKind");
                                                                return null;
                                                            }
                                                            final String entryId = exercise.getString("entryId");
                                                            // Set.add returns false for a value already seen,
                                                            // which is how a repeated entryId is caught.
                                                            if (!seen.add(entryId)) {
                                                                Check.reject("duplicateEntry");
                                                                return null;
                                                            }
                                                            final JSONArray sets = exercise.getJSONArray("sets");
                                                            final int setCount = sets.length();
                                                            // Each exercise needs 1 to 100 sets, so a workout
                                                            // holds at most 100 × 100 sets.
                                                            if (!(1 <= setCount && setCount < 101)) {
                                                                Check.reject("Failed requirement.");
                                                                return null;
                                                            }
                                                            int length4 = sets.length();
                                                            for (int k = 0; k < length4; k++) {
                                                                final JSONObject set = sets.getJSONObject(k);
                                                                requireKnownFields(set, SET_FIELDS);
                                                                requireShortString(this, set, "id");
                                                                // Every set must use the tracking type of its
                                                                // exercise's kind, and warmup must be a real
                                                                // boolean.
                                                                if (!Objects.equals(set.getString("trackingType"), expectedTracking) || !(set.get("warmup") instanceof Boolean)) {
                                                                    Check.reject("Failed requirement.");
                                                                    return null;
                                                                }
                                                                // completedAt is optional; when present it goes
                                                                // through the same timestamp parsing as startedAt,
                                                                // and its value is discarded.
                                                                if (!set.isNull("completedAt")) {
                                                                    timestampMicros("completedAt", set);
                                                                }
                                                                if (!Arrays.asList("pending", "completed", "skipped").contains(set.getString("status"))) {
                                                                    Check.reject("Failed requirement.");
                                                                    return null;
                                                                }
                                                                // targetMetrics is checked against the exercise's
                                                                // tracking type only when it is present as an
                                                                // object.
                                                                final JSONObject targetMetrics = set.optJSONObject("targetMetrics");
                                                                if (targetMetrics != null) {
                                                                    MetricsRules.validateMetrics(expectedTracking, targetMetrics, false);
                                                                }
                                                                final JSONObject targetRepRange = set.optJSONObject("targetRepRange");
                                                                // A rep range is only allowed when the tracking
                                                                // type's metric list includes reps. min and max are
                                                                // each 1 to 100000, and max must be at least min: 8
                                                                // to 12 passes, 12 to 8 is rejected.
                                                                if (targetRepRange != null) {
                                                                    requireKnownFields(targetRepRange, REP_RANGE_FIELDS);
                                                                    final Object metrics = MetricsRules.METRICS_BY_TYPE.get(expectedTracking);
                                                                    if (!((List) metrics).contains("reps")) {
                                                                        Check.reject("Failed requirement.");
                                                                        return null;
                                                                    }
                                                                    final long minReps = requireLongInRange(targetRepRange, "min", 1L, 100000L);
                                                                    final long maxReps = requireLongInRange(targetRepRange, "max", 1L, 100000L);
                                                                    if (maxReps < minReps) {
                                                                        Check.reject("Failed requirement.");
                                                                        return null;
                                                                    }
                                                                }
                                                                final String id = set.getString("id");
                                                                // Set ids share the seen set with entryIds, as noted
                                                                // where that set is created.
                                                                if (!seen.add(id)) {
                                                                    Check.reject("duplicateSet");
                                                                    return null;
                                                                }
                                                                // The completed flag is passed to the metrics check
                                                                // for draftMetrics, and it decides whether
                                                                // actualMetrics is required or forbidden.
                                                                final boolean completed = Objects.equals(set.getString("status"), "completed");
                                                                MetricsRules.validateMetrics(set.getString("trackingType"), set.getJSONObject("draftMetrics"), completed);
                                                                if (completed) {
                                                                    // A completed set needs actualMetrics with exactly
                                                                    // the draft's keys and equal values. Values are
                                                                    // compared as doubles, so 50 and 50.0 count as
                                                                    // equal.
                                                                    final JSONObject actualMetrics = set.getJSONObject("actualMetrics");
                                                                    final String trackingType = set.getString("trackingType");
                                                                    MetricsRules.validateMetrics(trackingType, actualMetrics, true);
                                                                    final JSONObject draftMetrics = set.getJSONObject("draftMetrics");
                                                                    final Iterator<String> keys = actualMetrics.keys();
                                                                    final Set actualKeys = IteratorUtils.toSet(keys);
                                                                    final Iterator<String> keys2 = draftMetrics.keys();
                                                                    // Key sets are compared first, so a metric present
                                                                    // on only one side is rejected before any values are
                                                                    // read.
                                                                    if (!actualKeys.equals(IteratorUtils.toSet(keys2))) {
                                                                        Check.reject("actualDraftMismatch");
                                                                        return null;
                                                                    }
                                                                    if (!actualKeys.isEmpty()) {
                                                                        for (final String metric : (Set<String>) actualKeys) {
                                                                            if (actualMetrics.getDouble(metric) != draftMetrics.getDouble(metric)) {
                                                                                Check.reject("actualDraftMismatch");
                                                                                return null;
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                                else if (set.has("actualMetrics")) {
                                                                    // A pending or skipped set must not have the
                                                                    // actualMetrics key at all. has() is true even when
                                                                    // the value is JSON null.
                                                                    Check.reject("Failed requirement.");
                                                                    return null;
                                                                }
                                                            }
                                                            ++j;
                                                        }
                                                        // A completed workout needs at least one completed set.
                                                        if (Objects.equals(snapshot.getString("state"), "completed")) {
                                                            boolean hasCompletedSet = false;
                                                            // The label lets the inner loop stop both loops at
                                                            // the first completed set found.
                                                            search:
                                                            for (int exerciseIndex = 0; exerciseIndex < exercises.length(); exerciseIndex++) {
                                                                final JSONArray exerciseSets = exercises.getJSONObject(exerciseIndex).getJSONArray("sets");
                                                                for (int setIndex = 0; setIndex < exerciseSets.length(); setIndex++) {
                                                                    if (Objects.equals(exerciseSets.getJSONObject(setIndex).getString("status"), "completed")) {
                                                                        hasCompletedSet = true;
                                                                        break search;
                                                                    }
                                                                }
                                                            }
                                                            if (!hasCompletedSet) {
                                                                Check.reject("Failed requirement.");
                                                                return null;
                                                            }
                                                        }
                                                        // The rest timer is optional. When present, it needs
                                                        // a short timerId, a revision of at least 1, a
                                                        // deadline of at least 0 and totalSeconds from 0 to
                                                        // 3600.
                                                        final JSONObject rest = snapshot.optJSONObject("rest");
                                                        if (rest != null) {
                                                            requireShortString(INSTANCE, rest, "timerId");
                                                            requireLongField(8, "revision", rest);
                                                            requireLongField(12, "deadlineEpochMs", rest);
                                                            requireLongInRange(rest, "totalSeconds", 0L, 3600L);
                                                            // The rest state must be running, ended or skipped,
                                                            // and running is only allowed while the workout
                                                            // itself is active.
                                                            if (Arrays.asList("running", "ended", "skipped").contains(rest.getString("state"))) {
                                                                if (!Objects.equals(snapshot.getString("state"), "active") && Objects.equals(rest.getString("state"), "running")) {
                                                                    Check.reject("Failed requirement.");
                                                                    return null;
                                                                }
                                                            }
                                                            else {
                                                                Check.reject("Failed requirement.");
                                                                return null;
                                                            }
                                                        }
                                                        // Returns the parsed payload, not the envelope.
                                                        return snapshot;
                                                    }
                                                    // Reached when the exercise count is 0 or above 100.
                                                    Check.reject("Failed requirement.");
                                                    return null;
                                                }
                                                // Reached when imported is true or not a boolean.
                                                Check.reject("Failed requirement.");
                                                return null;
                                            }
                                            // Reached when localDate does not have the yyyy-mm-dd
                                            // shape.
                                            Check.reject("invalidLocalDate");
                                            return null;
                                        }
                                        // Reached when revision does not exceed baseRevision.
                                        Check.reject("Failed requirement.");
                                        return null;
                                    }
                                    // Reached when the snapshot state is not active, completed or
                                    // abandoned.
                                    Check.reject("Failed requirement.");
                                    return null;
                                }
                                // Payloads of the other supported kinds are returned after the
                                // hash and JSON checks only.
                                return snapshot;
                            }
                            // Covers both a decoded payload above MAX_FRAME_BYTES and a digest
                            // that differs from payloadSha256.
                            Check.reject("hashMismatch");
                            return null;
                        }
                        // Reached when the Base64 text exceeds the character cap.
                        Check.reject("tooLarge");
                        return null;
                    }
                    // Reached when kind is not in SUPPORTED_KINDS.
                    Check.reject("unsupportedKind");
                    return null;
                }
                // Reached when deviceId differs from senderDeviceId.
                Check.reject("Failed requirement.");
                return null;
            }
            // Reached when the protocol name differs or minReaderVersion is above
            // PROTOCOL_VERSION.
            Check.reject("Failed requirement.");
            return null;
        }
        // Reached when protocolVersion is not exactly PROTOCOL_VERSION.
        Check.reject("unsupportedVersion");
        return null;
    }

    /**
     * Returns the value when it is a string of 1 to 160 UTF-16 units. A missing key makes
     * JSONObject.get throw JSONException, while a wrong type or length goes to Check.reject.
     */
    public static String requireShortString(final SyncEnvelopeCodec syncEnvelopeCodec, final JSONObject jsonObject, final String key) throws JSONException {
        final Object value = jsonObject.get(key);
        if (value instanceof String) {
            final String text = (String) value;
            if (1 <= text.length() && text.length() <= 160) {
                return text;
            }
        }
        // After the reject, null is returned to the caller.
        Check.reject("Failed requirement.");
        return null;
    }

    /**
     * Reads a non-negative safe integer; bit 4 of {@code flags} lowers the minimum from 1 to 0.
     */
    public static long requireLongField(final int flags, final String key, final JSONObject jsonObject) throws JSONException {
        // Only the 0x4 bit is tested. Callers pass 8, giving a minimum of 1, or 12 (8 | 4), giving
        // a minimum of 0.
        long min;
        if ((flags & 0x4) != 0x0) {
            min = 0;
        }
        else {
            min = 1;
        }
        // 2^53 - 1, the largest integer a double represents exactly.
        return requireLongInRange(jsonObject, key, min, 9007199254740991L);
    }

    /**
     * Accepts only Integer or Long values within the inclusive range [min, max]. restSeconds of
     * 3600 passes and 3601 is rejected.
     */
    public static long requireLongInRange(final JSONObject jsonObject, final String key, final long min, final long max) throws JSONException {
        final Object value = jsonObject.get(key);
        long longValue;
        // Doubles, strings and booleans are refused rather than converted.
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            Check.reject("Failed requirement.");
            longValue = 0L;
        }
        else {
            longValue = ((Number) value).longValue();
            if (min > longValue || longValue > max) {
                Check.reject("Failed requirement.");
                longValue = 0L;
            }
        }
        // Returns 0 after any reject, so callers that keep the result see 0 for a value that
        // failed.
        return longValue;
    }

    /**
     * Stops at the first key that is not in the whitelist. Keys in the whitelist that are absent
     * are not reported here.
     */
    public static void requireKnownFields(final JSONObject jsonObject, final Set<String> set) {
        final Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            // An empty whitelist would reject every non-empty object.
            if (!set.contains(key)) {
                Check.reject("unknownField");
                break;
            }
        }
    }

    /**
     * Converts a timestamp string to microseconds since the epoch in UTC. A pattern mismatch goes
     * to Check.fail, and a year before 1900 goes to Check.reject; both return 0 afterwards.
     */
    public final long timestampMicros(final String key, final JSONObject jsonObject) throws JSONException {
        final String text = requireShortString(this, jsonObject, key);
        // The pattern is stored as a Pattern inside the holder's pattern field, hence the cast.
        final Matcher matcher = ((Pattern) TIMESTAMP_PATTERN.pattern).matcher(text);
        final RegexMatch match;
        if (!matcher.matches()) {
            match = null;
        }
        else {
            match = new RegexMatch(matcher, text);
        }
        if (match != null) {
            final RegexGroups groups = (RegexGroups) match.groupValues();
            // Years before 1900 are refused even when otherwise well formed.
            if (Integer.parseInt((String) groups.get(1)) >= 1900) {
                final String zone = (String) groups.get(8);
                // Without a zone suffix the time is read in the device's default zone.
                Calendar calendar;
                // An empty zone group means no suffix, which includes every date-only string such
                // as "2024-03-01".
                if (zone.length() == 0) {
                    calendar = new GregorianCalendar(TimeZone.getDefault(), Locale.ROOT);
                }
                else {
                    calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.ROOT);
                }
                // Non-lenient mode makes getTimeInMillis throw on impossible fields such as month
                // 13, hour 24 or February 30, instead of rolling them over.
                calendar.setLenient(false);
                calendar.clear();
                final int year = Integer.parseInt((String) groups.get(1));
                final int month = Integer.parseInt((String) groups.get(2)) - 1;
                final int day = Integer.parseInt((String) groups.get(3));
                final Integer hours = IntParser.parseOrNull((String) groups.get(4));
                final Integer minutes = IntParser.parseOrNull((String) groups.get(5));
                final Integer seconds = IntParser.parseOrNull((String) groups.get(6));
                // A missing hour, minute or second defaults to 0.
                calendar.set(year, month, day, hours != null ? hours : 0, minutes != null ? minutes : 0, seconds != null ? seconds : 0);
                int offsetMinutes = 0;
                // Z keeps an offset of 0. For "+05:30" the digits are "0530"; the hours give 300
                // minutes and the last two digits add 30, for +330. A leading '-' negates the sum.
                if (zone.length() != 0 && !zone.equals("Z")) {
                    final String digits = zone.substring(1).replace(":", "");
                    int hourMinutes = Integer.parseInt(Strings.takeFirst(2, digits)) * 60;
                    final int length = digits.length();
                    offsetMinutes = (Integer.parseInt(digits.substring(length - ((2 > length) ? length : 2))) + hourMinutes)
                            * (zone.charAt(0) == '-' ? -1 : 1);
                }
                // The fields were set in UTC, so subtracting the offset yields the true instant:
                // 10:00+05:30 becomes 04:30 UTC. The offset is multiplied by 60,000,000
                // microseconds per minute.
                final long micros = calendar.getTimeInMillis() * 1000L - offsetMinutes * 60000000L;
                // The fraction is right-padded to six digits, so ".5" adds 500000 microseconds and
                // ".123456" adds 123456.
                return Long.parseLong(Strings.padEnd((String) groups.get(7), 6, '0')) + micros;
            }
            // Reached for a matching string whose year is below 1900.
            Check.reject("invalidDate");
            return 0L;
        }
        // Reached when the text does not match TIMESTAMP_PATTERN at all.
        Check.fail("invalidDate");
        return 0L;
    }

    /**
     * Rethrows any Throwable unchanged while letting callers skip a throws clause: the unchecked
     * cast to T is erased, so checked exceptions pass through without wrapping.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
