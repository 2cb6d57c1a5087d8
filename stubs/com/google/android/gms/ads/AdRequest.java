/* Stand-in for Google Play services ads (AdMob): AdRequest and its Builder (test devices, location). No request leaves the device. */
package com.google.android.gms.ads;

import android.location.Location;

public final class AdRequest {
    /** The no-fill error code the stand-in ads report. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        public Builder addTestDevice(String deviceIdHash) {
            return this;
        }

        public Builder setLocation(Location location) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
