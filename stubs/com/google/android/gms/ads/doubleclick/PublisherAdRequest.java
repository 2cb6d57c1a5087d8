/* Stand-in for Google Play services ads (AdMob) (DFP): PublisherAdRequest and its Builder (test devices, location). No request leaves the device. */
package com.google.android.gms.ads.doubleclick;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public final class PublisherAdRequest {
    private final List<String> testDevices;
    private final Location location;

    private PublisherAdRequest(Builder builder) {
        this.testDevices = new ArrayList<String>(builder.testDevices);
        this.location = builder.location;
    }

    public boolean isTestDevice(String deviceIdHash) {
        return testDevices.contains(deviceIdHash);
    }

    public Location getLocation() {
        return location;
    }

    public static final class Builder {
        private final List<String> testDevices = new ArrayList<String>();
        private Location location;

        public Builder addTestDevice(String deviceIdHash) {
            if (deviceIdHash != null) testDevices.add(deviceIdHash);
            return this;
        }

        public Builder setLocation(Location location) {
            this.location = location;
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest(this);
        }
    }
}
