/* Stand-in for an internal of the ad SDKs whose decompiled code the app carries (Flurry-style report): ActionGroupInfo, a timed group of actions. */
package app.ui;

import java.util.List;

public class ActionGroupInfo {
    public long timestamp;
    public String name;
    public List<ActionInfo> actions;
}
