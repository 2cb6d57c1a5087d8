package app.ui;

/**
 * The request agent the default video loader sends its requests through.
 */
public class DefaultRequestAgent {
}
