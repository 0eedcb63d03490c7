/* Stand-in for the Wear data layer (Play services): turns DataMap values into ProtoValues. */
package unnamed;

import com.google.android.gms.wearable.Asset;

import java.util.List;

public final class ProtoValues {
    private ProtoValues() {
    }

    /**
     * A String or byte[] is kept inline; an Asset is appended to assets and the value is its index.
     */
    public static ProtoValue toValue(List<? super Asset> assets, Object value) {
        if (value instanceof String) {
            return new ProtoValue(ProtoValue.STRING, value);
        }
        if (value instanceof byte[]) {
            return new ProtoValue(ProtoValue.BYTES, value);
        }
        if (value instanceof Asset) {
            assets.add((Asset) value);
            return new ProtoValue(ProtoValue.ASSET_INDEX, assets.size() - 1);
        }
        // Other DataMap types, such as int or DataMap, throw here; Play services encodes them.
        throw new IllegalArgumentException("Unsupported DataMap value: " + value);
    }
}
