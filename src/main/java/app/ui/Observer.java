package app.ui;

/**
 * Receives the events of a {@link Subject} it is subscribed to (the in-house event bus behind
 * SubscriptionHub).
 */
public interface Observer<T> {
    void accept(T value) throws Exception;
}
