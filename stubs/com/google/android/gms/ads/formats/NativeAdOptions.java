/* Stand-in for Google Play services ads (AdMob): formats.NativeAdOptions (its builder setters by the names the code uses: video enabled, AdChoices placement). */
package com.google.android.gms.ads.formats;

public final class NativeAdOptions {
    private final boolean enabled;
    private final int placement;

    private NativeAdOptions(boolean enabled, int placement) {
        this.enabled = enabled;
        this.placement = placement;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getPlacement() {
        return placement;
    }

    public static final class Builder {
        private boolean enabled;
        private int placement;

        public Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder setPlacement(int placement) {
            this.placement = placement;
            return this;
        }

        public NativeAdOptions build() {
            return new NativeAdOptions(enabled, placement);
        }
    }
}
