/*
 * Accepts a receipt only when its status is exactly "applied" or "duplicate".
 */
package unnamed;

import java.util.Arrays;
import java.util.function.Predicate;

import org.json.JSONObject;

/**
 * Keeps the receipts whose status is final: applied or duplicate.
 */
public final class CleanupFilter implements Predicate<Object> {
    public CleanupFilter(int mode) {
    }

    @Override
    public boolean test(Object receipt) {
        // A missing status reads as "", which fails the test. A receipt that is not a JSONObject
        // throws ClassCastException.
        return Arrays.asList("applied", "duplicate").contains(((JSONObject) receipt).optString("status"));
    }
}
