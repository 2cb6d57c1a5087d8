package app.ui;

/**
 * Handle returned by {@link Subject#subscribe(Observer)}; unsubscribe stops the deliveries.
 */
public interface Subscription {
    void unsubscribe();

    boolean isUnsubscribed();
}
