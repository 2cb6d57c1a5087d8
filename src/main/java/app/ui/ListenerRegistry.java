package app.ui;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The listeners of one kind of event E of the playback-progress bus. A listener is kept once;
 * the source delivers each event to the listeners it holds.
 */
public class ListenerRegistry<L, E> {

    private final List<L> listeners = new CopyOnWriteArrayList<>();

    public void register(L listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void addListener(L listener) {
        register(listener);
    }

    public void unregister(L listener) {
        listeners.remove(listener);
    }

    public List<L> getListeners() {
        return listeners;
    }
}
