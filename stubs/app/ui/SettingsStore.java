/*
 * Stand-in for an internal of the Flurry SDK whose decompiled code the app carries: SettingsStore, the
 * SDK's parameters keyed by package name. Kept in memory; the stand-in SDK receives none, so it is
 * empty.
 */
package app.ui;

import java.util.HashMap;

public final class SettingsStore {
    private static SettingsStore instance;

    private final HashMap<String, String> settings = new HashMap<String, String>();

    private SettingsStore() {
    }

    public static synchronized SettingsStore getInstance() {
        if (instance == null) instance = new SettingsStore();
        return instance;
    }

    /** A copy of all parameters, so callers may iterate it while the store changes. */
    public synchronized HashMap<String, String> getAll() {
        return new HashMap<String, String>(settings);
    }
}
