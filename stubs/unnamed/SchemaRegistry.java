/* Stand-in for the Wear data layer (Play services): finds the Schema of a message class. */
package unnamed;

public final class SchemaRegistry {
    public static final SchemaRegistry INSTANCE = new SchemaRegistry();

    private SchemaRegistry() {
    }

    public Schema schemaFor(Class<?> type) {
        return new Schema(type.asSubclass(ProtoMessage.class));
    }
}
