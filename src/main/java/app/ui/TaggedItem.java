/*
 * Report item that adds a tag and an array of string values.
 */
package app.ui;

public final class TaggedItem extends ReportItem {
    public String tag;
    public String[] values;
}
