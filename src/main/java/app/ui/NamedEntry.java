package app.ui;

/**
 * A named slot of an ad session that holds a snapshot once one is recorded.
 */
public class NamedEntry {
    public final String name;
    public Snapshot value;

    public NamedEntry(String name) {
        this.name = name;
    }
}
