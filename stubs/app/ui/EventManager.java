/* Stand-in for an internal of the Flurry SDK whose decompiled code the app carries: EventManager, where listeners subscribe to event names (no event is published here). */
package app.ui;

public class EventManager {
    private static final EventManager instance = new EventManager();

    public static EventManager getInstance() {
        return instance;
    }

    public void subscribe(String eventName, EventListener listener) {
    }

    public void unsubscribe(String eventName, EventListener listener) {
    }
}
