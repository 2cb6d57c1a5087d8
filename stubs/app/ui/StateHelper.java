/* Stand-in for an internal of the ad SDKs whose decompiled code the app carries (Flurry-style ad session): StateHelper, built from the response's state config. */
package app.ui;

public class StateHelper {
    public StateHelper(Object stateConfig) {
    }
}
