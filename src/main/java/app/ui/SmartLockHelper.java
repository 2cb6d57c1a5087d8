/*
 * Wraps the Play services Credentials API to load and save a password credential, doing nothing
 * when Play services is unavailable. Each instance builds one GoogleApiClient; requestCredentials
 * and saveCredential connect it on demand with one-shot callbacks that unregister themselves. The
 * flags and credentials are static, shared across instances: requesting is cleared here only on
 * connection failure and resolving never, so both stay set until setRequesting or setResolving is
 * called. A save needs buildCredential to have produced a credential and setPendingSave(true)
 * first.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.auth.api.credentials.CredentialsApi;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public class SmartLockHelper {

  public static String accountId;
  public static String accountName;

  private static Credential builtCredential = null;
  private static Credential savedCredential = null;

  /**
   * requesting blocks repeat credential requests; resolving makes resolveResult report success
   * without starting another resolution.
   */
  private static boolean pendingSave = false;
  private static boolean resolving = false;
  private static boolean requesting = false;

  private GoogleApiClient apiClient;

  /**
   * The client is built but not connected; it stays null when Play services is unavailable, which
   * makes request and save do nothing.
   */
  public SmartLockHelper(MxmBaseActivity activity) {
    getApiClient(activity);
  }

  public static boolean isSmartLockAvailable(Context context) {
    try {
      return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context)
          == ConnectionResult.SUCCESS;
    } catch (Exception ex) {
      AppLogger.errorWithThrowable("SmartLockUtils", "SmartLockUtils.isSmartLockAvailable Exception", ex);
      return false;
    }
  }

  private GoogleApiClient getApiClient(MxmBaseActivity activity) {
    if (!isSmartLockAvailable(activity)) {
      return null;
    }

    // Built only once per instance; later calls return the same client.
    if (apiClient == null) {
      apiClient = new GoogleApiClient.Builder(activity)
          .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult result) {
              AppLogger.info("SmartLockUtils", "connect.onConnectionFailed");
            }
          })
          .addApi(CredentialsApi.CREDENTIALS_API)
          .build();
    }
    return apiClient;
  }

  /**
   * This method should be called once smart lock should no longer be needed.
   */
  public void disconnect(Context context) {
    if (!isSmartLockAvailable(context)) {
      return;
    }

    if (apiClient != null && apiClient.isConnected()) {
      apiClient.disconnect();
    }
  }

  /**
   * Attempt to load credentials (login to smart lock)
   *
   * @param callback results of the attempt to load credentials
   */
  public void requestCredentials(Context context, ResultCallback<CredentialRequestResult> callback) {
    if (!isSmartLockAvailable(context)) {
      return;
    }

    if (requesting) {
      return;
    }

    final CredentialRequest request = new CredentialRequest.Builder().setPasswordLoginSupported(true).build();

    if (apiClient != null) {
      requesting = true;

      if (!apiClient.isConnected()) {
        // A one-element array lets the connection callbacks, declared first, unregister the
        // failure listener created after them.
        final GoogleApiClient.OnConnectionFailedListener[] failedListener =
            new GoogleApiClient.OnConnectionFailedListener[1];
        GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
          @Override
          public void onConnected(Bundle bundle) {
            // The request runs once connected, then both one-shot listeners are removed so later
            // connects of this client do not repeat it.
            CredentialsApi.INSTANCE.request(apiClient, request).setResultCallback(callback);
            apiClient.unregisterConnectionCallbacks(this);
            apiClient.unregisterConnectionFailedListener(failedListener[0]);
          }

          @Override
          public void onConnectionSuspended(int i) {
          }
        };
        failedListener[0] = new GoogleApiClient.OnConnectionFailedListener() {
          @Override
          public void onConnectionFailed(ConnectionResult result) {
            // Clears requesting so a later call can retry after a failed connect.
            requesting = false;
            apiClient.unregisterConnectionCallbacks(connectionCallbacks);
            apiClient.unregisterConnectionFailedListener(this);
          }
        };
        apiClient.registerConnectionCallbacks(connectionCallbacks);
        apiClient.registerConnectionFailedListener(failedListener[0]);
        apiClient.connect();
      } else {
        // Already connected, so the request goes out at once; requesting stays true afterwards.
        CredentialsApi.INSTANCE.request(apiClient, request).setResultCallback(callback);
      }
    }
  }

  public boolean resolveResult(Activity activity, Status status, int requestCode) {
    if (!isSmartLockAvailable(activity)) {
      return false;
    }

    if (resolving) {
      Log.w("SmartLockUtils", "resolveResult: already resolving.");
      // Reports true while a resolution is in progress so callers treat the status as handled and
      // do not start a second one.
      return true;
    }

    Log.d("SmartLockUtils", "Resolving: " + status);
    if (status.hasResolution()) {
      try {
        status.startResolutionForResult(activity, requestCode);
        // Set only after the resolution intent was sent; a SendIntentException leaves it false.
        resolving = true;
        return true;
      } catch (IntentSender.SendIntentException e) {
        Log.e("SmartLockUtils", "STATUS: Failed to send resolution.", e);
        return false;
      }
    } else {
      Log.w("SmartLockUtils", "Could Not Resolve Error");
      return false;
    }
  }

  public static void broadcastCredentialToHandle(Context context) {
    Intent broadcastIntent = new Intent("SmartLockUtils.ACTION_CREDENTIAL_TO_HANDLE");
    // Limiting the broadcast to this app's package means only receivers in this app get it.
    broadcastIntent.setPackage(context.getPackageName());
    context.sendBroadcast(broadcastIntent);
  }

  public static Credential buildCredential(Context context, String id, String secret) {
    if (!isSmartLockAvailable(context)) {
      builtCredential = null;
      return null;
    }

    // Kept statically for a later saveCredential, which also needs setPendingSave(true).
    builtCredential = new Credential.Builder(id).setPassword(secret).build();
    return builtCredential;
  }

  public static void setPendingSave(boolean isPending) {
    pendingSave = isPending;
  }

  public boolean saveCredential(Context context, ResultCallback callback) {
    if (!isSmartLockAvailable(context)) {
      builtCredential = null;
      pendingSave = false;
      return false;
    }

    // Saving needs a built credential, a pending save and a client; the method returns true as
    // soon as these hold, even if the save waits for a connection.
    if (builtCredential != null && pendingSave && apiClient != null) {
      if (!apiClient.isConnected()) {
        GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
          @Override
          public void onConnected(Bundle bundle) {
            // builtCredential is read when the connection completes, so it and pendingSave are
            // cleared only after the save call.
            CredentialsApi.INSTANCE.save(apiClient, builtCredential).setResultCallback(callback);
            apiClient.unregisterConnectionCallbacks(this);
            builtCredential = null;
            pendingSave = false;
          }

          @Override
          public void onConnectionSuspended(int i) {
          }
        };
        apiClient.registerConnectionCallbacks(connectionCallbacks);
        apiClient.connect();
      } else {
        CredentialsApi.INSTANCE.save(apiClient, builtCredential).setResultCallback(callback);
        builtCredential = null;
        pendingSave = false;
      }
      return true;
    }
    return false;
  }

  public static boolean hasBuiltCredential() {
    return builtCredential != null;
  }

  public static void rememberCredential(Context context, Credential credential, boolean forceSave) {
    if (!isSmartLockAvailable(context)) {
      return;
    }

    // Without forceSave an equal credential is skipped and a different one replaces
    // savedCredential; with forceSave nothing is stored.
    if (!forceSave) {
      if (savedCredential != null && credential.equals(savedCredential)) {
        return;
      }
      savedCredential = credential;
    }
  }

  public static void setResolving(boolean newResolving) {
    resolving = newResolving;
  }

  public static void setRequesting(boolean newRequesting) {
    requesting = newRequesting;
  }

  public static boolean isRequesting() {
    return requesting;
  }

}
