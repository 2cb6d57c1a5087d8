/*
 * Seven abstract callbacks, one per ad event from opening to a failed load with its error code;
 * each is declared to throw RemoteException, so every caller has to catch or pass it on.
 */
package app.ui;

import android.os.RemoteException;

/**
 * Listener of one interstitial's life cycle.
 */
abstract class BaseAdListener {
  public abstract void onAdOpened() throws RemoteException;

  public abstract void onAdClosed() throws RemoteException;

  public abstract void onAdLeftApplication() throws RemoteException;

  public abstract void onAdClicked() throws RemoteException;

  public abstract void onAdLoaded() throws RemoteException;

  public abstract void onAdImpression() throws RemoteException;

  public abstract void onAdFailedToLoad(int errorCode) throws RemoteException;
}
