/* Stand-in for the Wear data layer (Play services): a decoded DataMap. */
package unnamed;

import android.util.Log;

import java.util.Map;

public final class DataBundle {
    /**
     * Each value is a String, a byte[] or an Asset.
     */
    public final Map<String, Object> values;

    public DataBundle(Map<String, Object> values) {
        this.values = values;
    }

    public static void logTypeMismatch(String key, Object value, String type, ClassCastException e) {
        Log.w("DataMap", "Key " + key + " expected " + type + " but value was a "
                + value.getClass().getName() + ". The default value was returned.", e);
    }
}
