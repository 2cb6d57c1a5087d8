/* Stand-in for the Flurry SDK (ads): FlurryAdTargeting (its test-ads switch by the name the code uses). */
package com.flurry.android.ads;

public class FlurryAdTargeting {
    public void setEnabled(boolean enabled) {
    }
}
