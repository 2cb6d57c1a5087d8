/* Stand-in for the InMobi SDK: InMobiSdk, its init and settings. Nothing is initialised anywhere: the settings are only kept. */
package com.inmobi.sdk;

import android.content.Context;
import android.location.Location;

public final class InMobiSdk {
    public enum LogLevel {
        NONE, ERROR, DEBUG
    }

    private static LogLevel logLevel = LogLevel.NONE;
    private static Location location;
    private static String accountId;

    private InMobiSdk() {
    }

    public static void init(Context context, String accountId) {
        InMobiSdk.accountId = accountId;
    }

    public static void setLogLevel(LogLevel level) {
        logLevel = level;
    }

    public static void setLocation(Location location) {
        InMobiSdk.location = location;
    }
}
