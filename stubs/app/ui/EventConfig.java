/* Stand-in for an internal of the ad SDKs whose decompiled code the app carries (analytics SDK): EventConfig, the params an event is sent with. */
package app.ui;

import java.util.HashMap;
import java.util.Map;

public class EventConfig {
    private final Map<String, String> params = new HashMap<String, String>();

    public Map<String, String> getParams() {
        return params;
    }
}
