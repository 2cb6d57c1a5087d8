/*
 * Mutable holder for a report's destination, API key, flags, version, items, and attached
 * location, app key and ad data.
 */
package app.ui;

import java.util.List;

public final class ReportPayload {
    public String url;
    public String apiKey;
    public boolean enabled;
    public int priority;
    public int version;
    public String name;
    public List<ReportEntry> items;
    public LocationInfo locationInfo;
    public String appVersion;
    public AppKey keyInfo;
    public AdInfo adInfo;
}
