/* Stand-in for an internal of the ad SDKs whose decompiled code the app carries (Flurry-style report): ActionInfo, one action with its value and params. */
package app.ui;

import java.util.Map;

public class ActionInfo {
    public String name;
    public String value;
    public Map<String, String> params;
}
