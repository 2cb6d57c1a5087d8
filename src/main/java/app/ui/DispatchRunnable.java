package app.ui;

import android.os.RemoteException;

/**
 * Delivers one queued event to the payload's listener on the thread that runs it.
 */
final class DispatchRunnable implements Runnable {
  private final EventQueue queue;
  private final ListenerEvent event;
  private final EventPayload payload;

  DispatchRunnable(EventQueue queue, ListenerEvent event, EventPayload payload) {
    this.queue = queue;
    this.event = event;
    this.payload = payload;
  }

  @Override
  public final void run() {
    try {
      event.deliver(payload);
    } catch (RemoteException e) {
      AdLogger.logWarning("Could not deliver an interstitial event: " + e);
    }
  }
}
