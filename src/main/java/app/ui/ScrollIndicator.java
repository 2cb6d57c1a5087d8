package app.ui;

/**
 * The bubble beside a fast scroller's thumb: it follows the scroll fraction, names the section of
 * the list under the thumb and fades in while the thumb is held.
 */
public interface ScrollIndicator<T> {
    void setProgress(float progress);

    void setSection(T section);

    /** Fades to the given alpha (1 shown, 0 hidden). */
    void fade(float alpha);
}
