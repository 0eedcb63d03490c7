/*
 * Builds the pairs that tie an encodable type to its FieldTag.
 */
package unnamed;

import java.util.AbstractMap;
import java.util.Map;

/**
 * Field tags of the encoder.
 */
public final class ProtoUtils {
    private ProtoUtils() {
    }

    /**
     * Pairs a type with the field tag it is encoded under.
     */
    public static Map.Entry<Class<?>, FieldTag> withTag(Class<?> type, FieldTag tag) {
        // The entry is immutable, so setValue throws.
        return new AbstractMap.SimpleImmutableEntry<>(type, tag);
    }
}
