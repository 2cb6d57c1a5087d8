package app.ui;

/**
 * The settings part of a config payload.
 */
public class ConfigSettings {
}
