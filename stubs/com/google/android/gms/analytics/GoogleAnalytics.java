/* Stand-in for Google Analytics (Play services): GoogleAnalytics. No hit leaves the device: the trackers it makes keep nothing and send nothing. */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private final Logger logger = new Logger();

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }

    public Logger getLogger() {
        return logger;
    }

    public void reportActivityStart(Activity activity) {
    }

    public void reportActivityStop(Activity activity) {
    }

    public static final class Logger {
        public void setLogLevel(int level) {
        }
    }
}
