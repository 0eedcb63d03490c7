/* Stand-in for the encoder library's types (next to the Wear data layer of Play services): a field's descriptor. */
package unnamed;

import java.util.Map;

public final class FieldDescriptors {
    public final Map.Entry<Class<?>, FieldTag> field;

    private FieldDescriptors(Map.Entry<Class<?>, FieldTag> field) {
        this.field = field;
    }

    public static FieldDescriptors create(Map.Entry<Class<?>, FieldTag> field) {
        return new FieldDescriptors(field);
    }
}
