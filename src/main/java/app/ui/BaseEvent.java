package app.ui;

/**
 * A named event of the ads internals (AdEvent, AdStateEvent).
 */
public abstract class BaseEvent extends FlurryEvent {

    protected BaseEvent(String eventName) {
        super(eventName);
    }
}
