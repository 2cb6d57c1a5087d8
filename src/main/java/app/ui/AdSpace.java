package app.ui;

/**
 * An ad space of the ads internals, the owner of ad events.
 */
public class AdSpace {
}
