/* Stand-in for an internal of the ad SDKs whose decompiled code the app carries (AdMob): the loader cached per ad unit; it loads nothing here. */
package app.ui;

public class AdUnitLoader {
    public AdUnitLoader(String adUnitId) {
    }
}
