/*
 * Fixes which metric keys each tracking type may carry and checks one set's metrics against those
 * keys. validateMetrics rejects the first rule it finds broken by throwing through Check.reject. A
 * partial set may leave metrics out, while a completed set must carry every metric of its type.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The metrics each tracking type records, and the rules their values follow.
 */
public final class MetricsRules {
    /**
     * Read-only and in insertion order, so iterating a type's list always gives its metrics in the
     * order they are declared below.
     */
    public static final Map<String, List<String>> METRICS_BY_TYPE = metricsByType();

    private MetricsRules() {
    }

    private static Map<String, List<String>> metricsByType() {
        Map<String, List<String>> map = new LinkedHashMap<>();
        map.put("weightReps", Arrays.asList("weightKg", "reps"));
        map.put("bodyweightReps", Arrays.asList("reps"));
        map.put("weightedBodyweightReps", Arrays.asList("weightKg", "reps"));
        map.put("assistedBodyweightReps", Arrays.asList("weightKg", "reps"));
        map.put("duration", Arrays.asList("durationSeconds"));
        map.put("weightDuration", Arrays.asList("weightKg", "durationSeconds"));
        map.put("distanceDuration", Arrays.asList("distanceMeters", "durationSeconds"));
        map.put("weightDistance", Arrays.asList("weightKg", "distanceMeters"));
        return Collections.unmodifiableMap(map);
    }

    /**
     * Every value is a number of at least 0; reps and durationSeconds are whole, and reps is at
     * most 100000. A completed set carries every metric of its type, with reps and
     * durationSeconds at least 1.
     */
    public static void validateMetrics(String trackingType, JSONObject metrics, boolean completed) {
        List<String> allowed = METRICS_BY_TYPE.get(trackingType);
        if (allowed == null) {
            // Check.reject always throws, so the code below never sees an unknown type.
            Check.reject("unknownTrackingType");
            return;
        }
        // Every key in the metrics is checked against the type's list. An empty object passes
        // unless the set is completed.
        for (Iterator<String> keys = metrics.keys(); keys.hasNext();) {
            String key = keys.next();
            if (!allowed.contains(key)) {
                Check.reject("unknownMetric");
            }
            Object value = metrics.opt(key);
            // Written as not-at-least-0 so that NaN, which fails every comparison, is rejected as
            // well as negative numbers and values that are not numbers.
            if (!(value instanceof Number) || !(((Number) value).doubleValue() >= 0)) {
                Check.reject("invalidMetric");
            }
            double number = ((Number) value).doubleValue();
            boolean whole = key.equals("reps") || key.equals("durationSeconds");
            // && binds tighter than ||. A reps of 2.5 fails the whole-number test and a reps of
            // 100001 fails the cap, while a durationSeconds of 100001 passes because the cap
            // applies only to reps.
            if (whole && number != Math.floor(number) || key.equals("reps") && number > 100000) {
                Check.reject("invalidMetric");
            }
            // In a completed set a reps or durationSeconds of 0 is rejected, while a weightKg of 0
            // is allowed.
            if (completed && whole && number < 1) {
                Check.reject("invalidMetric");
            }
        }
        // For a completed weightReps set holding only reps 5, the missing weightKg is rejected as
        // missingMetric.
        if (completed) {
            for (String key : allowed) {
                if (!metrics.has(key)) {
                    Check.reject("missingMetric");
                }
            }
        }
    }
}
