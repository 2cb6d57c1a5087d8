/* Stand-in for Google Play services ads (AdMob): VideoOptions for native video ads (its builder setter by the name the code uses). */
package com.google.android.gms.ads;

public final class VideoOptions {
    private final boolean autoplay;

    private VideoOptions(boolean autoplay) {
        this.autoplay = autoplay;
    }

    public boolean getAutoplay() {
        return autoplay;
    }

    public static final class Builder {
        private boolean autoplay;

        public Builder setAutoplay(boolean autoplay) {
            this.autoplay = autoplay;
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions(autoplay);
        }
    }
}
