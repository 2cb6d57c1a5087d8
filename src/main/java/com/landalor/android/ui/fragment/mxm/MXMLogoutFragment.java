/*
 * Asks the user to confirm signing out of the currently selected account and, once confirmed,
 * hands the sign-out to the base class handler for that provider. onCreate reads the selected
 * account, stores it in a LogoutConfirmListener and shows the confirmation dialog; cancelling that
 * dialog finishes the activity. When a later credential broadcast reports a provider whose
 * isNone() is true, onProviderChanged finishes the activity. The other callbacks do nothing.
 */
package com.landalor.android.ui.fragment.mxm;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.landalor.android.model.credential.MXMCoreCredential;

import app.ui.UserAccountManager;
import app.ui.AccountType;
import app.ui.R;
import app.ui.ConfigManager;
import app.ui.NetworkUtils;

/**
 * A fragment used to perform a logout operation.
 *
 */
public class MXMLogoutFragment extends MXMLoginFragment {

    /**
     * Holds the provider captured in onCreate and reacts only to the positive button; any other
     * button leaves everything unchanged.
     */
    class LogoutConfirmListener implements DialogInterface.OnClickListener {

        private LogoutConfirmListener() {
        }

        void setProvider(AccountType provider) {
            selectedProvider = provider;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Nothing happens if the activity is gone or finishing, or if the provider was already
            // cleared by an earlier confirmed click.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // be sure to have a valid activity
                if (getActivity() != null && !getActivity().isFinishing()
                        && selectedProvider != null) {
                    // network error
                    if (!NetworkUtils.isNetworkConnected(getActivity()))
                        Toast.makeText(getActivity(), ConfigManager.getRandomStringItem(
                                MXMLogoutFragment.this.getActivity(),
                                R.array.mxm_error_noconnection), Toast.LENGTH_SHORT)
                                .show();
                    else {
                        // facebook handler
                        if (selectedProvider.equals(AccountType.FACEBOOK)) {
                            // The base class logs out of Facebook and shows the progress dialog
                            // while Facebook is still the selected account; the receiver's
                            // broadcast handling later closes it.
                            handleFacebookSignIn();
                        }
                        // google handler
                        else if (selectedProvider.equals(AccountType.GOOGLE)) {
                            handleGoogleSignIn();
                        }
                        // musixmatch handler
                        else if (selectedProvider.equals(AccountType.MXM)) {
                            // Providers other than these three fall through without any sign-out,
                            // yet the field is still cleared below.
                            handleMxmSignIn();
                        }
                        // Cleared only after a dispatch, so further positive clicks do nothing;
                        // the offline branch above leaves it set.
                        selectedProvider = null;
                    }
                }
            }
        }

        private AccountType selectedProvider;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final AccountType provider = UserAccountManager.getSelectedAccount(getActivity());
        final LogoutConfirmListener listener = new LogoutConfirmListener();
        listener.setProvider(provider);
        // The label is the user name followed by the provider's string form in parentheses.
        Dialog dialog = UserAccountManager.showLogoutConfirmDialog(getHostActivity(), provider, UserAccountManager
                .getUserName(getActivity(), provider) + " (" + provider + ")", listener);
        // A null dialog gets no cancel listener, so no cancel path finishes the activity in that
        // case.
        if (dialog != null) {
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    if (getActivity() != null)
                        getActivity().finish();

                }
            });
        }
    }

    @Override
    public void onGoogleSignedIn() {
        // no op
    }

    @Override
    public void onProviderChanged(AccountType provider) {
        Activity activity = getActivity();
        // Any provider whose isNone() is false leaves the screen open; a null provider is ignored
        // as well.
        if (provider != null && provider.isNone() && activity != null) {
            activity.finish();
        }
    }

    @Override
    public void onLoginStateRefreshed() {
        // no op
    }

    @Override
    public void onGoogleSignOut() {
        // no op
    }

    @Override
    public void onMxmRegistered() {
        // no op
    }

    @Override
    public void onMxmSignedOut() {
        // no op
    }

    @Override
    public void onLoginCanceled() {
        // no op
    }

    @Override
    public void onAccountChanged() {
        // no op
    }

    @Override
    public void onFacebookLoggedIn() {
        // no op
    }

    @Override
    public void onOtherProviderSelected() {
        // no op
    }

    @Override
    public void onCredentialResult(MXMCoreCredential mxmCredential) {
        // no op
    }

    /**
     * These connection callbacks are kept empty, so connection events do not change this screen.
     */
    @Override
    public void onConnected(Bundle bundle) {
        // no op
    }

    @Override
    public void onConnectionSuspended(int i) {
        // no op
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // no op
    }
}
