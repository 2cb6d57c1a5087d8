package app.ui;

/**
 * Ad event types, looked up by event name (AdEventData.findEvent).
 */
public enum EventType {
    EV_UNKNOWN("unknown");

    public final String eventName;

    EventType(String eventName) {
        this.eventName = eventName;
    }
}
