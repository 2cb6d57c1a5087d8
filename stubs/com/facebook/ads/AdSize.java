/* Stand-in for the Facebook Audience Network SDK: AdSize of a banner (the constants by the names the code uses). */
package com.facebook.ads;

public final class AdSize {
    /** BANNER_HEIGHT_50. */
    public static final AdSize ˋ = new AdSize(-1, 50);
    /** BANNER_HEIGHT_90. */
    public static final AdSize ˊ = new AdSize(-1, 90);
    /** RECTANGLE_HEIGHT_250. */
    public static final AdSize ॱ = new AdSize(-1, 250);

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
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
