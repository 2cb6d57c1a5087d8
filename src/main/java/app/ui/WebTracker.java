package app.ui;

/**
 * Viewability tracker of an ad web view.
 */
public interface WebTracker {
    boolean isEnabled();
}
