package app.ui;

/**
 * An ad space of the ads internals, the owner of ad events: events carry the space they are aimed
 * at, and each ad compares it with itself.
 */
public interface AdSpace {
}
