/*
 * Runnable that, when run, hands the content info to the parent host's contentListener, and does
 * nothing when no listener is set.
 */
package app.ui;

import android.os.RemoteException;

final class ContentAdNotifier implements Runnable {
    private AdHost parent;
    private ContentAdInfo content;

    ContentAdNotifier(AdHost parent, ContentAdInfo content) {
        this.parent = parent;
        this.content = content;
    }

    @Override
    public final void run() {
        try {
            if (this.parent.adState.contentListener != null) {
                this.parent.adState.contentListener.onContentAdLoaded(this.content);
            }
        } catch (RemoteException e) {
            AdLogger.logError("Could not call OnContentAdLoadedListener.onContentAdLoaded()." + " " + e);
        }
    }
}
