package app.ui;

/**
 * The listeners of one kind of event E of the playback-progress bus. No ProgressSource delivers
 * events in this build, so the listeners are not kept.
 */
public class ListenerRegistry<L, E> {

    public void register(L listener) {
    }

    public void addListener(L listener) {
        register(listener);
    }
}
