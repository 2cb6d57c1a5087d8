/* Stand-in for the Facebook Audience Network SDK: AdSize of a banner (the constants by the names the code uses). */
package com.facebook.ads;

public final class AdSize {
    /** BANNER_HEIGHT_50. */
    public static final AdSize ˋ = new AdSize();
    /** BANNER_HEIGHT_90. */
    public static final AdSize ˊ = new AdSize();
    /** RECTANGLE_HEIGHT_250. */
    public static final AdSize ॱ = new AdSize();

    private AdSize() {
    }
}
