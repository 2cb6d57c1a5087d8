/*
 * Manages Google sign-in for an activity through a GoogleApiClient that is built with the sign-in
 * API and asks for email and profile. The host drives it: onCreate builds the client and restores
 * two flags, onStart and onStop reconnect and disconnect it, onSaveInstanceState saves the flags,
 * and onActivityResult handles the two request codes. signIn either opens the account chooser on a
 * connected client or starts a stored connection-failure resolution. A chooser result that carries
 * an email starts a background task that fetches an OAuth token, stores it in the config and
 * selects the Google account. Progress is reported to an optional SignInListener, and the client
 * callbacks reach the helper only through weak references.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class GoogleLoginHelper {
	
	/**
	 * Bundle keys used by onSaveInstanceState and onCreate to carry the two flags across activity
	 * recreation.
	 */
	private final static String SIGNED_IN = "GoogleHelper_mSignInClicked";
	private final static String INTENT_IN_PROGRESS = "GoogleHelper_mIntentInProgress";
	
	public static interface SignInListener {
		public void onSignInSuccess();
		public void onSignInFailed();
		public void onSignInStarted();
		public void onSignOutComplete();
		public void onConnectionSuspended(int i) ;
		public void onConnectionFailed(ConnectionResult connectionResult);
		public void onConnected(Bundle bundle) ;
	}
	
	private SignInListener listener;

	private GoogleApiClient apiClient;
	
	/**
	 * True while a resolution intent started by resolveResolution is pending; it is cleared when
	 * code 1337 returns or the send fails.
	 */
	private boolean intentInProgress;
	/**
	 * Set by signIn; a connection failure triggers a resolution only while this is true.
	 */
	private boolean signInClicked;
	/**
	 * The last connection failure seen while no resolution was pending; resolveResolution reads
	 * it.
	 */
	private ConnectionResult connectionResult;

	/**
	 * Without a context nothing is built and apiClient stays null, which the other methods check
	 * for.
	 */
	public void onCreate(final Context context, Bundle savedInstanceState) {
		if(context == null)
			return;
		
		// Flags are restored before the client and its callbacks are created, so failures during
		// the first connect see the saved state.
		if(savedInstanceState != null) {
			intentInProgress = savedInstanceState.getBoolean(INTENT_IN_PROGRESS, false);
			signInClicked = savedInstanceState.getBoolean(SIGNED_IN, false);
		}
		
		final ConnectionFailedListener connectionFailedListener = new ConnectionFailedListener(this, context);
		final ConnectionCallbacks connectionsCallbacks = new ConnectionCallbacks(this);
		final GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
			    .requestEmail().requestProfile().build();
		
		// The client is built on the application context, while the failure listener keeps the
		// passed context for starting resolutions.
		GoogleApiClient.Builder apiClientBuilder = new GoogleApiClient.Builder(context.getApplicationContext());
		apiClientBuilder.addConnectionCallbacks(connectionsCallbacks);
		apiClientBuilder.addOnConnectionFailedListener(connectionFailedListener);
		apiClientBuilder.addApi(Auth.GOOGLE_SIGN_IN_API, gso);
		apiClient = apiClientBuilder.build();
	}
	
	/**
	 * Pairs with onStart; the client stays built and can be reconnected later.
	 */
	public void onStop(){
		if (apiClient!=null) {
			apiClient.disconnect();
		}
			
	}
	
	/**
	 * Reconnects only when the client exists and is not already connected.
	 */
	public void onStart() {

		if (apiClient!=null && !apiClient.isConnected()) {
			apiClient.reconnect();
		}
		
	}
	
	/**
	 * Drops the client without disconnecting it; later calls find it null and do nothing.
	 */
	public void release() {
		apiClient = null;
	}
	
	/**
	 * Holds the helper weakly so the client does not keep it alive; each callback returns quietly
	 * once the helper is collected.
	 */
	static class ConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {

		private WeakReference<GoogleLoginHelper> helperRef;
		
		ConnectionCallbacks(GoogleLoginHelper helper) {
			helperRef = new WeakReference<GoogleLoginHelper>(helper);
		}
		
		@Override
		public void onConnectionSuspended(int i) {
			final GoogleLoginHelper helper = helperRef.get();
			if(helper == null)
				return;
			
			if(helper.listener != null) {
				helper.listener.onConnectionSuspended(i);
			}
			
			// After telling the listener, a suspended connection is disconnected completely rather
			// than left to resume.
			if(helper.apiClient != null)
				helper.apiClient.disconnect();
		}

		@Override
		public void onConnected(Bundle bundle) {
			final GoogleLoginHelper helper = helperRef.get();
			if(helper == null)
				return;

			if(helper.listener != null) {
				helper.listener.onConnected(bundle);
			}
		}
		
	}
	
	static class ConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {

		private WeakReference<GoogleLoginHelper> helperRef;
		private WeakReference<Context> contextRef;
		
		ConnectionFailedListener(GoogleLoginHelper helper, Context context) {
			helperRef = new WeakReference<GoogleLoginHelper>(helper);
			contextRef = new WeakReference<Context>(context);
		}
		
		@Override
		public void onConnectionFailed(ConnectionResult connectionResult) {
			final GoogleLoginHelper helper = helperRef.get();
			final Context context = contextRef.get();
			
			if(helper == null || context == null)
				return;
			
			if(helper.listener != null)
				helper.listener.onConnectionFailed(connectionResult);
			
			try {
				// The stored context is cast to Activity to start a resolution; any exception
				// here, including a failed cast, is logged and swallowed.
				helper.handleConnectionFailure((Activity) context, connectionResult);
			} catch(Exception e) {
				AppLogger.errorWithThrowable("GoogleHelper", "handleConnectionFailed Exception", e);
			}
		}
		
	}
	
	/**
	 * Saves the flags under the same keys that onCreate reads.
	 */
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(INTENT_IN_PROGRESS, intentInProgress);
		outState.putBoolean(SIGNED_IN, signInClicked);
	}
	
	public void onActivityResult(Context context, final int requestCode, final int resultCode, final Intent data) {
		// 1337: connection resolution, 203: sign-in intent
		if (requestCode == 1337) {
			// A resolution that did not return RESULT_OK also cancels the pending sign-in, and the
			// client reconnects unless it is already connecting.
			intentInProgress = false;
			if (resultCode != Activity.RESULT_OK)
				signInClicked = false;
			if (apiClient!=null && !apiClient.isConnecting())
				apiClient.connect();
		} else
        if(requestCode == 203) {
            // Only a successful result with an account and a non-empty email leads to a token
            // fetch; every other result is ignored.
            final GoogleSignInResult signInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (signInResult != null && signInResult.isSuccess()) {
                final GoogleSignInAccount googleSignInAccount = signInResult.getSignInAccount();
                if (googleSignInAccount != null) {
                    final String email = googleSignInAccount.getEmail();
                    if (!TextUtils.isEmpty(email))
                    	fetchServerToken(context, true, email);
                }
            }
        }
	}
	
	public void setListener(SignInListener listener) {
		this.listener = listener;
	}
	
	public boolean isSignInClicked() {
		return signInClicked;
	}
	
	/**
	 * Runs requestServerToken on an AsyncTask background thread, so listener calls made from
	 * doInBackground are not on the main thread.
	 */
	private void fetchServerToken(final Context context, final boolean fGoneWithAccountChooser, final String accountName) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// onSignInStarted fires only when no account is selected yet.
				final AccountType currentAccountType = UserAccountManager.getSelectedAccount(context);
				if (listener!=null && currentAccountType.equals(AccountType.NONE))
					listener.onSignInStarted();
			}
			@Override
			protected String doInBackground(Void ... nothing) {
				// Renames the worker thread, which makes it identifiable in logs and thread dumps.
				Thread.currentThread().setName("AsyncTask - " + this.getClass().getName());
				String serverToken = null;
				try {
					// requestServerToken is asked to store the token and select the Google account
					// when the account chooser was used.
					if (fGoneWithAccountChooser)
						serverToken = requestServerToken(context, apiClient, true, accountName);
					if (StringHelper.isBlank(serverToken) && fGoneWithAccountChooser) {
						apiClient.reconnect();
						if (listener!=null)
							listener.onSignInSuccess();
					} else if (listener!=null)
						listener.onSignInFailed();
				}catch (Exception e) {
					AppLogger.errorWithThrowable("GoogleHelper", "startSignInWithMXM Exception", e);
					if (listener!=null)
						listener.onSignInSuccess();
				}
				return serverToken;
			}
		}.execute();
	}
	
	/**
	 * Marks a resolution as pending before checking the activity, then starts it under request
	 * code 1337; if the send fails the flag is cleared and the client connects again.
	 */
	private void resolveResolution(Activity activity) {
		if(connectionResult != null && connectionResult.hasResolution()) {
			try {
				intentInProgress = true;
				if(activity == null || connectionResult.getResolution() == null)
					return;
				// the result comes back in onActivityResult()
				activity.startIntentSenderForResult(connectionResult.getResolution().getIntentSender(), 1337, null, 0, 0, 0);
			} catch (IntentSender.SendIntentException e) {
				intentInProgress = false;
				if (apiClient != null)
					apiClient.connect();
			}
		}
	}
	
	/**
	 * While a resolution is pending, new failures are ignored; otherwise the failure is kept, and
	 * it is resolved at once only if sign-in was requested.
	 */
	private void handleConnectionFailure(Activity activity, ConnectionResult result) {
		if (!intentInProgress) {
			connectionResult = result;
			if (signInClicked) 
				resolveResolution(activity);
		}
	}
	
	public void signIn(final Activity activity) {
		// Missing or outdated Play services stop the sign-in and show an error; request code 1 is
		// the only one showPlayServicesError acts on.
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity) != ConnectionResult.SUCCESS) {
			showPlayServicesError(activity, 1);
			return;
		}

		if (apiClient != null) {
			// On a connected client the default account is cleared so the chooser opens instead of
			// reusing the previous account.
			if(apiClient.isConnected()){
				//clean the previous account selected
				apiClient.clearDefaultAccountAndReconnect();

				signInClicked = true;
				//show the account picker popup so the user can select an account
				activity.startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(apiClient), 203);
			}else {
				// On a disconnected client, a click resolves the stored failure, unless a
				// connection attempt is already running.
				if(!apiClient.isConnecting()) {
					signInClicked = true;
					resolveResolution(activity);
				}
			}
		}
		
	}
	
	/**
	 * Uses this helper's own client and listener for the sign-out.
	 */
	public void connect(Activity activity) {
		//clear the authentication and reset state
		signOut(activity, apiClient, listener);
	}	
	
	/**
	 * Signs out through the sign-in API, then clears the stored Google token and the selected Google account
	 * @param context
	 * @param apiClient
	 * @param listener
	 */
	public static void signOut(final Context context, final GoogleApiClient apiClient, final SignInListener listener) {
		// Does nothing, and never calls the listener, unless the client is connected; the cleanup
		// runs in the async result callback.
		if(apiClient != null && apiClient.isConnected()){
			Auth.GoogleSignInApi.signOut(apiClient).setResultCallback(new ResultCallback() {
				@Override
				public void onResult(Result status) {
					handleSignOutResult((Status) status);
				}

				public void handleSignOutResult(Status status){
					// Runs whatever the sign-out status, clearing the stored token and then the
					// Google account data only if Google is the selected account.
					GoogleLoginHelper.clearGoogleToken();

					if(context != null && UserAccountManager.getSelectedAccount(context).equals(AccountType.GOOGLE))
					  UserAccountManager.clearAccountData(context, AccountType.GOOGLE);

					if(listener != null)
					  listener.onSignOutComplete();
				}
			});
		}
	}

	/**
	 * Checks only the stored token in the config, not the client's connection state.
	 */
	public static boolean isGoogleLoggedIn() {
		return !StringHelper.isBlank((String) ConfigManager.getValue("mxm_gplus_token"));
	}
	
	public static void clearGoogleToken() {
		ConfigManager.loadConfig();
		ConfigManager.putValue("mxm_gplus_token", "");
		ConfigManager.saveConfig();
	}
	
	/**
	 * Loads the config before the token request and saves it in the finally block, so every return
	 * path, including each failure, persists what was written.
	 */
	private static String requestServerToken(final Context context, final GoogleApiClient apiClient, final boolean fInvalidateServerToken, final String gmsPlusName) {
		
		if(apiClient == null)
			return null;

		try {
			String token = null;
			try {
				ConfigManager.loadConfig();
				
				AppLogger.info("GoogleHelper", "requestTokenForServer requesting accessToken");
				token = GoogleAuthUtil.getToken(context, gmsPlusName, "oauth2:email profile");

				AppLogger.info("GoogleHelper", "g+ token da passare a credential.post");
			
				// With storing on and a context present, the token is kept and the Google account
				// selected; without a context the method returns null.
				if(fInvalidateServerToken) {
					if(context != null && apiClient != null) {
						ConfigManager.putValue("mxm_gplus_token", token);
						UserAccountManager.setAccountIfChanged(context, AccountType.GOOGLE, false, false);
					} else
						token = null;
				}
			} catch(IOException transientException) {
				// Each failure clears the stored token and returns null; the handlers differ only
				// in their log message.
				ConfigManager.putValue("mxm_gplus_token", "");
				AppLogger.errorWithThrowable("GoogleHelper", "requestTokenForServer IOException: ", transientException);
				return null;
			} catch(UserRecoverableAuthException e) {
				ConfigManager.putValue("mxm_gplus_token", "");
				AppLogger.errorWithThrowable("GoogleHelper", "requestTokenForServer UserRecoverableAuthException: ", e);
				return null;
			} catch(GoogleAuthException authEx) {
				ConfigManager.putValue("mxm_gplus_token", "");
				AppLogger.errorWithThrowable("GoogleHelper", "requestTokenForServer GoogleAuthException: ", authEx);
				return null;
			} catch(Exception e) {
				ConfigManager.putValue("mxm_gplus_token", "");
				AppLogger.errorWithThrowable("GoogleHelper", "requestTokenForServer Exception: ", e);
				return null;
			}
				
			return token;
		} finally {
			ConfigManager.saveConfig();
		}
		
	}
	
	private void showPlayServicesError(final Activity activity, final int requestCode) {
        // Any request code other than 1 is ignored.
        if (requestCode != 1)
            return;
        final int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (errorCode == ConnectionResult.SUCCESS)
            return;
        // Recoverable errors get the Play services dialog; other errors get a generic cancelable
        // alert.
        if (GooglePlayServicesUtil.isUserRecoverableError(errorCode)) {
            final Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode, activity, 1);
            if (errorDialog != null)
                errorDialog.show();
        } else
            new DialogBuilder.AlertDialogBuilder(activity)
                    .setMessage(R.string.fragment_login_google_generic_error)
                    .setCancelable(true)
                    .show();
    }
}
