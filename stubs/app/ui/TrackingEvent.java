/* Stand-in for an internal of the ad SDKs whose decompiled code the app carries (ad-SDK tracking model): TrackingEvent, the URLs to ping for an event. */
package app.ui;

import java.util.List;

public class TrackingEvent {
    public String eventName;
    public List<CharSequence> urls;
}
