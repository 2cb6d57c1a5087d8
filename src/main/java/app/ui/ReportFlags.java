/*
 * Holds an enabled flag and a priority, with no behavior.
 */
package app.ui;

public final class ReportFlags {
    public boolean enabled;
    public int priority;
}
