/*
 * Compares pairing snapshots by their ids and revision, and guards the switch to a new pairing.
 */
package unnamed;

import java.util.Objects;

import org.json.JSONObject;

/**
 * Rules for the pairing snapshots that the phone publishes to the watch.
 */
public final class SnapshotRules {
    private SnapshotRules() {
    }

    public static boolean isSamePairing(JSONObject first, JSONObject second) {
        // A field that is missing reads as "", so two snapshots that both lack journalSpaceId and
        // pairingEpoch count as the same pairing.
        return Objects.equals(first.optString("journalSpaceId"), second.optString("journalSpaceId"))
                && Objects.equals(first.optString("pairingEpoch"), second.optString("pairingEpoch"));
    }

    public static boolean isNewer(JSONObject stored, JSONObject incoming) {
        // Strictly greater, so an equal revision is not newer. A missing revision reads as 0.
        return incoming.optLong("revision") > stored.optLong("revision");
    }

    /**
     * A new pairing is refused while a workout is active or a workoutSnapshot is still queued.
     */
    public static void checkTransition(JSONObject stored, JSONObject incoming, boolean isActive, boolean hasWorkoutSnapshot) {
        // An active workout is checked first, so when both conditions hold the failure is
        // "activeWorkout".
        if (isActive) {
            Check.fail("activeWorkout");
        }
        if (hasWorkoutSnapshot) {
            Check.fail("pendingSnapshot");
        }
    }
}
