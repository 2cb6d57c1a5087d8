/*
 * When onComplete fires, posts the stored runnable to Threads.handler unless the stored response's
 * finished flag is already set, so a finished response never gets its next step run.
 */
package app.ui;

final class AdCompletionCallback implements CompletionListener {
    private AdResponse adResponse;
    private Runnable callback;

    // The request manager argument is not used.
    AdCompletionCallback(AdRequestManager adRequestManager, AdResponse response, Runnable nextRunnable) {
        this.adResponse = response;
        this.callback = nextRunnable;
    }

    @Override
    public final void onComplete() {
        if (!this.adResponse.finished) {
            AdLogger.logInfo("Ad load complete, running the next step");
            Threads.handler.post(this.callback);
        }
    }
}
