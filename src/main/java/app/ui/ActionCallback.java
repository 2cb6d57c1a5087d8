/*
 * Contract for an action that ends in one of two outcomes: cancelled or done.
 */
package app.ui;

public interface ActionCallback {

    void onCancel();

    void onDone();

}
