/*
 * Base report item linking a label to its configuration data.
 */
package app.ui;

public class ReportItem {
    public ConfigData config;
    public String label;
}
