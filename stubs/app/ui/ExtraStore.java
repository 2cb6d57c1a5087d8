/* Stand-in for an internal of the ad SDKs whose decompiled code the app carries (ad SDK): ExtraStore, the device ids an ad report carries. */
package app.ui;

import java.util.HashMap;
import java.util.Map;

public class ExtraStore {
    private static final ExtraStore instance = new ExtraStore();

    public final Map<IdSource, byte[]> extras = new HashMap<IdSource, byte[]>();

    public static ExtraStore getInstance() {
        return instance;
    }
}
