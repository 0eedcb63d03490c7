package unnamed;

public final class NullChecks {
    private NullChecks() {
    }

    public static void require(String message, Object value) {
        if (value == null) {
            throw new NullPointerException(message);
        }
    }
}
