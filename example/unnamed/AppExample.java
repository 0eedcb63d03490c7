/*
 * Runs the app on a phone node with a watch node connected, in three stages. First it launches
 * MainActivity, waits for the sync executor and reads back the hello item the phone published
 * under its own device id. Next it hands LockScreenNotifier a one-step workout state, fires the
 * first action of the posted notification and idles the main looper so the receiver's update is
 * reposted. Last it delivers a watch hello from the watch node and starts the listener service
 * with the intent that delivery queued, then prints the peer the phone stored.
 */
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.hihihiai.liftledger.DataLayerListenerService;
import com.hihihiai.liftledger.MainActivity;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example: runs the app on the phone under Robolectric and plays the host's part,
 * the OS delivering a notification button tap and the data layer delivering a watch's item.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Resets the DataLayer with the local node id, then connects the node that the watch item
        // later arrives from.
        DataLayer.reset("phone-node");
        DataLayer.connect("watch-node");

        // The launcher starts a sync pass, which publishes this phone's hello.
        Robolectric.buildActivity(MainActivity.class).setup();
        // The task is empty and is submitted after the launch. Blocking on its result gives the
        // queued sync pass the chance to finish before the published hello is read.
        WatchSyncService.executor.submit(() -> { }).get();
        String myId = SettingsStore.of(app).getDeviceId();
        // The hello item sits under a path that ends with this device's id, and its payload is the
        // bytes under "body".
        byte[] hello = (byte[]) new DataMapWrapper(DataLayer.published("/solift/watch/v1/hello/" + myId)).map.values.get("body");
        System.out.println("published hello: " + new String(hello, "UTF-8"));

        // The app shows a workout on the lock screen; the user taps its complete button.
        JSONObject set = new JSONObject().put("id", "s1").put("exerciseId", "e1").put("title", "Squat")
                .put("completeLabel", "Done").put("trackingType", "weightReps").put("unit", "kg").put("restSeconds", 90)
                .put("typedMetrics", new JSONObject().put("weightKg", 100).put("reps", 5))
                .put("fieldLabels", new JSONObject().put("weight", "Weight").put("count", "reps"));
        JSONObject labels = new JSONObject().put("rest", "Rest").put("next", "Next").put("finished", "Finished")
                .put("missing", "Missing").put("restComplete", "Rest complete").put("minus", "-15 s")
                .put("plus", "+15 s").put("skip", "Skip");
        JSONObject state = new JSONObject().put("generation", "g1").put("revision", 1).put("workoutId", "w1")
                .put("workoutName", "Legs").put("labels", labels).put("steps", new JSONArray().put(set));
        // The generation argument matches the state's own "generation" value, "g1".
        new LockScreenNotifier(app).updateState("g1", state);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // 4102 is the notification id the notifier posts under. The same id is read again after
        // the tap.
        Notification shown = shadowOf(notifications).getNotification(4102);
        System.out.println("notification: " + shown.extras.getString(Notification.EXTRA_TITLE) + " / " + shown.extras.getString(Notification.EXTRA_TEXT));
        Notification.Action complete = shown.actions[0];
        // Sending the action's PendingIntent only queues the broadcast. Idling the main looper on
        // the next line delivers it to the receiver before the notification is read again.
        complete.actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        shown = shadowOf(notifications).getNotification(4102);
        System.out.println("after tapping '" + complete.title + "': " + shown.extras.getString(Notification.EXTRA_TITLE) + " / " + shown.extras.getString(Notification.EXTRA_TEXT));

        // The watch's hello arrives from its node; the data layer starts the listener service.
        JSONObject watchHello = new JSONObject().put("deviceId", "watch-1").put("role", "watch").put("protocolVersion", 1)
                .put("energyVersions", new JSONArray().put(1));
        // The sender and body keys match the shape of the hello the phone published above. The
        // body is the watch's JSON hello as UTF-8 bytes.
        DataLayer.putFromNode(app, "watch-node", "/solift/watch/v1/hello/watch-1",
                Map.of("sender", "watch-1", "body", watchHello.toString().getBytes("UTF-8")));
        // Robolectric records a started service without running it, so the test builds the service
        // from the recorded intent and calls startCommand itself.
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(DataLayerListenerService.class, started).create().startCommand(0, 1);
        System.out.println("stored peer: " + SettingsStore.of(app).getJson("peer"));
    }
}
