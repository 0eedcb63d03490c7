package unnamed;

import java.util.AbstractMap;
import java.util.Map;

/**
 * Small helpers shared by the sync and encoder code.
 */
public final class ProtoUtils {
    private ProtoUtils() {
    }

    public static String concat(String first, String second) {
        return TextJoin.concat(first, second);
    }

    /**
     * For example, ("lock_rest_s", 1, "_v", 0) gives "lock_rest_s1_v0".
     */
    public static String concatParts(String first, int second, String third, int fourth) {
        return TextJoin.concatAll(first, Integer.toString(second), third, Integer.toString(fourth));
    }

    /**
     * Pairs a type with the field tag it is encoded under.
     */
    public static Map.Entry<Class<?>, FieldTag> withTag(Class<?> type, FieldTag tag) {
        return new AbstractMap.SimpleImmutableEntry<>(type, tag);
    }
}
