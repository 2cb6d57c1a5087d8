/* Stand-in for Google Play services ads (AdMob): AdRequest and its Builder (test devices, location). No request leaves the device. */
package com.google.android.gms.ads;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public final class AdRequest {
    /** The no-fill error code the stand-in ads report. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private final List<String> testDevices;
    private final Location location;

    private AdRequest(Builder builder) {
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

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
