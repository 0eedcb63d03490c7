/*
 * Checks a receipt by the same field rules as its energy event, and additionally requires its
 * status to be exactly "received".
 */
package unnamed;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public final class EnergyReceipts {
    private EnergyReceipts() {
    }

    /**
     * A receipt carries its event's fields and the status "received".
     */
    public static void validate(JSONObject receipt) throws JSONException {
        EnergyEvent.requireFields(receipt);
        // A missing status reads as "" and is rejected the same way as any other status.
        if (!Objects.equals(receipt.optString("status"), "received")) {
            Check.reject("Failed requirement.");
        }
    }
}
