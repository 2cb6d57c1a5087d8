/*
 * Plain mutable holder for configuration values such as headers, endpoint, timeouts, retry limits
 * and a list of report items; it has no logic.
 */
package app.ui;

import java.util.List;
import java.util.Map;

public final class ConfigData {
    public Map<String, String> headers;
    public long expiryMillis;
    public String userAgent;
    public String endpoint;
    public ConfigSettings settings;
    public int timeoutSeconds;
    public String title;
    public List<ReportItem> entries;
    public int retryCount;
    public int maxRetries;
}
