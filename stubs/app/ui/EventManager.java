/* Stand-in for an internal of the Flurry SDK whose decompiled code the app carries: EventManager, which keeps the listeners subscribed to each event name. */
package app.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventManager {
    private static final EventManager instance = new EventManager();

    private final Map<String, List<EventListener>> listeners = new HashMap<String, List<EventListener>>();

    public static EventManager getInstance() {
        return instance;
    }

    public synchronized void subscribe(String eventName, EventListener listener) {
        if (eventName == null || listener == null) return;
        List<EventListener> list = listeners.get(eventName);
        if (list == null) {
            list = new ArrayList<EventListener>();
            listeners.put(eventName, list);
        }
        if (!list.contains(listener)) list.add(listener);
    }

    public synchronized void unsubscribe(String eventName, EventListener listener) {
        List<EventListener> list = listeners.get(eventName);
        if (list != null) list.remove(listener);
    }

    /** Tells the listeners subscribed under the name about the event. */
    public void publish(String eventName, FlurryEvent event) {
        List<EventListener> snapshot;
        synchronized (this) {
            List<EventListener> list = listeners.get(eventName);
            snapshot = list == null ? new ArrayList<EventListener>() : new ArrayList<EventListener>(list);
        }
        for (EventListener l : snapshot) l.onEvent(event);
    }
}
