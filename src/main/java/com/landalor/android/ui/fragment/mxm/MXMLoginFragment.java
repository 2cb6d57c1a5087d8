package com.landalor.android.ui.fragment.mxm;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.login.LoginResult;
import com.landalor.android.model.credential.MXMCoreCredential;
import com.landalor.android.model.user.MXMCoreAccount;

import app.ui.UserAccountManager;
import app.ui.AccountType;
import app.ui.AnalyticsHelper;
import app.ui.R;
import app.ui.ConfigManager;
import com.facebook.FacebookException;
import app.ui.FacebookLoginHelper;
import app.ui.GoogleLoginHelper;
import app.ui.MxmActivity;
import app.ui.CredentialService;
import app.ui.NetworkUtils;
import app.ui.SmartLockHelper;

/**
 * A generic fragment to perform Musixmatch user operations.
 *
 */
public abstract class MXMLoginFragment extends MXMFragment
        implements GoogleLoginHelper.SignInListener {

    /**
     * A dialog used to show an user the progress.
     */
    private ProgressDialog progressDialog = null;

    /** Helper for the Google sign in flow. */
    private GoogleLoginHelper credentialHelper;

    private CredentialResultReceiver credentialReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set up credential helper instance
        credentialHelper = new GoogleLoginHelper();
        // The helper restores its own state here; onSaveInstanceState writes that state.
        credentialHelper.onCreate(getActivity(), savedInstanceState);

        // register credential result receiver
        credentialReceiver = new CredentialResultReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("CredentialService.RESULT_CREDENTIAL_POST");
        filter.addAction("CredentialService.RESULT_MXM_LOGIN");
        filter.addAction("CredentialService.RESULT_MXM_REGISTER");
        filter.addAction("CredentialService.RESULT_MXM_LOGOUT");
        // From API 33 a runtime receiver must declare whether it is exported.
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app; older versions take
        // no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(credentialReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(credentialReceiver, filter);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (credentialHelper != null)
            credentialHelper.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // set up credential helper listener
        credentialHelper.setListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // clean up credential helper listener
        credentialHelper.setListener(null);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (credentialHelper != null)
            credentialHelper.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded only while the fragment is attached.
        if (getActivity() != null)
            credentialHelper.onActivityResult(getActivity(), requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (credentialHelper != null)
            credentialHelper.onSaveInstanceState(bundle);
    }

    @Override
    public void onDestroy() {
        // After this point the helper is null. Only the callbacks that check for null (onStart,
        // onStop, onSaveInstanceState, onSignInStarted) tolerate a later call.
        if (credentialHelper != null)
            credentialHelper.release();
        credentialHelper = null;

        // Paired with the registration in onCreate, on the same activity. This must run before
        // detach, while getActivity() still returns it.
        getActivity().unregisterReceiver(credentialReceiver);

        // clean up
        hideProgressDialog();
        // The superclass call comes last so the cleanup above still sees the attached activity.
        super.onDestroy();
    }

    /**
     * Called after a login through the given provider; does nothing by default.
     */
    public void onProviderLogin(String provider) {
        // no op
    }

    /**
     * Will be called when the selected provider has changed.
     */
    public abstract void onProviderChanged(AccountType provider);

    /**
     * Will be called when the user is logged in via facebook.
     */
    public abstract void onFacebookLoggedIn();

    /**
     * Called when the Google sign in failed.
     */
    public abstract void onLoginStateRefreshed();

    /**
     * Will be called when the account has been changed.
     */
    public abstract void onAccountChanged();

    /**
     * Called when the Facebook logout is requested while another provider is selected.
     */
    public abstract void onOtherProviderSelected();

    /**
     * Called when the user signed out from Musixmatch.
     *
     */
    public abstract void onMxmSignedOut();

    /**
     * Called when a Google sign-in started from the sign-in button succeeds.
     */
    public abstract void onGoogleSignedIn();

    /**
     * Called when the user signed out from Google.
     */
    public abstract void onGoogleSignOut();

    /**
     * Will be called upon Musixmatch registration.
     */
    public abstract void onMxmRegistered();

    /**
     * Called when a credential has been received
     *
     * @param mxmCredential The credential received
     */
    public abstract void onCredentialResult(MXMCoreCredential mxmCredential);

    /**
     * Called when the Facebook login is canceled.
     */
    public abstract void onLoginCanceled();

    // FACEBOOK
    // ================================================================================================

    /**
     * Fired when a facebook sign in button has been clicked.
     */
    public void onFacebookSignInClicked() {
        // check network
        if (NetworkUtils.isNetworkConnected(getActivity())) {
            // handle click
            AnalyticsHelper.logEvent("view.facebook.signin.clicked");
            ((MxmActivity) getActivity())
                    .getFacebook()
                    .logIn(null, 200);
        }
        // network error
        else {
            // When offline, the user only sees a toast; nothing is tracked or started.
            Toast.makeText(getActivity(),
                    ConfigManager.getRandomStringItem(getActivity(),
                            R.array.mxm_error_noconnection),
                            Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Logs out from Facebook; shows the progress when Facebook is the selected account.
     */
    public void handleFacebookSignIn() {
        // When Facebook is not the selected account, the logout runs without progress and the
        // subclass is told another provider is selected. Otherwise, the progress dialog stays
        // until hideProgressDialog runs.
        if (!UserAccountManager.getSelectedAccount(getActivity()).equals(AccountType.FACEBOOK)) {
            ((MxmActivity) getActivity()).getFacebook();
            FacebookLoginHelper.logOut(getActivity());
            onOtherProviderSelected();
        }
        else {
            showProgressDialog();
            ((MxmActivity) getActivity()).getFacebook();
            FacebookLoginHelper.logOut(getActivity());
        }
    }

    public void onFacebookSessionChanged(LoginResult session) {
        // With no account selected this only shows progress; with any account selected the
        // subclass is notified instead.
        if (UserAccountManager.getSelectedAccount(getActivity()).equals(AccountType.NONE)) {
            this.showProgressDialog();
        }
        else {
            onFacebookLoggedIn();
        }
    }

    // GPLUS
    // ================================================================================================

    public void onGooglePlusSignInClicked() {
        // check network
        if (NetworkUtils.isNetworkConnected(getActivity())) {
            // handle click
            AnalyticsHelper.logEvent("view.googleplus.signin.clicked");
            credentialHelper.signIn(getActivity());
        }
        // network error
        else {
            Toast.makeText(getActivity(),
                    ConfigManager.getRandomStringItem(getActivity(),
                            R.array.mxm_error_noconnection),
                            Toast.LENGTH_SHORT).show();
        }
    }

    public void handleGoogleSignIn() {
        // Same split as the Facebook handler: when Google is not the selected account, reconnect
        // and report a Google sign-out. Otherwise, reconnect behind the progress dialog.
        if (!UserAccountManager.getSelectedAccount(getActivity()).equals(AccountType.GOOGLE)) {
            credentialHelper.connect(getActivity());
            onGoogleSignOut();
        }
        else {
            showProgressDialog();
            credentialHelper.connect(getActivity());
        }
    }

    // MXM
    // ================================================================================================

    public void onFacebookLoginCancel() {
        onLoginCanceled();
    }

    /**
     * Will be called when the Facebook login fails.
     *
     */
    public void onFacebookLoginError(FacebookException error) {
        onAccountChanged();
    }

    public void handleMxmSignIn() {
        // When MXM is not the selected account, the login is started and the subclass hears a
        // sign-out. Otherwise, the account is signed out behind the progress dialog.
        if (!UserAccountManager.getSelectedAccount(getActivity()).equals(AccountType.MXM)) {
            CredentialService.tryMxmLogin(getActivity());
            onMxmSignedOut();
        }
        else {
            showProgressDialog();
            UserAccountManager.clearAccountData(getActivity(), AccountType.MXM);
        }
    }

    // COMMON
    // ================================================================================================

    /**
     * Will show a progress dialog to let the user know about the account switch.
     */
    public void showProgressDialog() {
        if (this.getActivity() == null)
            return;

        // The dialog is built on the UI thread. The activity is checked again inside because the
        // fragment may detach before the runnable runs.
        this.getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (getActivity() == null)
                    return;
                // A non-null field means a dialog is already up, so repeated calls show only one.
                // It is not cancelable and closes only through hideProgressDialog.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setTitle(getActivity()
                            .getString(R.string.fragment_settings_account_switch_progress_title));
                    progressDialog.setCancelable(false);
                    progressDialog
                            .setMessage(
                                    getActivity()
                                            .getString(R.string.fragment_settings_account_switch_progress_msg));
                    progressDialog.show();
                }

            }
        });
    }

    @Override
    public void onSignInSuccess() {
        if (getActivity() == null) {
            return;
        }
        // Only sign-ins started through the sign-in button reach onGoogleSignedIn; other successful
        // sign-ins leave the screen as it is.
        if (!credentialHelper.isSignInClicked()) {
            return;
        }
        onGoogleSignedIn();
    }

    @Override
    public void onSignInFailed() {
        if (getActivity() == null) {
            return;
        }
        onLoginStateRefreshed();
    }

    @Override
    public void onSignInStarted() {
        // The helper is null after onDestroy. The progress dialog is shown only for sign-ins
        // started by the button.
        if (credentialHelper == null || !credentialHelper.isSignInClicked()) {
            return;
        }
        showProgressDialog();
    }

    @Override
    public void onSignOutComplete() {
        onGoogleSignOut();
    }

    /**
     * Dismisses the progress dialog, if any.
     */
    private void hideProgressDialog() {
        if (this.getActivity() != null && progressDialog != null) {
            // Activity.runOnUiThread runs the dismiss at once when already on the UI thread, so
            // the dismiss happens before the field is cleared below.
            this.getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            });
        }
        // Cleared even without an activity, so the next showProgressDialog builds a new dialog.
        progressDialog = null;
    }

    public static String getTAG() {
        return getTAG(null);
    }

    public static String getTAG(String windowName) {
        // The window name is appended with no separator, e.g. getTAG("Main") gives the class name
        // followed by "Main"; null gives the bare class name.
        return windowName != null ? MXMLoginFragment.class.getName() + windowName
                : MXMLoginFragment.class.getName();
    }

    /**
     * Every action registered in onCreate ends in hideProgressDialog, so the progress dialog
     * closes whatever the outcome.
     */
    class CredentialResultReceiver extends BroadcastReceiver {

        private CredentialResultReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String name = intent.getAction();
            // A missing extra counts as not silent, so onProviderLogin fires.
            boolean silentMode = intent.getBooleanExtra("CredentialService.EXTRA_SILENT_MODE", false);
            if ("CredentialService.RESULT_CREDENTIAL_POST".equals(name)) {
                MXMCoreCredential credential = intent
                        .getParcelableExtra("CredentialService.EXTRA_CREDENTIAL");
                // A post without a credential only dismisses the dialog; the subclass gets no
                // callback.
                if (credential == null) {
                    hideProgressDialog();
                    return;
                }
                // This is treated as a provider change only when the status succeeds and
                // hasError() is false; every other combination goes to the error branch.
                // Providers other than Facebook and Google get onProviderChanged but not
                // onProviderLogin.
                if (credential.getStatusCode().isSuccess() && !credential.hasError()) {
                    // from facebook
                    if (credential.getLoginSource().equals(AccountType.FACEBOOK)) {
                        // notify the login unless silent
                        if (!silentMode)
                            onProviderLogin(credential.getLoginSource().toString());
                    }
                    // from google account
                    else if (credential.getLoginSource().equals(AccountType.GOOGLE)) {
                        // notify the login unless silent
                        if (!silentMode)
                            onProviderLogin(credential.getLoginSource().toString());
                    }
                    // login succeeded
                    onProviderChanged(credential.getLoginSource());
                }
                // credential error
                else {
                    // A missing extra means no switch is in progress. Outside a switch, a failed
                    // credential rolls back the provider session: Facebook logs out and Google
                    // reconnects.
                    boolean switchOperation = intent.getBooleanExtra(
                            "CredentialService.EXTRA_SWITCH_OPERATION", false);
                    if (!switchOperation) {
                        // logout if necessary
                        if (credential.getLoginSource().equals(AccountType.FACEBOOK)) {
                            FacebookLoginHelper.logOut(getActivity());

                        }
                        else if (credential.getLoginSource().equals(AccountType.GOOGLE)) {
                            credentialHelper.connect(getActivity());
                        }
                    }
                    // pass credential to subclass
                    onCredentialResult(credential);
                }
                // dismiss the progress dialog
                hideProgressDialog();
            }
            // LOGIN_MXM CRED RESULT
            else if ("CredentialService.RESULT_MXM_LOGIN".equals(name)) {
                MXMCoreAccount account = intent.getParcelableExtra("CredentialService.EXTRA_ACCOUNT");
                MXMCoreCredential credential = intent
                        .getParcelableExtra("CredentialService.EXTRA_CREDENTIAL");
                // A credential takes priority. When a credential is present but unsuccessful, the
                // account extra is not examined and only the dialog is dismissed.
                if (credential != null) {
                    if (credential.getStatusCode().isSuccess() && !credential.hasError()) {
                        // we need to save this credential.
                        SmartLockHelper.setPendingSave(true);
                        // login succeeded, delegate to subclass
                        onProviderChanged(credential.getLoginSource());
                        // notify the login unless silent
                        if (!silentMode)
                            onProviderLogin(credential.getLoginSource().toString());
                    }
                }
                // login succeeded, delegate account flow to subclass
                else if (account != null && account.getStatus().isSuccess()) {
                    // Here the provider comes from the account's user credential rather than from
                    // a credential extra.
                    onProviderChanged(account.getUser().getProfile().getAccountType());
                    // notify the login unless silent
                    if (!silentMode)
                        onProviderLogin(account.getUser().getProfile().getAccountType().toString());
                }
                // dismiss the progress dialog
                hideProgressDialog();
            }
            // REGISTER_MXM CRED RESULT
            else if ("CredentialService.RESULT_MXM_REGISTER".equals(name)) {
                // get credential and success status
                MXMCoreCredential credential = intent
                        .getParcelableExtra("CredentialService.EXTRA_CREDENTIAL");
                // A failed or missing registration result only dismisses the dialog.
                if (credential != null && credential.getStatusCode().isSuccess()) {
                    // register succeeded, delegate to subclass
                    onMxmRegistered();
                }
                // dismiss the progress dialog
                hideProgressDialog();
            }
            // LOGOUT_MXM CRED RESULT
            else if ("CredentialService.RESULT_MXM_LOGOUT".equals(name)) {
                // The MXM login is restarted before the subclass hears of the sign-out.
                CredentialService.tryMxmLogin(getActivity());
                // get credentials
                MXMCoreCredential oldCredential = intent.getParcelableExtra("CredentialService.EXTRA_CREDENTIAL");
                MXMCoreCredential newCredential = intent.getParcelableExtra("CredentialService.EXTRA_CREDENTIAL");

                // delegate to sub class result to be processed
                onMxmSignedOut();

                // dismiss the progress dialog
                hideProgressDialog();
            }
        }
    }
}
