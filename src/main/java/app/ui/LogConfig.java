/*
 * Holds one log level setting, with no behavior.
 */
package app.ui;

public final class LogConfig {
    public LogLevel level;
}
