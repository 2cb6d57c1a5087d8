/*
 * Stand-in for Google Play services ads (AdMob): MobileAds, the SDK's start and app-wide settings.
 * The stand-in network has no ads, so initialize does nothing, and the app volume is only checked:
 * no ad ever plays.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context) {
    }

    /** Volume for ad audio, 0 (muted) to 1. */
    public static void setAppVolume(float volume) {
        if (volume < 0f || volume > 1f) throw new IllegalArgumentException("The app volume must be a value between 0 and 1 inclusive.");
    }
}
