/* Stand-in for the Flurry SDK (ads): FlurryAdTargeting (its test-ads switch, setEnableTestAds). */
package com.flurry.android.ads;

public class FlurryAdTargeting {
    public void setEnableTestAds(boolean enabled) {
    }
}
