package app.ui;

import android.os.RemoteException;

/**
 * Turns ad callbacks into queued events instead of delivering them right away. Each override
 * appends a matching notifier to the shared EventQueue, and the failure notifier also carries the
 * error code. Nothing reaches an outside listener until EventQueue.dispatch posts the queued
 * events. Loads and load failures are also logged.
 */
final class PooledInterstitialListener extends BaseAdListener {
  PooledInterstitialListener(EventQueue queue) {
    this.mEventQueue = queue;
  }

  @Override
  public final void onAdOpened() throws RemoteException {
    // Events accumulate in callback order and stay queued until the next dispatch, which posts and
    // clears them.
    this.mEventQueue.listeners.add(new OpenedNotifier(this));
  }

  @Override
  public final void onAdClosed() throws RemoteException {
    EventQueue eventQueue = this.mEventQueue;
    eventQueue.listeners.add(new ClosedNotifier(this));
  }

  @Override
  public final void onAdLeftApplication() throws RemoteException {
    EventQueue eventQueue = this.mEventQueue;
    eventQueue.listeners.add(new LeftApplicationNotifier(this));
  }

  @Override
  public final void onAdClicked() throws RemoteException {
    EventQueue eventQueue = this.mEventQueue;
    eventQueue.listeners.add(new ClickedNotifier(this));
  }

  @Override
  public final void onAdLoaded() throws RemoteException {
    this.mEventQueue.listeners.add(new LoadedNotifier(this));
    AdLogger.logInfo("Pooled interstitial loaded.");
  }

  @Override
  public final void onAdImpression() throws RemoteException {
    EventQueue eventQueue = this.mEventQueue;
    eventQueue.listeners.add(new ImpressionNotifier(this));
  }

  @Override
  public final void onAdFailedToLoad(int errorCode) throws RemoteException {
    EventQueue eventQueue = this.mEventQueue;
    // The error code is captured in the notifier now, because delivery happens later on the
    // handler.
    eventQueue.listeners.add(new FailedToLoadNotifier(this, errorCode));
    AdLogger.logInfo("Pooled interstitial failed to load.");
  }

  private EventQueue mEventQueue;
}
