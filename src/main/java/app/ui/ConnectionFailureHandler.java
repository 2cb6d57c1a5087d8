package app.ui;

import com.google.android.gms.common.ConnectionResult;

final class ConnectionFailureHandler implements ConnectionFailedListener {
  ConnectionFailureHandler(ClientHolder clientHolder, ResultPromise resultPromise) {
    this.mHolder = clientHolder;
    this.mPromise = resultPromise;
  }

  @Override
  public final void onConnectionFailed(final ConnectionResult result) {
    // Fails the promise while holding the holder's lock; the ConnectionResult details are not
    // passed on.
    synchronized (this.mHolder.lock) {
      this.mPromise.setException(new RuntimeException("Connection failed."));
    }
  }

  private ResultPromise mPromise;
  private ClientHolder mHolder;
}
