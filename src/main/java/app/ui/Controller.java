/*
 * Reports the shared on/off switch state, enabled flag and sample rate, and accepts state
 * listeners.
 */
package app.ui;

interface Controller {
    SwitchState getState();

    void addListener(StateListener listener);

    boolean isEnabled();

    int getSampleRate();
}
