/* Stand-in for Google Play services ads (AdMob): AdSize of a banner (the constants by the names the code uses). */
package com.google.android.gms.ads;

public final class AdSize {
    /** BANNER, 320x50. */
    public static final AdSize STANDARD = new AdSize();
    /** 320x90. */
    public static final AdSize HEIGHT_90 = new AdSize();
    /** LEADERBOARD, 728x90. */
    public static final AdSize WIDE_HEIGHT_90 = new AdSize();
    /** MEDIUM_RECTANGLE, 300x250. */
    public static final AdSize HEIGHT_250 = new AdSize();

    private AdSize() {
    }
}
