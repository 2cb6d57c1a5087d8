/* Stand-in for an internal of the ad SDKs whose decompiled code the app carries (AdMob): the tracker an ad manager is built with. */
package app.ui;

public class AdTracker {
}
