/*
 * Robolectric tests for the workout lock-screen notification. Each test feeds
 * LockScreenNotifier.updateState a workout state, then checks the state file from readState, the
 * posted notification's title, text and buttons, and the next scheduled alarm. A tap fires a
 * button's PendingIntent and idles the main looper so the receiver has run before the assertions.
 * broadcast sends an action straight to the receiver with the file's current generation and
 * revision. The remaining tests call the static summarize, isValid and setMetric helpers directly.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.hihihiai.liftledger.WorkoutLockReceiver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class LockScreenNotifierTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final LockScreenNotifier lock = new LockScreenNotifier(app);

    /**
     * metrics are key, value pairs, so set("a", "duration", "durationSeconds", 60) has
     * typedMetrics {durationSeconds: 60}. An odd-length list throws
     * ArrayIndexOutOfBoundsException.
     */
    static JSONObject set(String id, String type, Object... metrics) throws Exception {
        JSONObject m = new JSONObject();
        for (int i = 0; i < metrics.length; i += 2) m.put((String) metrics[i], metrics[i + 1]);
        // Every set uses unit kg, distanceUnit km and a 90-second rest, and labels weight as W and
        // count as n.
        return new JSONObject().put("id", id).put("exerciseId", "e" + id).put("title", "T" + id)
                .put("completeLabel", "Done").put("trackingType", type).put("typedMetrics", m).put("unit", "kg")
                .put("distanceUnit", "km").put("restSeconds", 90)
                .put("fieldLabels", new JSONObject().put("weight", "W").put("count", "n"));
    }

    static JSONObject state(String gen, long restUntil, JSONObject... sets) throws Exception {
        JSONObject l = new JSONObject();
        // Each label's text is its own key, so a notification title of rest shows that the rest
        // label was used.
        for (String k : new String[]{"rest", "next", "finished", "missing", "restComplete", "minus", "plus", "skip"}) l.put(k, k);
        JSONObject s = new JSONObject().put("generation", gen).put("revision", 1).put("workoutId", "w")
                .put("workoutName", "Legs").put("labels", l).put("steps", new JSONArray(sets));
        // A restUntil of 0 means no rest is running, and the key is left out.
        return restUntil == 0 ? s : s.put("restUntil", restUntil);
    }

    static JSONObject squat() throws Exception {
        // A weightReps set with 100 kg and 5 reps, which passes isValid.
        return set("s1", "weightReps", "weightKg", 100, "reps", 5);
    }

    private Notification shown() {
        // Returns null when nothing is posted under this id.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4102);
    }

    private String text(String key) {
        return shown().extras.getCharSequence(key).toString();
    }

    private List<String> buttons() {
        List<String> titles = new ArrayList<>();
        if (shown().actions != null) for (Notification.Action a : shown().actions) titles.add(a.title.toString());
        return titles;
    }

    private Notification.Action button(String title) {
        for (Notification.Action a : shown().actions) if (a.title.toString().equals(title)) return a;
        throw new AssertionError("no button " + title + " in " + buttons());
    }

    private void tap(Notification.Action a) throws Exception {
        a.actionIntent.send();
        // Idling the main looper lets the receiver run before the test reads the file.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The receiver gets the action with the file's generation and revision, as a current button would. */
    private void broadcast(String action, long due) throws Exception {
        JSONObject f = lock.readState();
        app.sendBroadcast(new Intent(app, WorkoutLockReceiver.class).setAction(action)
                .putExtra("generation", f.getString("generation")).putExtra("revision", f.getInt("revision")).putExtra("due", due));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ScheduledAlarm alarm() {
        // Returns null when no alarm is pending.
        return shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
    }

    @Test
    public void updateStateWritesFileAndShowsCurrentSet() throws Exception {
        // null shows the incoming state was taken. The first set is a 60-second duration, so the
        // text reads 60 n and startActivity is offered next to Done and Edit. No rest means no
        // alarm.
        assertNull(lock.updateState("g", state("g", 0, set("s1", "duration", "durationSeconds", 60), squat())));
        JSONObject f = lock.readState();
        assertEquals(0, f.getInt("cursor"));
        assertFalse(f.getBoolean("dirty"));
        assertEquals(0, f.getJSONArray("completed").length());
        assertEquals("Ts1", text(Notification.EXTRA_TITLE));
        assertEquals("60 n", text(Notification.EXTRA_TEXT));
        assertEquals(List.of("startActivity", "✓ Done", "Edit"), buttons());
        assertNull(alarm());

        // A weightReps set without weightKg is invalid. The text shows the missing label and only
        // Edit is offered.
        lock.updateState("g:1", state("g", 0, set("s2", "weightReps", "reps", 5)));
        assertEquals("missing", text(Notification.EXTRA_TEXT));
        assertEquals(List.of("Edit"), buttons());
    }

    @Test
    public void updateStateSchedulesRestKeepsDirtyStateAndTearsDownOnNull() throws Exception {
        long until = System.currentTimeMillis() + 60000;
        // A future restUntil shows the rest screen with the next set summarized, and the alarm is
        // set for exactly restUntil.
        lock.updateState("g", state("g", until, squat()));
        assertEquals("rest", text(Notification.EXTRA_TITLE));
        assertEquals("next: Ts1 · W 100 kg · 5 n", text(Notification.EXTRA_TEXT));
        assertEquals(until, alarm().triggerAtTime);

        // A local plus tap makes the file dirty.
        tap(button("plus"));
        JSONObject local = lock.readState();
        assertTrue(local.getBoolean("dirty"));
        Notification before = shown();
        // While the file is dirty, updateState returns the local state instead of taking
        // generation h. The file stays as it was and the same Notification object remains posted.
        assertEquals(local.toString(), lock.updateState("g:1", state("h", 0, squat())).toString());
        assertEquals(local.toString(), lock.readState().toString());
        assertSame(before, shown());

        // A null state removes the notification, the alarm and the file.
        assertNull(lock.updateState("g:2", null));
        assertNull(shown());
        assertNull(alarm());
        assertNull(lock.readState());
    }

    @Test
    public void completeTapRecordsSetAndStartsRest() throws Exception {
        lock.updateState("g", state("g", 0, squat(), set("s2", "duration", "durationSeconds", 60)));
        long t0 = System.currentTimeMillis();
        // Completing s1 moves cursor to 1, raises revision to 2, copies s1 into completed, and
        // starts a rest of the set's 90 restSeconds.
        tap(button("✓ Done"));
        long t1 = System.currentTimeMillis();
        JSONObject f = lock.readState();
        assertEquals(1, f.getInt("cursor"));
        assertTrue(f.getBoolean("dirty"));
        assertEquals(2, f.getInt("revision"));
        JSONObject done = f.getJSONArray("completed").getJSONObject(0);
        assertEquals("s1", done.getString("id"));
        assertEquals(5, done.getJSONObject("typedMetrics").getInt("reps"));
        long until = f.getLong("restUntil");
        // restUntil must be the tap time plus 90000 ms, bounded by the times read just before and
        // just after the tap.
        assertTrue(until >= t0 + 90000 && until <= t1 + 90000);
        assertTrue(f.getLong("restStartedAt") >= t0 && f.getLong("restStartedAt") <= t1);
        assertEquals(90, f.getInt("restTotalSeconds"));
        assertEquals("rest", text(Notification.EXTRA_TITLE));
        assertEquals(List.of("minus", "plus", "skip"), buttons());
        assertEquals(until, alarm().triggerAtTime);
    }

    @Test
    public void completeIgnoredForStaleButtonRunningRestOrInvalidSet() throws Exception {
        // With restSeconds null, completing starts no rest, so Done stays on offer after a tap.
        JSONObject noRest = squat().put("restSeconds", JSONObject.NULL);
        lock.updateState("g", state("g", 0, noRest, squat()));
        // This button was built for generation g. After the state moves to h, tapping it must
        // change nothing.
        Notification.Action oldGeneration = button("✓ Done");
        lock.updateState("g:1", state("h", 0, noRest, squat()));
        String unchanged = lock.readState().toString();
        tap(oldGeneration);
        assertEquals(unchanged, lock.readState().toString());

        Notification.Action current = button("✓ Done");
        tap(current);
        assertEquals(1, lock.readState().getInt("cursor"));
        unchanged = lock.readState().toString();
        // A second tap of the same button is ignored, because the file's revision has moved on
        // from the one the button carries.
        tap(current);
        assertEquals(unchanged, lock.readState().toString());

        // While a rest runs, complete is ignored even with the current generation and revision.
        lock.updateState("h:2", state("r", System.currentTimeMillis() + 60000, squat()));
        unchanged = lock.readState().toString();
        broadcast("complete", 0);
        assertEquals(unchanged, lock.readState().toString());

        // An invalid current set, one without weightKg, cannot be completed either.
        lock.updateState("r:1", state("i", 0, set("s3", "weightReps", "reps", 5)));
        unchanged = lock.readState().toString();
        broadcast("complete", 0);
        assertEquals(unchanged, lock.readState().toString());
    }

    @Test
    public void restButtonsMoveAndEndRest() throws Exception {
        long until = System.currentTimeMillis() + 10000;
        lock.updateState("g", state("g", until, squat()));
        // plus adds 15000 ms to restUntil and moves the alarm with it. minus takes 15000 ms off
        // again.
        tap(button("plus"));
        assertEquals(until + 15000, lock.readState().getLong("restUntil"));
        assertEquals(until + 15000, alarm().triggerAtTime);
        tap(button("minus"));
        assertEquals(until, lock.readState().getLong("restUntil"));
        // A second minus would put restUntil about 5 s in the past, so the rest ends instead: its
        // fields become null, the set screen returns and the alarm is cancelled.
        tap(button("minus"));
        JSONObject f = lock.readState();
        for (String k : new String[]{"restUntil", "restStartedAt", "restTotalSeconds"}) assertTrue(k, f.isNull(k));
        assertEquals("Ts1", text(Notification.EXTRA_TITLE));
        assertNull(alarm());

        lock.updateState("g:4", state("h", until, squat()));
        // skip ends a running rest at once, leaving Done and Edit for the weightReps set.
        tap(button("skip"));
        f = lock.readState();
        for (String k : new String[]{"restUntil", "restStartedAt", "restTotalSeconds"}) assertTrue(k, f.isNull(k));
        assertEquals(List.of("✓ Done", "Edit"), buttons());
        assertNull(alarm());
    }

    @Test
    public void timerStartPauseAndCompleteRecordDuration() throws Exception {
        // A duration set without durationSeconds offers startActivity and Edit but no Done until
        // some time is recorded.
        lock.updateState("g", state("g", 0, set("s1", "duration"), squat()));
        assertEquals(List.of("startActivity", "Edit"), buttons());
        long t0 = System.currentTimeMillis();
        tap(button("startActivity"));
        JSONObject timer = lock.readState().getJSONObject("segmentTimer");
        assertEquals("s1", timer.getString("setId"));
        assertTrue(timer.getLong("runningSinceMs") >= t0);
        assertEquals(List.of("pauseActivity", "✓ Done", "Edit"), buttons());

        // Sleeping past one second guarantees at least 1 accumulated second when paused.
        Thread.sleep(1100);
        // Pausing writes the accumulated seconds into the step's durationSeconds and into an edits
        // entry, after which Done is offered.
        tap(button("pauseActivity"));
        JSONObject f = lock.readState();
        int secs = f.getJSONObject("segmentTimer").getInt("accumulatedSeconds");
        assertTrue(secs >= 1 && f.getJSONObject("segmentTimer").isNull("runningSinceMs"));
        JSONObject s1 = f.getJSONArray("steps").getJSONObject(0);
        assertEquals(secs, s1.getJSONObject("typedMetrics").getInt("durationSeconds"));
        assertEquals(secs, f.getJSONArray("edits").getJSONObject(0).getJSONObject("typedMetrics").getInt("durationSeconds"));
        assertEquals(List.of("startActivity", "✓ Done", "Edit"), buttons());

        // Completing clears segmentTimer and carries the timed seconds into completed.
        tap(button("✓ Done"));
        f = lock.readState();
        assertEquals(1, f.getInt("cursor"));
        assertTrue(f.isNull("segmentTimer"));
        assertEquals(secs, f.getJSONArray("completed").getJSONObject(0).getJSONObject("typedMetrics").getInt("durationSeconds"));
    }

    @Test
    public void restAlarmAlertsOnceForItsRest() throws Exception {
        long until = System.currentTimeMillis() + 1000;
        lock.updateState("g", state("g", until, squat()).put("alerts", true).put("sound", false).put("vibration", true));
        ScheduledAlarm alarm = alarm();
        while (System.currentTimeMillis() <= until) Thread.sleep(20);
        Notification before = shown();
        // A receiver alarm whose due is not the rest's restUntil changes nothing and records no
        // alerted.
        broadcast("alarm", until + 1);
        assertSame(before, shown());
        assertFalse(lock.readState().has("alerted"));

        // Firing the scheduled alarm records alerted as restUntil and reposts the notification on
        // a rest alert channel.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(until, lock.readState().getLong("alerted"));
        assertEquals("lock_rest_s0_v1", shown().getChannelId());
        before = shown();
        // A second firing for the same rest is ignored, since alerted already holds its restUntil.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(before, shown());
    }

    @Test
    public void phoneNotAllowedCancelsAndIgnoresActions() throws Exception {
        long until = System.currentTimeMillis() + 60000;
        lock.updateState("g", state("g", until, squat()));
        Notification.Action plus = button("plus");
        // Disallowing the phone removes the notification and the alarm but keeps the file, and
        // buttons built earlier do nothing.
        lock.setPhoneAllowed(false);
        assertNull(shown());
        assertNull(alarm());
        String kept = lock.readState().toString();
        tap(plus);
        assertEquals(kept, lock.readState().toString());

        lock.setPhoneAllowed(true);
        // After re-allowing, the same plus button works again and the rest screen returns.
        tap(plus);
        assertEquals(until + 15000, lock.readState().getLong("restUntil"));
        assertEquals("rest", text(Notification.EXTRA_TITLE));
    }

    @Test
    public void summarizeFormatsEachTrackingType() throws Exception {
        assertEquals("W 100 kg · 5 n", LockScreenNotifier.summarize(squat()));
        // Weight converts to lb and distance to km or mi from meters. For example, 100 kg shows as
        // 220.462 lb, and 5000 m as 5 km or 3.107 mi.
        assertEquals("W 220.462 lb · 5 n", LockScreenNotifier.summarize(squat().put("unit", "lb")));
        assertEquals("60 n", LockScreenNotifier.summarize(set("a", "duration", "durationSeconds", 60)));
        JSONObject run = set("b", "distanceDuration", "distanceMeters", 5000, "durationSeconds", 1500);
        assertEquals("1500 n · 5 km", LockScreenNotifier.summarize(run));
        assertEquals("1500 n · 3.107 mi", LockScreenNotifier.summarize(run.put("distanceUnit", "mi")));
        assertEquals("W 20 kg · 0.4 km", LockScreenNotifier.summarize(set("c", "weightDistance", "weightKg", 20, "distanceMeters", 400)));
        // A missing metric shows a dash, and a set with kind shows its detail text as it is.
        assertEquals("W — kg · 5 n", LockScreenNotifier.summarize(set("d", "weightReps", "reps", 5)));
        assertEquals("60 n · — km", LockScreenNotifier.summarize(set("e", "distanceDuration", "durationSeconds", 60)));
        assertEquals("3 × 5", LockScreenNotifier.summarize(new JSONObject().put("kind", "weight").put("detail", "3 × 5")));
    }

    @Test
    public void isValidReadsTypedAndLegacyMetrics() throws Exception {
        assertTrue(WorkoutJson.isValid(squat()));
        // Typed sets need every metric, and reps 0 or a fractional duration fails.
        assertFalse(WorkoutJson.isValid(set("a", "weightReps", "reps", 5)));
        assertFalse(WorkoutJson.isValid(set("b", "weightReps", "weightKg", 100, "reps", 0)));
        assertFalse(WorkoutJson.isValid(set("c", "duration", "durationSeconds", 1.5)));
        // Sets with kind are read too: weight with kg and reps, or time with reps, pass, while
        // bodyweight with only kg fails.
        assertTrue(WorkoutJson.isValid(new JSONObject().put("kind", "weight").put("kg", 60).put("reps", 8)));
        assertTrue(WorkoutJson.isValid(new JSONObject().put("kind", "time").put("reps", 30)));
        assertFalse(WorkoutJson.isValid(new JSONObject().put("kind", "bodyweight").put("kg", 60)));
    }

    @Test
    public void setMetricMirrorsIntoKgAndReps() throws Exception {
        JSONObject s = set("a", "weightReps", "reps", 5);
        // setMetric writes the typed metric, mirrors weightKg into kg and reps into reps, and
        // recomputes valid.
        LockScreenNotifier.setMetric(s, "weightKg", 80);
        assertEquals(80, s.getInt("kg"));
        assertEquals(80, s.getJSONObject("typedMetrics").getInt("weightKg"));
        assertTrue(s.getBoolean("valid"));
        LockScreenNotifier.setMetric(s, "reps", 0);
        assertEquals(0, s.getInt("reps"));
        assertFalse(s.getBoolean("valid"));
        JSONObject legacy = new JSONObject().put("kind", "time").put("reps", 30);
        // On a time set with kind, 42.7 is kept as it is in typedMetrics but mirrored as 42 into
        // reps, and the fractional value leaves the set invalid.
        LockScreenNotifier.setMetric(legacy, "durationSeconds", 42.7);
        assertEquals(42, legacy.getInt("reps"));
        assertEquals(42.7, legacy.getJSONObject("typedMetrics").getDouble("durationSeconds"), 0);
        assertFalse(legacy.getBoolean("valid"));
    }
}
