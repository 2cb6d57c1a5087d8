package app.ui;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Fails a pending task when a Google API client cannot connect. It sets a RuntimeException on the
 * TaskCompletionSource while holding the ClientHolder's lock.
 */
final class ConnectionFailureHandler implements GoogleApiClient.OnConnectionFailedListener {
  ConnectionFailureHandler(ClientHolder clientHolder, TaskCompletionSource resultPromise) {
    this.mHolder = clientHolder;
    this.mPromise = resultPromise;
  }

  @Override
  public final void onConnectionFailed(final ConnectionResult result) {
    synchronized (this.mHolder.lock) {
      // The ConnectionResult is not passed on. If the task is already complete, setException
      // throws IllegalStateException.
      this.mPromise.setException(new RuntimeException("Connection failed."));
    }
  }

  private TaskCompletionSource mPromise;
  private ClientHolder mHolder;
}
