package app.ui;

/** Listener of the progress bus that is handed ResetEvents. */
public interface ResetListener {

    void onEvent(Event event);
}
