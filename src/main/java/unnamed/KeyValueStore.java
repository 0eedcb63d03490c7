package unnamed;

/**
 * The default key-value store, read by callers before they open Settings through SettingsStore.
 */
public final class KeyValueStore {
    public static final KeyValueStore DEFAULT = new KeyValueStore();

    private KeyValueStore() {
    }
}
