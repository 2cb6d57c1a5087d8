/* Stand-in for an internal of the ad SDKs whose decompiled code the app carries (ad-SDK tracking model): TrackingUrl, a tracking ping's URL, params and event. */
package app.ui;

import java.util.Map;

public class TrackingUrl {
    public final String url;
    public final Map<String, String> params;
    public final AdEventData event;

    public TrackingUrl(String url, Map<String, String> params, AdEventData event) {
        this.url = url;
        this.params = params;
        this.event = event;
    }

    /** Trims the URL and gives it an http scheme when it has none. */
    public static String normalize(String url) {
        if (url == null) return null;
        String trimmed = url.trim();
        if (!trimmed.isEmpty() && !trimmed.contains("://")) trimmed = "http://" + trimmed;
        return trimmed;
    }
}
