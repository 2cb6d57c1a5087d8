/*
 * Shows the linked Spotify account and lets the user unlink it. onStart binds the account texts
 * and the logout button, and fills the subtitle from the account name StreamingManager returns for
 * index 1, or hides it when that name is empty. A tap on logout shows a non-cancelable progress
 * dialog and starts the logout through SpotifyHelper3. The result arrives as a broadcast that
 * logoutReceiver handles by dismissing the dialog, showing a toast and leaving the screen on
 * success. The receiver is registered in onCreate and unregistered in onDestroy, and the show and
 * dismiss helpers share the progressDialog field, so only one dialog exists at a time.
 */
package com.landalor.android.ui.fragment.settings;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.landalor.android.ui.fragment.mxm.MXMFragment;

import app.ui.R;
import app.ui.MxmApplication;
import app.ui.ConfigManager;
import app.ui.StreamingManager;
import app.ui.AnalyticsHelper;
import app.ui.NetworkUtils;
import app.ui.TypefaceHelper;
import app.ui.SpotifyHelper3;

/**
 * 
 * Settings screen of the linked Spotify account.
 * 
 */
public class SpotifySettingsFragment extends MXMFragment {

    //
    // --------------------------------------------------------------------
    // Variables
    // --------------------------------------------------------------------
    //

    private ViewGroup accountView;

    private TextView accountMainText;

    private TextView accountSubText;

    private TextView logoutButton;

    private ProgressDialog progressDialog;

    /**
     * Built in onStart by createLogoutClickListener before it is handed to the logout button.
     */
    private OnClickListener logoutClickListener;

    //
    // --------------------------------------------------------------------
    // Broadcast Receiver
    // --------------------------------------------------------------------
    //

