/* Stand-in for an internal of the ad-verification SDK (Moat-style) whose decompiled code the app carries: the main-thread half of a MainThreadPoster, which runs its owner's work. */
package app.ui;

class MainThreadTask implements Runnable {
    private final MainThreadPoster poster;

    MainThreadTask(MainThreadPoster poster) {
        this.poster = poster;
    }

    @Override
    public void run() {
        if (poster.owner != null) poster.owner.onMainThread();
    }
}
