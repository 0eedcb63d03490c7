/*
 * Reads a key as text, with null for a missing key or JSON null.
 */
package unnamed;

import org.json.JSONObject;

public final class JsonValues {
    private JsonValues() {
    }

    /**
     * Null for a null object, a missing key or JSON null.
     */
    public static String optStringOrNull(String key, JSONObject object) {
        if (object == null || object.isNull(key)) {
            return null;
        }
        // optString turns a value that is not a string into its text, so the number 5 comes back
        // as "5".
        return object.optString(key);
    }
}
