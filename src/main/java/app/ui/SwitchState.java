/*
 * Two-valued shared switch; OFF is the starting state, and it makes proxied calls queue.
 */
package app.ui;

public enum SwitchState {
    OFF,
    ON
}
