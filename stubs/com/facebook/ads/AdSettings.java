/* Stand-in for the Facebook Audience Network SDK: AdSettings, where test devices are added. */
package com.facebook.ads;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class AdSettings {
    private static final Set<String> testDevices = Collections.synchronizedSet(new LinkedHashSet<String>());

    private AdSettings() {
    }

    public static void addTestDevice(String deviceIdHash) {
        if (deviceIdHash != null) testDevices.add(deviceIdHash);
    }
}
