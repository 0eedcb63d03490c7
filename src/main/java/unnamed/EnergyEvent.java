/*
 * Wraps a watch energy message and checks it in the constructor, so every EnergyEvent instance has
 * passed requireFields.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An energy reading that the watch sends to the phone, checked on arrival.
 */
public final class EnergyEvent {
    public static final List<String> KINDS = Arrays.asList("activeEnergy");

    public final JSONObject message;

    public EnergyEvent(JSONObject message) throws JSONException {
        // A message that fails the check throws before it is stored, so no instance ever holds an
        // unchecked message.
        requireFields(message);
        this.message = message;
    }

    /**
     * The ids an event and its receipt share, each a short string, and a known kind.
     */
    static void requireFields(JSONObject message) throws JSONException {
        for (String field : new String[]{"eventId", "deviceId", "recipientDeviceId", "journalSpaceId", "pairingEpoch"}) {
            SyncEnvelopeCodec.requireShortString(SyncEnvelopeCodec.INSTANCE, message, field);
        }
        // A missing kind reads as "", which is not in KINDS and is rejected.
        if (!KINDS.contains(message.optString("kind"))) {
            Check.reject("unsupportedKind");
        }
    }
}
