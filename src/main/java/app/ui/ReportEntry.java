package app.ui;

/**
 * One entry of a report payload.
 */
public class ReportEntry {
}
