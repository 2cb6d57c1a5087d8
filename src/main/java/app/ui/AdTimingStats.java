/*
 * Counters and timestamps for ad requests, loads, failures, clicks and displays.
 */
package app.ui;

public class AdTimingStats {
    public int requestCount;
    public int loadCount;
    public int failCount;
    public int clickCount;

    public long lastLoadTime;
    public long lastShownTime;
}
