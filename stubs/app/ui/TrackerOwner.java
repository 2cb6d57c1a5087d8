/* Stand-in for an internal of the ad-verification SDK (Moat-style) whose decompiled code the app carries: the tracker owner that a MainThreadPoster posts for. */
package app.ui;

class TrackerOwner {
    void onMainThread() {
    }
}
