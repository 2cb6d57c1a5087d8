/*
 * Callback for switch changes, with a creation time and an expiry flag used for pruning.
 */
package app.ui;

public interface StateListener {
    void onOff();

    long getTimestamp();

    boolean isExpired();

    void onOn();
}
