/*
 * Checks lock-screen sets against MetricsRules, using the tracking type and metrics that
 * LockScreenNotifier reads from each set.
 */
package unnamed;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the lock-screen sets through the tracking type that LockScreenNotifier resolves.
 */
public final class WorkoutJson {
    private WorkoutJson() {
    }

    /**
     * A set is valid when its metrics pass the rules for a completed set.
     */
    public static boolean isValid(JSONObject set) throws JSONException {
        try {
            // Passing true asks for the completed-set rules. Any IllegalArgumentException from
            // validation means the set is invalid, while a JSONException still reaches the caller.
            MetricsRules.validateMetrics(LockScreenNotifier.trackingTypeOf(set), LockScreenNotifier.typedMetrics(set), true);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public static boolean hasWeight(JSONObject set) {
        List<String> metrics = MetricsRules.METRICS_BY_TYPE.get(LockScreenNotifier.trackingTypeOf(set));
        // A tracking type with no entry in METRICS_BY_TYPE gives false instead of throwing.
        return metrics != null && metrics.contains("weightKg");
    }

    public static String weightKey(JSONObject set) {
        // Returns the typed weight key for every set.
        return "weightKg";
    }
}
