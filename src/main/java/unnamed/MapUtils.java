/*
 * Builds an insertion-ordered map from the pairs' first and second values.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapUtils {
    private MapUtils() {
    }

    public static Map<String, String> mapOf(TrackingPair[] pairs) {
        Map<String, String> map = new LinkedHashMap<>();
        for (TrackingPair pair : pairs) {
            // A repeated first value replaces the earlier second value but keeps the key's
            // original position.
            map.put(pair.first, pair.second);
        }
        return map;
    }
}
