/* Stand-in for the InMobi SDK: InMobiSdk, its init and settings. Nothing is initialised anywhere: the settings are dropped. */
package com.inmobi.sdk;

import android.content.Context;
import android.location.Location;

public final class InMobiSdk {
    public enum LogLevel {
        NONE, ERROR, DEBUG
    }

    private InMobiSdk() {
    }

    public static void init(Context context, String accountId) {
    }

    public static void setLogLevel(LogLevel level) {
    }

    public static void setLocation(Location location) {
    }
}
