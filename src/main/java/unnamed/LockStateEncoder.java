/*
 * Registers a descriptor for LockEvent with field tag 1 at the default encoding level when the
 * class loads, and exposes one shared encoder instance.
 */
package unnamed;

public final class LockStateEncoder implements ValueEncoder {
    public static final LockStateEncoder INSTANCE = new LockStateEncoder();

    static {
        Class<LockEvent> type = LockEvent.class;
        EncodingLevel level = EncodingLevel.DEFAULT;
        FieldDescriptors.create(ProtoUtils.withTag(type, new FieldTag(1, level)));
    }

    @Override
    public final void encode(Object value, Object context) {
        if (value == null) {
            EncodingContext encodingContext = (EncodingContext) context;
            throw null;
        }
        throw new ClassCastException();
    }
}
