package app.ui;

/**
 * An event of the ads SDK's event bus, known by its name.
 */
public abstract class FlurryEvent {

    public final String name;

    protected FlurryEvent(String name) {
        this.name = name;
    }
}
