/* Stand-in for the Facebook Audience Network SDK: the SDK's ad settings (the name the code uses), where test devices are added. */
package com.facebook.ads;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class If {
    private static final Set<String> testDevices = Collections.synchronizedSet(new LinkedHashSet<String>());

    private If() {
    }

    /** addTestDevice(String). */
    public static void ॱ(String deviceIdHash) {
        if (deviceIdHash != null) testDevices.add(deviceIdHash);
    }
}
