/* Stand-in for an internal of the ad SDKs whose decompiled code the app carries (Play services ads): the ad manager whose settings allow navigation and which dispatches ad events (no ad is shown here). */
package app.ui;

import java.util.Map;

public class AdManager {
    private final Settings settings = new Settings();

    public static final class Settings {
        public boolean navigationEnabled;
    }

    public Settings getSettings() {
        return settings;
    }

    public void dispatch(String url, Map<String, String> params, int type) {
    }
}
