/*
 * Stores a receipt from the phone on the watch and removes its event from the stored "out" list.
 */
package unnamed;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Stores a receipt from the phone on the watch and takes its event out of "out".
 */
public final class ReceiptUpdate implements Callable<Object> {
    private final JSONObject receipt;
    private final Settings settings;

    public ReceiptUpdate(int mode, JSONObject receipt, Settings settings) {
        this.receipt = receipt;
        this.settings = settings;
    }

    @Override
    public Object call() throws Exception {
        String eventId = receipt.getString("eventId");
        // A later receipt for the same event replaces the earlier one under the same key.
        settings.putJson("receipt:" + eventId, receipt);
        List<JSONObject> out = settings.getList("out");
        // Removes every queued entry with this eventId. When none matches, "out" is written back
        // unchanged.
        out.removeIf(event -> Objects.equals(event.optString("eventId"), eventId));
        settings.putList("out", out);
        return null;
    }
}
