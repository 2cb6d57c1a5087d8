/* Stand-in for Google Play services ads (AdMob): AdSize of a banner (the constants by the names the code uses). */
package com.google.android.gms.ads;

public final class AdSize {
    /** BANNER, 320x50. */
    public static final AdSize STANDARD = new AdSize(320, 50);
    /** 320x90. */
    public static final AdSize HEIGHT_90 = new AdSize(320, 90);
    /** LEADERBOARD, 728x90. */
    public static final AdSize WIDE_HEIGHT_90 = new AdSize(728, 90);
    /** MEDIUM_RECTANGLE, 300x250. */
    public static final AdSize HEIGHT_250 = new AdSize(300, 250);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