    /**
     * {@link BroadcastReceiver} to intercept the result of the Spotify logout.
     * <p>
     */
    BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
                if (TextUtils.equals(intent.getAction(), "StreamingHelper.RESULT_SPOTIFY_LOGOUT")) {
                    // A missing extra defaults to true, so a broadcast without a result is handled
                    // as a successful unlink.
                    boolean result = intent.getBooleanExtra("StreamingHelper.EXTRA_LOGOUT_RESULT", true);
                    // The dialog is closed for both outcomes before the toast is shown.
                    dismissLogoutProgressDialog();
                    if (result) {
                        Toast.makeText(getActivity(), getString(R.string.account_unlinked, "Spotify"), Toast.LENGTH_SHORT)
                                .show();
                        // On success the screen is left through the activity's back handling,
                        // because the account it displays is no longer linked.
                        getActivity().onBackPressed();
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.account_unlinked_error, "Spotify"),
                                Toast.LENGTH_SHORT).show();
                    }

                }

            }
        }
    };

    //
    // --------------------------------------------------------------------
    // Inherited methods
    // --------------------------------------------------------------------
    //

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // Registered on the activity with the same action string the receiver checks. It stays
        // registered until the matching unregister in onDestroy, not just while the fragment is
        // started.
        getActivity().registerReceiver(logoutReceiver, new IntentFilter("StreamingHelper.RESULT_SPOTIFY_LOGOUT"));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final Builder builder = new Builder()

        .withLayout(R.layout.fragment_spotify_settings);

        return builder.build(getActivity(), container);
    }

    @Override
    public void onStart() {
        super.onStart();

        Typeface from_medium = TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getActivity());

        // Must run before the logout button is wired below, or setOnClickListener would receive a
        // null listener.
        createLogoutClickListener();

        accountView = (ViewGroup) getContentView().findViewById(R.id.fragment_spotify_settings_account);

        accountMainText = (TextView) getContentView().findViewById(R.id.fragment_spotify_settings_account_main);
        accountMainText.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getActivity()));

        accountSubText = (TextView) getContentView().findViewById(R.id.fragment_spotify_settings_account_sub);
        accountSubText.setTypeface(TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(getActivity()));

        // Index 1 is passed as is; a null or empty name hides the subtitle rather than showing a
        // formatted line with no name.
        String accoutName = StreamingManager.getInstance().getAccountName(1, getContext());

        if (!TextUtils.isEmpty(accoutName)) {
            String formattedString = getResources().getString(R.string.settings_spotify_account_sub, accoutName);
            accountSubText.setText(formattedString);
        } else {
            accountSubText.setVisibility(View.GONE);
        }

        logoutButton = (TextView) getContentView().findViewById(R.id.fragment_spotify_settings_logout);
        logoutButton.setTypeface(from_medium);
        logoutButton.setOnClickListener(logoutClickListener);

    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.logEvent("view.settings.share.clicked.spotify");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {

        // Closes any dialog still open from an unfinished logout before the receiver that would
        // close it is unregistered.
        dismissLogoutProgressDialog();

        // unregister receiver
        if (logoutReceiver != null) {
            getActivity().unregisterReceiver(logoutReceiver);
        }
        super.onDestroy();
    }

    //
    // --------------------------------------------------------------------
    // Custom methods
    // --------------------------------------------------------------------
    //

    /**
     * Shows the logout progress dialog.
     * <p>
     */
    private void showLogoutProgressDialog() {
        // The null check keeps repeated taps from stacking dialogs; dismissLogoutProgressDialog
        // resets the field so the next logout can create a new one.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle(R.string.spotify_progress_dialog_logout_title);
            progressDialog.setMessage(getString(R.string.spotify_progress_dialog_logout_msg));
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

    }

    /**
     * Dismisses the logout progress dialog.
     * <p>
     */
    private void dismissLogoutProgressDialog() {
        if (progressDialog != null && getActivity() != null) {
            // The dismissal is posted to the UI thread, because Dialog.dismiss must run there.
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    progressDialog.dismiss();
                }
            });
        }
        // Cleared even when there is no activity, so the next call to showLogoutProgressDialog
        // builds a fresh dialog.
        progressDialog = null;
    }

    private void createLogoutClickListener() {
        logoutClickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    if (NetworkUtils.isNetworkConnected(getActivity())) {
                        // The listener dispatches on the view id: the logout id starts the unlink,
                        // the switch-account id opens the Spotify login, and any other id does
                        // nothing. Here it is attached only to the logout button.
                        if (R.id.fragment_spotify_settings_logout == v.getId()) {
                            showLogoutProgressDialog();
                            // The outcome comes back asynchronously through logoutReceiver, which
                            // dismisses the dialog shown just above.
                            SpotifyHelper3.logoutSpotify(getActivity(), false, MxmApplication.getUserSession());
                        } else if (R.id.fragment_spotify_settings_switch_account == v.getId()) {

                            if (getActivity() != null) {
                                AnalyticsHelper.logEventName("view.spotify.signin.clicked");
                            }
                            SpotifyHelper3.launchLogin(getActivity());
                        }
                    } else {
                        // Without a connection neither action runs; a random entry from the
                        // no-connection string array is shown instead.
                        Toast.makeText(getActivity(),
                                ConfigManager.getRandomStringItem(getActivity(), R.array.mxm_error_noconnection),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The media route item is hidden and then removed, so this screen shows no cast button.
        MenuItem cast = menu.findItem(R.id.menu_media_route);
        if (cast != null) {
            cast.setVisible(false);
            menu.removeItem(R.id.menu_media_route);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public String getActionBarTitle() {

        String title = null;
        // getString can throw when the fragment is not attached; the title then stays null.
        try {
            title = getString(R.string.actionbar_title_spotify_settings);
        } catch (Exception e) {

        }
        return title;
    }

    public static String getTAG(String postfix) {

        // Appends postfix to the fully qualified class name, so postfix "_1" gives that name
        // followed by "_1". A null postfix returns the bare name.
        return postfix != null ? SpotifySettingsFragment.class.getName() + postfix : SpotifySettingsFragment.class.getName();
    }

    public static String getTAG() {
        return getTAG(null);
    }

}
