package app.ui;

/**
 * A UI action of an ad session waiting to run.
 */
public class PendingAction {
}
