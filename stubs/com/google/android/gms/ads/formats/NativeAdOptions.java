/* Stand-in for Google Play services ads (AdMob): formats.NativeAdOptions (its builder setters by the names the code uses: video enabled, AdChoices placement). */
package com.google.android.gms.ads.formats;

public final class NativeAdOptions {
    private NativeAdOptions() {
    }

    public static final class Builder {
        public Builder setEnabled(boolean enabled) {
            return this;
        }

        public Builder setPlacement(int placement) {
            return this;
        }

        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
