/*
 * Stand-in for Google Play services ads (AdMob): MobileAds, the SDK's start and app-wide settings.
 * The stand-in network has no ads, so initialize only notes that it ran, and the app volume is kept
 * for ads that never play.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private static volatile boolean initialized;
    private static volatile float appVolume = 1f;

    private MobileAds() {
    }

    public static void initialize(Context context) {
        initialized = true;
    }

    /** Volume for ad audio, 0 (muted) to 1. */
    public static void setAppVolume(float volume) {
        if (volume < 0f || volume > 1f) throw new IllegalArgumentException("The app volume must be a value between 0 and 1 inclusive.");
        appVolume = volume;
    }
}
