/*
 * Callback contract with three hooks: start, stop and release.
 */
package app.ui;

public interface AdLifecycleCallbacks {
    void onStart();

    void onStop();

    void onRelease();
}
