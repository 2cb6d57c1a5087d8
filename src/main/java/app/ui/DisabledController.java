/*
 * Controller that stays off for good: its state is always OFF, it reports disabled, it ignores
 * listeners and it returns a fixed rate of 200.
 */
package app.ui;

class DisabledController implements Controller {

    @Override
    public SwitchState getState() {
        return SwitchState.OFF;
    }

    @Override
    public void addListener(StateListener listener) {
        // Do nothing when disabled
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public int getSampleRate() {
        return 200; // Default sample rate
    }
}
