package app.ui;

/**
 * Details that come with a test exception.
 */
public class ErrorDetails {
}
