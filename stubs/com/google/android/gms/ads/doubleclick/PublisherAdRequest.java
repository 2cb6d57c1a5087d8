/* Stand-in for Google Play services ads (AdMob) (DFP): PublisherAdRequest and its Builder (test devices, location). No request leaves the device. */
package com.google.android.gms.ads.doubleclick;

import android.location.Location;

public final class PublisherAdRequest {
    private PublisherAdRequest() {
    }

    public static final class Builder {
        public Builder addTestDevice(String deviceIdHash) {
            return this;
        }

        public Builder setLocation(Location location) {
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
