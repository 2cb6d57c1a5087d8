package app.ui;

/**
 * The source of a report record.
 */
public class ReportSource {
}
