package unnamed;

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
        if (!NullSafeStrings.areEqual(receipt.optString("status"), "received")) {
            Check.reject("Failed requirement.");
        }
    }
}
