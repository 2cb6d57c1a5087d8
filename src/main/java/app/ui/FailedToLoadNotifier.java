/*
 * Reports a failed interstitial load and its error code to the dispatch's listener when a
 * DispatchRunnable runs it.
 */
package app.ui;

import android.os.RemoteException;

final class FailedToLoadNotifier implements ListenerEvent {
  private final int errorCode;

  FailedToLoadNotifier(PooledInterstitialListener listener, int errorCode) {
    this.errorCode = errorCode;
  }

  @Override
  public final void deliver(EventPayload payload) throws RemoteException {
    // With no listener on the payload, the failure is dropped without notice.
    if (payload.listener != null) {
      payload.listener.onAdFailedToLoad(errorCode);
    }
  }
}
