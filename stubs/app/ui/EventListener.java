/* Stand-in for an internal of the Flurry SDK whose decompiled code the app carries: EventListener, told of the events published under a name. */
package app.ui;

public interface EventListener<T> {
    void onEvent(FlurryEvent event);
}
