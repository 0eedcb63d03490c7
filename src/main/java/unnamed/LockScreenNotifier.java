/*
 * Keeps a workout session's progress in a JSON state file and mirrors it as one ongoing
 * notification whose buttons and rest alarm feed actions back. The app pushes a new state through
 * updateState, which is refused while the stored state is dirty with local changes from an older
 * key. Button taps and the alarm arrive at handleAction, which checks generation and revision,
 * applies the step, then bumps revision and sets dirty. Each accepted change rewrites the file,
 * redraws the notification and reschedules the rest alarm in that order. The phone-actions setting
 * read by isPhoneAllowed can suppress notification, alarm and actions.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.util.AtomicFile;

import com.hihihiai.liftledger.MainActivity;
import com.hihihiai.liftledger.R;
import com.hihihiai.liftledger.WorkoutLockReceiver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LockScreenNotifier {
    public final Context context;
    /**
     * Static, so every instance, whatever Context it holds, shares one monitor for the one state
     * file; handleAction, updateState and setPhoneAllowed hold it, while readState, writeState,
     * showNotification and scheduleAlarm do not take it themselves.
     */
    public static final Object LOCK = new Object();
    /**
     * Also the request code of every broadcast from buildPendingIntent and of the plain open
     * intent, so those pending intents differ only by action and data.
     */
    private static final int NOTIFICATION_ID = 4102;
    private static final String ALARM_ACTION = "alarm";
    /**
     * Followed by generationKey and the action name to form each button's data URI.
     */
    private static final String ACTION_PREFIX = "liftledger://lock/";
    /**
     * Request code for the edit activity intent, kept apart from the NOTIFICATION_ID used by the
     * plain open intent to the same activity.
     */
    private static final int EDIT_REQUEST = 4103;
    private static final String EDIT_ACTION = "solift.lock.edit";
    private static final String EDIT_PREFIX = "liftledger://edit/";

    public LockScreenNotifier(Context context) {
        this.context = context;
    }

    /**
     * Applies one button or alarm action to the stored state. generation and revision must equal
     * the stored ones, so a tap on a notification drawn before the last change does nothing. A
     * missing protocolVersion counts as 1, so only versions 1 and 2 pass. due is read only for
     * ALARM_ACTION. An accepted non-alarm action raises revision by one, which makes every pending
     * intent built from the earlier revision stale.
     */
    public final void handleAction(String generation, int revision, String action, long due) throws IOException, JSONException {
        synchronized (LOCK) {
            // Checked before reading the file, so a disabled phone side never touches state.
            if (!isPhoneAllowed()) {
                return;
            }
            JSONObject state = readState();
            if (state == null) {
                return;
            }
            if (!isPhoneAllowed()) {
                state = null;
            }
            // Actions from an outdated notification or a newer protocol are ignored
            if (state == null || !Objects.equals(state.optString("generation"), generation)
                    || state.optInt("revision") != revision || state.optInt("protocolVersion", 1) > 2) {
                return;
            }
            long currentTimeMillis = System.currentTimeMillis();
            // A missing or JSON null restUntil reads as 0, which every check below treats as not
            // resting.
            long restUntil = state.optLong("restUntil", 0L);
            if (action.equals(ALARM_ACTION)) {
                // Alert only once for the rest period that this alarm was scheduled for
                if (due == restUntil && restUntil > 0 && restUntil <= currentTimeMillis && state.optLong("alerted") != restUntil) {
                    // Recording alerted before showing the notification keeps a second delivery of
                    // the same alarm from sounding again.
                    state.put("alerted", restUntil);
                    writeState(state);
                    showNotification(state, state.optBoolean("alerts"));
                }
                // The alarm path neither bumps revision nor sets dirty, so the buttons already
                // shown stay valid.
                return;
            }
            switch (action) {
                case "startActivity":
                case "pauseActivity": {
                    // A cursor past the last step gives null here and the action is ignored.
                    JSONObject set = state.getJSONArray("steps").optJSONObject(state.optInt("cursor"));
                    if (set == null || !isTimed(set)) {
                        return;
                    }
                    JSONObject timer = state.optJSONObject("segmentTimer");
                    // A timer left on another set blocks both start and pause for this one.
                    if (timer != null && !Objects.equals(timer.optString("setId"), set.getString("id"))) {
                        return;
                    }
                    if (action.equals("startActivity")) {
                        if (timer != null && !timer.isNull("runningSinceMs")) {
                            return;
                        }
                        // A paused timer is reused so its accumulatedSeconds carry over; otherwise
                        // a new one starts at zero with the set's target. Setting runningSinceMs
                        // to now marks it running.
                        state.put("segmentTimer", (timer != null ? timer : new JSONObject().put("workoutId", state.getString("workoutId")).put("entryId", set.getString("exerciseId")).put("setId", set.getString("id")).put("accumulatedSeconds", 0).put("targetSeconds", set.opt("targetSeconds"))).put("runningSinceMs", currentTimeMillis));
                        // Starting an activity ends any rest in progress.
                        state.put("restUntil", JSONObject.NULL).put("restStartedAt", JSONObject.NULL).put("restTotalSeconds", JSONObject.NULL);
                    } else {
                        if (timer == null || timer.isNull("runningSinceMs")) {
                            return;
                        }
                        // For example, 20 accumulated seconds and a start 35 s ago give 55, which
                        // becomes the new accumulated value while the timer stops.
                        int elapsed = elapsedSeconds(timer, currentTimeMillis);
                        timer.put("accumulatedSeconds", elapsed).put("runningSinceMs", JSONObject.NULL);
                        setMetric(set, "durationSeconds", elapsed);
                        // The paused duration is recorded in edits as well as in the set.
                        addEdit(state, set);
                    }
                    break;
                }
                case "plus":
                case "minus": {
                    // Plus and minus act only while a rest is still running.
                    if (restUntil <= currentTimeMillis) {
                        return;
                    }
                    long newRestUntil = (action.equals("plus") ? 15000 : -15000) + restUntil;
                    long restStartedAt = state.isNull("restStartedAt") ? currentTimeMillis : state.optLong("restStartedAt", currentTimeMillis);
                    // Without a stored total it is derived from the rest so far: started now with
                    // 60 s left gives 60.
                    long restTotal = state.isNull("restTotalSeconds") ? (long) Math.ceil((restUntil - restStartedAt) / 1000.0d) : state.optLong("restTotalSeconds");
                    // The total never drops below its earlier value. Example: 60 s left, total 60,
                    // plus gives 75 s left and total max(60, 75) = 75; minus with 10 s left gives
                    // a time already past, so rest, start and total are all cleared.
                    state.put("restTotalSeconds", newRestUntil > currentTimeMillis ? Long.valueOf(Math.max(restTotal, (long) Math.ceil((newRestUntil - currentTimeMillis) / 1000.0d))) : JSONObject.NULL);
                    state.put("restUntil", newRestUntil > currentTimeMillis ? Long.valueOf(newRestUntil) : JSONObject.NULL);
                    if (newRestUntil <= currentTimeMillis) {
                        state.put("restStartedAt", JSONObject.NULL);
                    }
                    break;
                }
                case "skip": {
                    // Unlike plus and minus, skip also accepts a rest whose time has passed as
                    // long as restUntil is still stored.
                    if (state.isNull("restUntil")) {
                        return;
                    }
                    state.put("restUntil", JSONObject.NULL).put("restStartedAt", JSONObject.NULL).put("restTotalSeconds", JSONObject.NULL);
                    break;
                }
                case "complete": {
                    // A set cannot be completed while its rest is still running.
                    if (restUntil > currentTimeMillis) {
                        return;
                    }
                    JSONArray steps = state.getJSONArray("steps");
                    int cursor = state.optInt("cursor");
                    // Every step is already completed.
                    if (cursor >= steps.length()) {
                        return;
                    }
                    JSONObject set = steps.getJSONObject(cursor);
                    JSONObject timer = state.optJSONObject("segmentTimer");
                    if (timer != null) {
                        // A timer belonging to another set blocks completion.
                        if (!Objects.equals(timer.optString("setId"), set.getString("id"))) {
                            return;
                        }
                        // The timer's elapsed time becomes the set's duration before validation,
                        // so a timed set can become valid here.
                        setMetric(set, "durationSeconds", elapsedSeconds(timer, currentTimeMillis));
                        addEdit(state, set);
                    }
                    if (!WorkoutJson.isValid(set)) {
                        // Nothing has been written yet, so returning here drops the metric change
                        // above as well.
                        return;
                    }
                    // The completed entry is the set's edit entry plus the completion time.
                    state.getJSONArray("completed").put(editEntry(set).put("completedAtMs", currentTimeMillis));
                    Object none = JSONObject.NULL;
                    state.put("segmentTimer", none);
                    state.put("cursor", cursor + 1);
                    // optInt gives 0 for a missing rest time, which counts as no rest.
                    int restSeconds = set.optInt("restSeconds");
                    // For example, restSeconds = 90 at time T gives restUntil = T + 90000; zero,
                    // less or no value (as for an exercise without a rest time) means no rest.
                    state.put("restUntil", restSeconds > 0 ? Long.valueOf(restSeconds * 1000L + currentTimeMillis) : none);
                    state.put("restStartedAt", restSeconds > 0 ? Long.valueOf(currentTimeMillis) : none);
                    state.put("restTotalSeconds", restSeconds > 0 ? Integer.valueOf(restSeconds) : none);
                    break;
                }
                default:
                    return;
            }
            // Every accepted action ends here: the revision passed in, which equals the stored
            // one, plus one; dirty marks changes the app has not taken yet. Saving, redrawing
            // without alert and rescheduling then follow in this order.
            state.put("dirty", true).put("revision", revision + 1);
            writeState(state);
            showNotification(state, false);
            scheduleAlarm(state);
        }
    }

    /**
     * Replaces the stored state with the app's, or clears file, alarm and notification when state
     * is null. generation is compared with generationKey, the "generation:revision" form, not the
     * bare generation. An applied state is reset to cursor 0, an empty completed list and dirty
     * false. Returns null when applied, or the stored dirty state when refused; a null state is
     * then refused too and nothing is deleted.
     */
    public final JSONObject updateState(String generation, JSONObject state) throws IOException, JSONException {
        synchronized (LOCK) {
            JSONObject current = readState();
            // Local changes not yet picked up by the app are returned instead of being overwritten
            if (current == null || !current.optBoolean("dirty") || Objects.equals(generation, generationKey(current))) {
                if (state == null) {
                    cancelAlarm();
                    context.getSystemService(NotificationManager.class).cancel(NOTIFICATION_ID);
                    stateFile().delete();
                    return null;
                }
                state.put("cursor", 0);
                state.put("completed", new JSONArray());
                state.put("dirty", false);
                writeState(state);
                showNotification(state, false);
                scheduleAlarm(state);
                return null;
            } else {
                return current;
            }
        }
    }

    /**
     * Builds the one-line set summary from weight, count and distance parts joined by " · ". A set
     * without trackingType returns its stored detail string instead. Weights are multiplied by
     * 2.2046226218 for unit "lb": 100 stored gives "220.462" with the "0.###" pattern.
     */
    public static String summarize(JSONObject set) throws JSONException {
        if (!set.has("trackingType")) {
            return set.getString("detail");
        }
        JSONObject metrics = typedMetrics(set);
        JSONObject fieldLabels = set.optJSONObject("fieldLabels");
        if (fieldLabels == null) {
            fieldLabels = new JSONObject();
        }
        DecimalFormat decimalFormat = new DecimalFormat("0.###");
        ArrayList<String> parts = new ArrayList<>();
        if (WorkoutJson.hasWeight(set)) {
            // A weight-bearing set without a weight value shows a dash.
            Object weight = "—";
            if (metrics.has(WorkoutJson.weightKey(set))) {
                double value = metrics.getDouble(WorkoutJson.weightKey(set));
                if (Objects.equals(set.optString("unit"), "lb")) {
                    value *= 2.2046226218d;
                }
                weight = decimalFormat.format(value);
            }
            parts.add(fieldLabels.optString("weight") + " " + weight + " " + set.optString("unit"));
        }
        // Every type except weightDistance shows a count: durationSeconds for timed types, reps
        // otherwise.
        if (!trackingTypeOf(set).equals("weightDistance")) {
            parts.add(metrics.optInt(isTimed(set) ? "durationSeconds" : "reps") + " " + fieldLabels.optString("count"));
        }
        if (Arrays.asList("distanceDuration", "weightDistance").contains(trackingTypeOf(set))) {
            Object distance = "—";
            // Meters are shown in miles for "mi" and in kilometers for any other unit: 5000 gives
            // "5", 1609.344 with "mi" gives "1".
            if (metrics.has("distanceMeters")) {
                double meters = metrics.getDouble("distanceMeters");
                if (Objects.equals(set.optString("distanceUnit"), "mi")) {
                    meters /= 1609.344d;
                } else {
                    meters /= 1000.0d;
                }
                distance = decimalFormat.format(meters);
            }
            parts.add(distance + " " + set.optString("distanceUnit"));
        }
        return ListJoiner.joinToString(parts, " · ", null, null, null, 62);
    }

    /**
     * Returns accumulated seconds plus whole seconds since runningSinceMs, or only the accumulated
     * ones when stopped. Example: 30 accumulated, running since now minus 12500 ms gives 30 + 12 =
     * 42. A start later than now counts as 0.
     */
    public static int elapsedSeconds(JSONObject timer, long now) {
        long running;
        int accumulated = timer.optInt("accumulatedSeconds");
        String key = "runningSinceMs";
        if (timer.isNull(key)) {
            running = 0;
        } else {
            running = Math.max(0, (int) ((now - timer.optLong(key)) / 1000));
        }
        return accumulated + ((int) running);
    }

    /**
     * True for duration, weightDuration and distanceDuration, using the same fallback from kind as
     * trackingTypeOf.
     */
    public static boolean isTimed(JSONObject set) {
        String trackingType = set.optString("trackingType");
        if (trackingType.length() == 0) {
            String kind = set.optString("kind");
            if (Objects.equals(kind, "time")) {
                trackingType = "duration";
            } else {
                trackingType = Objects.equals(kind, "bodyweight") ? "bodyweightReps" : "weightReps";
            }
        }
        return Arrays.asList("duration", "weightDuration", "distanceDuration").contains(trackingType);
    }

    /**
     * A missing or empty trackingType is derived from kind: "time" gives duration, "bodyweight"
     * gives bodyweightReps, any other kind weightReps.
     */
    public static String trackingTypeOf(JSONObject set) {
        String trackingType = set.optString("trackingType");
        if (trackingType.length() == 0) {
            String kind = set.optString("kind");
            if (Objects.equals(kind, "time")) {
                trackingType = "duration";
            } else if (Objects.equals(kind, "bodyweight")) {
                trackingType = "bodyweightReps";
            } else {
                trackingType = "weightReps";
            }
        }
        return trackingType;
    }

    /**
     * Writes one metric into typedMetrics, built from kg and reps when absent, and mirrors it into
     * the older fields: the weight key into kg, reps or durationSeconds into reps. Example:
     * durationSeconds 45 sets typedMetrics.durationSeconds and reps to 45. valid is recomputed
     * last so it sees the new value.
     */
    public static void setMetric(JSONObject set, String key, Number number) throws JSONException {
        set.put("typedMetrics", typedMetrics(set).put(key, number));
        if (key.equals(WorkoutJson.weightKey(set))) {
            set.put("kg", number);
        }
        if (key.equals("reps") || key.equals("durationSeconds")) {
            set.put("reps", number.intValue());
        }
        set.put("valid", WorkoutJson.isValid(set));
    }

    /**
     * Cancels first, so at most one rest alarm is pending, then schedules one only for a future
     * restUntil. The alarm carries restUntil as due, which handleAction compares with the stored
     * value to ignore alarms for a rest that has since changed.
     */
    public final void scheduleAlarm(JSONObject state) throws JSONException {
        if (!isPhoneAllowed()) {
            cancelAlarm();
            return;
        }
        cancelAlarm();
        long restUntil = state.optLong("restUntil", 0L);
        if (restUntil > System.currentTimeMillis()) {
            // An alarm intent gets no data URI, so it matches the one cancelAlarm builds.
            PendingIntent buildPendingIntent = buildPendingIntent(state, ALARM_ACTION, restUntil);
            // Without the exact-alarm permission an inexact alarm is used
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !context.getSystemService(AlarmManager.class).canScheduleExactAlarms()) {
                // RTC_WAKEUP takes a wall-clock time that matches the
                // System.currentTimeMillis values stored in restUntil.
                context.getSystemService(AlarmManager.class).setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, restUntil, buildPendingIntent);
                return;
            } else {
                context.getSystemService(AlarmManager.class).setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, restUntil, buildPendingIntent);
                return;
            }
        }
    }

    /**
     * The extras carry generation, revision and due for handleAction. Pending intents match on
     * action and data but not on extras, so FLAG_UPDATE_CURRENT replaces the extras of an earlier
     * intent with the same action and data.
     */
    public final PendingIntent buildPendingIntent(JSONObject state, String action, long due) throws JSONException {
        Intent intent = new Intent(context, WorkoutLockReceiver.class).setAction(action);
        if (state != null) {
            intent.putExtra("generation", state.getString("generation")).putExtra("revision", state.getInt("revision")).putExtra("due", due);
        }
        // A distinct data URI keeps the pending intents of different actions apart
        if (!Objects.equals(action, ALARM_ACTION) && state != null) {
            // The key includes the revision, so each revision's buttons get their own pending
            // intent, e.g. "<generation>:3/plus".
            intent.setData(Uri.parse(ACTION_PREFIX + generationKey(state) + '/' + action));
        }
        return PendingIntent.getBroadcast(context, NOTIFICATION_ID, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public final void cancelAlarm() throws JSONException {
        // A null state still yields an intent equal to the scheduled alarm, since matching ignores
        // the missing extras.
        context.getSystemService(AlarmManager.class).cancel(buildPendingIntent(null, ALARM_ACTION, 0));
    }

    /**
     * Allowed unless the stored phoneActions object has allowed set to false; a missing setting or
     * field counts as allowed.
     */
    public final boolean isPhoneAllowed() {
        JSONObject phoneActions = SettingsStore.of(context).getJson("phoneActions");
        if (phoneActions != null) {
            return phoneActions.optBoolean("allowed", true);
        }
        return true;
    }

    /**
     * Returns null when the file does not exist, otherwise the whole file decoded as UTF-8 and
     * parsed; malformed content throws JSONException. The buffer starts at 8192 bytes or at the
     * reported available size if larger.
     */
    public final JSONObject readState() throws IOException, JSONException {
        ByteArrayOutputStream byteArrayOutputStream;
        if (!stateFile().getBaseFile().exists()) {
            return null;
        }
        FileInputStream openRead = stateFile().openRead();
        String text;
        try {
            int available = openRead.available();
            if (available < 8192) {
                byteArrayOutputStream = new ByteArrayOutputStream(8192);
            } else {
                byteArrayOutputStream = new ByteArrayOutputStream(available);
            }
            StreamCopier.copy(openRead, byteArrayOutputStream);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            text = new String(byteArray, StandardCharsets.UTF_8);
        } catch (Throwable e) {
            try {
                throw e;
            } finally {
                // On failure the stream is closed here before rethrowing; the normal path closes
                // it just below.
                StreamCloser.closeFinally(openRead, e);
            }
        }
        openRead.close();
        return new JSONObject(text);
    }

    /**
     * AtomicFile writes to a separate file and swaps it in on finishWrite, so readers see the old
     * content or the new, never half of it; failWrite discards the partial write.
     */
    public final void writeState(JSONObject state) throws IOException {
        FileOutputStream startWrite = stateFile().startWrite();
        try {
            startWrite.write(state.toString().getBytes(StandardCharsets.UTF_8));
            stateFile().finishWrite(startWrite);
        } catch (Exception e) {
            stateFile().failWrite(startWrite);
            throw e;
        }
    }

    public final AtomicFile stateFile() {
        // A new AtomicFile per call, but always for the same path, so every call works on the same
        // file.
        return new AtomicFile(new File(context.getFilesDir(), "lock-screen-workout.json"));
    }

    /**
     * Joins generation and revision, e.g. generation "g" with revision 3 gives "g:3".
     */
    public static String generationKey(JSONObject state) throws JSONException {
        String string = state.getString("generation");
        return string + ':' + state.getInt("revision");
    }

    /**
     * Returns the stored typedMetrics object itself, so changes to it change the set; a rebuilt
     * legacy object is not stored until someone puts it back.
     */
    public static JSONObject typedMetrics(JSONObject set) throws JSONException {
        JSONObject metrics = set.optJSONObject("typedMetrics");
        if (metrics != null) {
            return metrics;
        }
        // Older sets only carry kg and reps
        JSONObject legacy = new JSONObject();
        legacy.put(isTimed(set) ? "durationSeconds" : "reps", set.optInt("reps"));
        if (WorkoutJson.hasWeight(set)) {
            legacy.put(WorkoutJson.weightKey(set), set.optDouble("kg", 0.0d));
        }
        return legacy;
    }

    /**
     * Drops any earlier edit with the same id and exerciseId, then appends the new one, so each
     * set keeps at most one edit, always at the end.
     */
    public static void addEdit(JSONObject state, JSONObject set) throws JSONException {
        JSONArray edits = state.optJSONArray("edits");
        if (edits == null) {
            edits = new JSONArray();
        }
        // Replace any earlier edit of the same set
        JSONArray updated = new JSONArray();
        int length = edits.length();
        for (int i = 0; i < length; i++) {
            if (!Objects.equals(edits.getJSONObject(i).optString("id"), set.optString("id")) || !Objects.equals(edits.getJSONObject(i).optString("exerciseId"), set.optString("exerciseId"))) {
                updated.put(edits.getJSONObject(i));
            }
        }
        updated.put(editEntry(set));
        state.put("edits", updated);
    }

    public static JSONObject editEntry(JSONObject set) throws JSONException {
        // A missing kg becomes 0.0 and missing reps 0.
        JSONObject entry = new JSONObject().put("id", set.getString("id")).put("exerciseId", set.getString("exerciseId")).put("kg", set.optDouble("kg", 0.0d)).put("reps", set.optInt("reps"));
        // Typed fields are copied only for sets that carry trackingType.
        if (set.has("trackingType")) {
            entry.put("trackingType", trackingTypeOf(set));
            entry.put("typedMetrics", typedMetrics(set));
        }
        return entry;
    }

    /**
     * Redraws the single notification from state. With alert true it uses a high-importance
     * channel chosen by the sound and vibration flags; sound defaults on, vibration off. Without
     * permission the notification is cancelled instead.
     */
    public final void showNotification(JSONObject state, boolean alert) throws JSONException {
        boolean resting;
        int sound;
        int vibrate;
        int timerRunning;
        String channelId;
        boolean allowed = isPhoneAllowed();
        Context context = this.context;
        if (!allowed) {
            context.getSystemService(NotificationManager.class).cancel(NOTIFICATION_ID);
            return;
        }
        JSONObject labels = state.getJSONObject("labels");
        JSONArray steps = state.getJSONArray("steps");
        int cursor = state.optInt("cursor");
        JSONObject set = null;
        if (cursor < steps.length()) {
            set = steps.getJSONObject(cursor);
        }
        long restUntil = state.optLong("restUntil", 0L);
        if (restUntil > System.currentTimeMillis()) {
            resting = true;
        } else {
            resting = false;
        }
        if (alert && state.optBoolean("sound", true)) {
            sound = 1;
        } else {
            sound = 0;
        }
        if (alert && state.optBoolean("vibration")) {
            vibrate = 1;
        } else {
            vibrate = 0;
        }
        // Each sound/vibration combination needs its own channel since channels are immutable
        if (alert) {
            // For example, sound on and vibration off gives "lock_rest_s1_v0".
            channelId = "lock_rest_s" + sound + "_v" + vibrate;
        } else {
            channelId = "workout_lock_progress";
        }
        Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/rest_ding");
        AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, alert ? labels.getString("restComplete") : "Solift", alert ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setSound(sound != 0 ? soundUri : null, attributes);
            notificationChannel.setVibrationPattern(vibrate != 0 ? new long[]{0, 160} : null);
            notificationChannel.enableVibration(vibrate != 0);
            context.getSystemService(NotificationManager.class).createNotificationChannel(notificationChannel);
        }
        PendingIntent contentIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder;
        if (sdk >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(context, channelId);
        } else {
            builder = new Notification.Builder(context);
        }
        String title;
        String setTitle;
        // The title is the rest label while resting, else the current set's title, else the
        // finished label after the last step.
        if (resting) {
            title = labels.getString("rest");
        } else if (set != null && (setTitle = set.getString("title")) != null) {
            title = setTitle;
        } else {
            title = labels.getString("finished");
        }
        String text;
        // While resting the text previews the next set, which is the one at cursor since
        // completion already advanced it.
        if (resting && set != null) {
            text = labels.getString("next") + ": " + set.getString("title") + " · " + summarize(set);
        } else if (set != null) {
            String summary = WorkoutJson.isValid(set) ? summarize(set) : labels.getString("missing");
            if (summary == null) {
                summary = state.getString("workoutName");
            }
            text = summary;
        } else {
            text = state.getString("workoutName");
        }
        // setOnlyAlertOnce(!alert) keeps progress updates silent while an alert update may sound
        // again.
        Notification.Builder show = builder.setSmallIcon(R.drawable.ic_rest_notification).setContentTitle(title).setContentText(text).setStyle(new Notification.BigTextStyle().bigText(text)).setContentIntent(contentIntent).setOngoing(true).setAutoCancel(false).setOnlyAlertOnce(!alert).setCategory(Notification.CATEGORY_WORKOUT).setVisibility(Notification.VISIBILITY_PUBLIC).setShowWhen(resting);
        show.setUsesChronometer(resting).setChronometerCountDown(resting);
        JSONObject timer = state.optJSONObject("segmentTimer");
        if (timer == null || timer.isNull("runningSinceMs")) {
            timerRunning = 0;
        } else {
            timerRunning = 1;
        }
        // A running activity timer counts up from its effective start
        if (!resting && timerRunning != 0) {
            Notification.Builder chronometerCountDown = show.setShowWhen(true).setUsesChronometer(true).setChronometerCountDown(false);
            // Backdating by the accumulated time makes the chronometer show the total: running
            // since T with 20 s accumulated gives a base of T minus 20000 ms.
            chronometerCountDown.setWhen(timer.optLong("runningSinceMs") - (timer.optInt("accumulatedSeconds") * 1000L));
        }
        if (resting) {
            // While resting the chronometer counts down to restUntil.
            show.setWhen(restUntil);
        }
        if (sdk < Build.VERSION_CODES.O) {
            // Before channels, priority, sound and vibration are set on each notification.
            show.setPriority(alert ? Notification.PRIORITY_HIGH : Notification.PRIORITY_DEFAULT);
            if (sound != 0) {
                show.setSound(soundUri);
            }
            show.setVibrate(vibrate != 0 ? new long[]{0, 160} : new long[]{0});
        }
        if (resting) {
            for (String key : Arrays.asList("minus", "plus", "skip")) {
                String label = labels.getString(key);
                PendingIntent actionIntent = buildPendingIntent(state, key, 0L);
                show.addAction(new Notification.Action.Builder(null, label, actionIntent).build());
            }
        } else if (set != null) {
            if (isTimed(set)) {
                String key;
                if (timerRunning != 0) {
                    key = "pauseActivity";
                } else {
                    key = "startActivity";
                }
                String label = labels.optString(key, key);
                PendingIntent actionIntent = buildPendingIntent(state, key, 0L);
                show.addAction(new Notification.Action.Builder(null, label, actionIntent).build());
            }
            // Complete is offered for a valid set or while a timer runs, since completion turns
            // the timer's time into the duration.
            if (WorkoutJson.isValid(set) || timerRunning != 0) {
                String label = "✓ " + set.getString("completeLabel");
                PendingIntent actionIntent = buildPendingIntent(state, "complete", 0L);
                show.addAction(new Notification.Action.Builder(null, label, actionIntent).build());
            }
            // The data URI includes generationKey, so each revision gets its own edit intent, and
            // the extras tell the activity which state it edits.
            PendingIntent editIntent = PendingIntent.getActivity(context, EDIT_REQUEST, new Intent(context, MainActivity.class).setAction(EDIT_ACTION).setData(Uri.parse(EDIT_PREFIX.concat(generationKey(state)))).putExtra("lockGeneration", state.getString("generation")).putExtra("lockRevision", state.getInt("revision")).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            String editLabel = labels.optString("edit", "Edit");
            show.addAction(new Notification.Action.Builder(null, editLabel, editIntent).build());
        }
        Notification notification = show.build();
        context.getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, notification);
    }

    /**
     * Stores the setting under LOCK. Disabling cancels alarm and notification but keeps the state
     * file; enabling redraws nothing until the next update or action.
     */
    public final void setPhoneAllowed(boolean allowed) throws JSONException {
        synchronized (LOCK) {
            SettingsStore.of(context).putJson("phoneActions", new JSONObject().put("allowed", allowed));
            if (!allowed) {
                cancelAlarm();
                context.getSystemService(NotificationManager.class).cancel(NOTIFICATION_ID);
            }
        }
    }
}
