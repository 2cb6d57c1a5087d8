/*
 * Single-method callback that is notified once something has been dismissed.
 */
package app.ui;

public interface DismissListener {

    void onDismissed();

}
