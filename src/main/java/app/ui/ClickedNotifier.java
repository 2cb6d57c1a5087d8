package app.ui;

import android.os.RemoteException;

final class ClickedNotifier implements ListenerEvent {
  ClickedNotifier(PooledInterstitialListener listener) {
  }

  @Override
  public final void deliver(EventPayload payload) throws RemoteException {
    // With no listener set, the event is dropped and not retried.
    if (payload.listener != null) {
      payload.listener.onAdClicked();
    }
  }
}
