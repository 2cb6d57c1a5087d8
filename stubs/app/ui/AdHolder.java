/* Stand-in for an internal of the ad SDKs whose decompiled code the app carries (AdMob): the loader of custom template ads, with its listener state. */
package app.ui;

class AdHolder {
    final AdHost.AdState adState = new AdHost.AdState();
}
