/* Stand-in for an internal of the ad SDKs whose decompiled code the app carries (ad SDK): TabKind, the type of a session entry. */
package app.ui;

public enum TabKind {
    UNKNOWN, NATIVE, BANNER, VIDEO
}
