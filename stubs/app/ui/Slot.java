/* Stand-in for an internal of the ad SDKs whose decompiled code the app carries (Flurry-style ad session): Slot, the state of one response entry. */
package app.ui;

import java.util.List;

public class Slot {
    public ViewSlot view;
    public List<String> messages;
}
