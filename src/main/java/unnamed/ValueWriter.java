/*
 * Renders one element of a JSON object or array in canonical form. The element's value goes back
 * into SyncEnvelopeCodec.canonicalJson, so nested values are rendered recursively. TextAppender
 * applies an instance to each key or index.
 */
package unnamed;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The element transform of canonicalJson: mode 0 writes the entry of an object key, mode 1 the
 * element at an array index.
 */
public final class ValueWriter {
    private final int mode;
    private final Object value;

    public ValueWriter(int mode, Object value) {
        this.mode = mode;
        this.value = value;
    }

    public String write(Object item) {
        try {
            if (mode == 0) {
                String key = (String) item;
                // The result is the quoted key, a colon, and then the canonical form of that key's
                // value.
                return JSONObject.quote(key) + ":" + SyncEnvelopeCodec.canonicalJson(((JSONObject) value).get(key));
            }
            return SyncEnvelopeCodec.canonicalJson(((JSONArray) value).get((Integer) item));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
