/* Stand-in for Google Play services (common util): DefaultClock, the system clock. */
package com.google.android.gms.common.util;

import android.os.SystemClock;

public class DefaultClock implements Clock {
    @Override
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    @Override
    public long elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }
}
