/*
 * Receives a new switch state; StateChangeHandler implements it.
 */
package app.ui;

interface StateObserver {
    void onStateChanged(SwitchState switchState);
}
