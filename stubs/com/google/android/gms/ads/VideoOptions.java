/* Stand-in for Google Play services ads (AdMob): VideoOptions for native video ads (its builder setter by the name the code uses). */
package com.google.android.gms.ads;

public final class VideoOptions {
    private VideoOptions() {
    }

    public static final class Builder {
        public Builder setAutoplay(boolean autoplay) {
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions();
        }
    }
}
