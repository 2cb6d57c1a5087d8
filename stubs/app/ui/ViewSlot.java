/* Stand-in for an internal of the ad SDKs whose decompiled code the app carries (Flurry-style ad session): ViewSlot, the view state of a slot. */
package app.ui;

public class ViewSlot {
}
