package app.ui;

/**
 * The outcome of an account-link action (revoking an auth code): whether it took effect.
 */
public class ActionState {
    private final boolean active;

    public ActionState(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }
}
