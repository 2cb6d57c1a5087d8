/*
 * Holds a report's flags, timing, size, log settings and source.
 */
package app.ui;

public final class ReportRecord {
    public ReportFlags flags;
    public long timestamp;
    public long duration;
    public long size;
    public LogConfig logConfig;
    public ReportSource source;
}
