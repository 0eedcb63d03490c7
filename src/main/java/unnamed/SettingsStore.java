/*
 * Caches one Settings for the current application context and replaces it when the context
 * changes.
 */
package unnamed;

import android.content.Context;

/**
 * Hands out the one Settings of the application.
 */
public final class SettingsStore {
    private static Settings instance;

    private SettingsStore() {
    }

    public static Settings of(Context context) {
        synchronized (Settings.LOCK) {
            Context application = context.getApplicationContext();
            // A new application (a new process) opens its own database.
            if (instance == null || instance.context != application) {
                if (instance != null) {
                    // The old helper is closed before it is replaced, so its database connection
                    // is released.
                    instance.close();
                }
                instance = new Settings(application);
            }
            return instance;
        }
    }
}
