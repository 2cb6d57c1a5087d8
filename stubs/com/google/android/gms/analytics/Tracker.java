/* Stand-in for Google Analytics (Play services): Tracker. Hits are dropped: there is no analytics service here. */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    Tracker() {
    }

    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> hit) {
    }
}
