package app.ui;

import android.os.RemoteException;

/**
 * An interstitial listener event waiting in an EventQueue until it is dispatched.
 */
interface ListenerEvent {
  void deliver(EventPayload payload) throws RemoteException;
}
