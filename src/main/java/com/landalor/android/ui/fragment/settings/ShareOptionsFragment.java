/*
 * Shows the sharing-accounts settings screen with Facebook, Twitter and Last.fm rows, each with an
 * icon whose selected state and opacity show whether that account is linked. One
 * ShareClickListener routes taps. A linked row opens that account's settings pane, or for Facebook
 * a logout confirmation. An unlinked row starts sign-in after a network check. Last.fm state and
 * sign-in go through coreService, which ServiceConnectionImpl fills in once the connection is
 * registered in onStart; Last.fm sign-in runs on an AsyncTask that reports back through
 * LastfmLoginCallback. Many account callbacks post refreshAccountIcons to the UI thread, and icon
 * updates only show after ensureContentView has found the icons.
 */
package com.landalor.android.ui.fragment.settings;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.landalor.android.model.credential.MXMCoreCredential;
import com.landalor.android.ui.fragment.mxm.MXMFragment;
import com.landalor.android.ui.fragment.mxm.MXMLoginFragment;

import app.ui.UserAccountManager;
import app.ui.AccountType;
import app.ui.R;
import app.ui.AnalyticsHelper;
import app.ui.BaseDialogFragment;
import app.ui.ConfigManager;
import app.ui.AppLogger;
import app.ui.LastFmSignInDialog;
import app.ui.LastFmSignInDialog.LastFmSignInListener;
import app.ui.IMediaPlaybackService;
import app.ui.MxmActivity;
import app.ui.NetworkUtils;
import app.ui.SettingsActivity;
import app.ui.SpotifyHelper;
import app.ui.TwitterHelper;
import app.ui.TypefaceHelper.FontAsset;
import app.ui.ViewUtils;
import app.ui.UiUtils;

public class ShareOptionsFragment extends MXMLoginFragment {

    /**
     * Handles cancel and submit from the Last.fm sign-in dialog. A single instance lives in
     * lastfmCallback so a dialog restored by the fragment manager can be pointed back at it.
     */
    class LastfmLoginCallback implements LastFmSignInListener {

        private LastfmLoginCallback() {
        }

        @Override
        public void onCancel(
                final BaseDialogFragment f) {
            try {
                // Any IllegalArgumentException from dismissing is ignored, so cancelling never
                // crashes the screen.
                f.dismiss();
            } catch (final IllegalArgumentException e) {
            }
        }

        @Override
        public void onSignIn(
                final BaseDialogFragment dialog,
                final String username,
                final String password) {
            // Credentials are checked off the main thread. onPreExecute shows a progress dialog,
            // doInBackground asks coreService, and onPostExecute hands the Boolean to
            // onLoginFinished on the main thread.
            new AsyncTask<Void, Integer, Boolean>() {

                @Override
                protected Boolean doInBackground(
                        final Void... params) {
                    // getClass() here is the anonymous AsyncTask subclass, so the worker thread is
                    // named after that class.
                    Thread.currentThread()
                            .setName("AsyncTask - " + getClass().getName());
                    try {
                        // If coreService is null because the service is not bound, the
                        // NullPointerException is caught below and the attempt ends as a failed
                        // sign-in with the wrong-credentials toast.
                        return coreService.signInToLastFm(username, password);

                    } catch (final Exception e) {
                        // Exception and Error both map to false, so onPostExecute always gets a
                        // non-null Boolean and saved.booleanValue() cannot throw.
                        return false;
                    } catch (final Error e) {
                        return false;
                    }
                }

                protected void onLoginFinished(
                        final Boolean saved) {
                    // The fragment may be detached by the time the task ends. In that case nothing
                    // is touched, and onDestroy is left to dismiss lastfmProgressDialog.
                    if (getActivity() == null) {
                        return;
                    }
                    // The progress dialog is cleared before either outcome is handled, and the
                    // field is nulled so onDestroy does not dismiss it a second time.
                    if (lastfmProgressDialog != null) {
                        try {
                            lastfmProgressDialog.dismiss();
                        } catch (final IllegalArgumentException e) {
                        }
                        lastfmProgressDialog = null;
                    }
                    // The icon is updated for both outcomes: true makes it selected at full
                    // opacity, false unselected at 0.3.
                    setAccountIcon(204, saved.booleanValue());
                    // Only a successful sign-in closes the sign-in dialog. On failure it stays
                    // open behind the toast, so the user can try again.
                    if (saved.booleanValue()) {
                        try {
                            dialog.dismiss();
                        } catch (final IllegalArgumentException e) {
                        }
                    }
                    else {
                        Toast.makeText(getActivity(),
                                R.string.fragment_wrong_credentials,
                                Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                protected void onPostExecute(
                        final Boolean saved) {
                    onLoginFinished(saved);
                }

                @Override
                protected void onPreExecute() {
                    // Kept in a field so onLoginFinished or onDestroy can dismiss it.
                    // getActivity() must be non-null when the task starts, because it is used
                    // directly here.
                    lastfmProgressDialog = ProgressDialog.show(
                            ShareOptionsFragment.this.getActivity(),
                            ShareOptionsFragment.this.getActivity().getString(
                                    R.string.fragment_login_lastfm_button),
                            ShareOptionsFragment.this.getActivity().getString(
                                    R.string.fragment_coverart_progress_msg));
                }

            }.execute();
        }

    }

    /**
     * Registered with the hosting MxmActivity in onStart and removed in onStop. It is the only
     * code that assigns coreService.
     */
    class ServiceConnectionImpl implements ServiceConnection {

        private ServiceConnectionImpl() {
        }

        @Override
        public void onServiceConnected(final ComponentName comp,
                final IBinder iBinder) {

            coreService = IMediaPlaybackService.Stub.asInterface(iBinder);
            // If SpotifyHelper holds a service that differs from the one just bound, that service
            // replaces it. When SpotifyHelper returns null, the bound interface is kept.
            if (coreService != SpotifyHelper.getService()
                    && SpotifyHelper.getService() != null
                    ) {
                coreService = SpotifyHelper.getService();
            }

        }

        @Override
        public void onServiceDisconnected(final ComponentName comp) {
            // Once coreService is null, every isLastFmSignedIn() call below throws, and the catch
            // treats Last.fm as not linked.
            coreService = null;

        }
    }

    class ShareClickListener implements View.OnClickListener {

        private ShareClickListener() {
        }

        @Override
        public void onClick(View v) {
            // Routing is by view id. All three row layouts share this listener, and a tap on any
            // other id matches no branch and does nothing.
            final int ID = v.getId();

            if (ID == R.id.fragment_share_options_tw_layout) {
                // Twitter: a linked account opens TwitterSettingsFragment in place; otherwise
                // sign-in needs a network connection first.
                if (TwitterHelper.isLoggedIn()) {
                    switchSettingsFragment(TwitterSettingsFragment.class,
                            TwitterSettingsFragment.getTAG());
                } else {

                    if (!NetworkUtils.isNetworkConnected(getActivity())) {
                        // The offline message is drawn from a string array by
                        // ConfigManager.getRandomStringItem, so the wording can differ between
                        // taps.
                        Toast.makeText(getActivity(),
                                ConfigManager.getRandomStringItem(getActivity(), R.array.mxm_error_noconnection),
                                Toast.LENGTH_SHORT).show();
                    } else {

                        if (getActivity() != null) {
                            AnalyticsHelper.logEvent("view.twitter.signin.clicked");
                        }

                        TwitterHelper.openFollowActivity(getActivity(), true);

                        // The slide animation is applied only while the fragment is still
                        // attached.
                        if (ShareOptionsFragment.this.getActivity() != null) {
                            ShareOptionsFragment.this.getActivity()
                                    .overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        }
                    }
                }
            } else if (ID == R.id.fragment_share_options_lastfm_layout) {
                // Defaults to false. An unbound service or a failed remote call counts as not
                // signed in, so the tap offers the sign-in dialog instead of
                // LastfmSettingsFragment.
                boolean isLastFmSignedIn = false;
                try {
                    isLastFmSignedIn = coreService.isLastFmSignedIn();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (isLastFmSignedIn) {
                    switchSettingsFragment(LastfmSettingsFragment.class,
                            LastfmSettingsFragment.getTAG());
                }
                else {

                    if (getActivity() != null) {

                        if (!NetworkUtils.isNetworkConnected(getActivity())) {
                            Toast.makeText(
                                            getActivity(),
                                            ConfigManager.getRandomStringItem(getActivity(), R.array.mxm_error_noconnection),
                                            Toast.LENGTH_SHORT)
                                    .show();
                        } else {

                            if (getActivity() != null) {
                                AnalyticsHelper.logEvent("view.lastfm.signin.clicked");
                            }

                            // Each tap builds a new dialog, wired to the shared lastfmCallback and
                            // shown under the default tag. onCreate and onResume use that tag to
                            // find it again after recreation.
                            lastfmDialog = new LastFmSignInDialog();
                            lastfmDialog.setListener(lastfmCallback);
                            lastfmDialog
                                    .show(getActivity().getSupportFragmentManager(),
                                            LastFmSignInDialog.getDefaultTag());
                        }
                    }
                }
            } else if (ID == R.id.fragment_share_options_fb_layout) {

                // The Facebook branch is reversed from the others: a connected account leads to a
                // logout confirmation, and an unconnected one to onFacebookSignInClicked.
                if (UserAccountManager.isFacebookConnected()) {

                    if (getActivity() != null) {

                        if (!NetworkUtils.isNetworkConnected(getActivity())) {
                            Toast.makeText(
                                            getActivity(),
                                            ConfigManager.getRandomStringItem(getActivity(), R.array.mxm_error_noconnection),
                                            Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            final String username = UserAccountManager.getUserName(getActivity(), AccountType.FACEBOOK);
                            // The confirmation text is the stored user name followed by the
                            // account type in parentheses.
                            UserAccountManager.showLogoutConfirmDialog(getActivity(), AccountType.FACEBOOK, username + " (" + AccountType.FACEBOOK + ")",
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(
                                                final DialogInterface dialog,
                                                final int which) {
                                            // Only the positive button acts; any other button
                                            // falls through the switch with no action here.
                                            switch (which) {
                                                case DialogInterface.BUTTON_POSITIVE:
                                                    try {
                                                        handleFacebookSignIn();

                                                    } catch (final Exception e) {
                                                        // Failures are logged under this fragment's tag
                                                        // rather than rethrown, so the dialog's click
                                                        // callback never fails.
                                                        AppLogger.errorWithThrowable(getTAG(),
                                                                e.getMessage(), e);
                                                    }
                                                    break;
                                            }
                                        }
                                    });
                        }
                    }
                }
                else {
                    if (getActivity() != null) {
                        onFacebookSignInClicked();
                    }
                }
            }
        }
    }

    /**
     * Created in ensureContentView and shared by all three rows.
     */
    private ShareClickListener clickListener;

    /**
     * Null before the first bind and after a disconnect. Every read of it sits inside a catch of
     * Exception, which turns that case into not signed in to Last.fm.
     */
    private IMediaPlaybackService coreService;

    /**
     * The icon and text fields stay null until ensureContentView runs, which is why setAccountIcon
     * checks each icon before use.
     */
    private ImageView facebookIcon;

    private TextView facebookText;

    private ImageView twitterIcon;

    private ImageView lastfmIcon;

    private ViewGroup facebookLayout;

    private ViewGroup twitterLayout;

    private TextView lastfmText;

    private TextView twitterText;

    private ViewGroup lastfmLayout;

    /**
     * Created with the fragment, so it already exists when onCreate re-attaches it to a restored
     * dialog.
     */
    private LastfmLoginCallback lastfmCallback = new LastfmLoginCallback();

    /**
     * The sign-in dialog last shown by the click listener, or the restored one found in onResume.
     */
    private LastFmSignInDialog lastfmDialog;

    private ServiceConnectionImpl serviceConnection = new ServiceConnectionImpl();

    /**
     * Set in onPreExecute. Cleared by whichever of onLoginFinished or onDestroy runs first, and it
     * is left in place when the task ends while detached.
     */
    private ProgressDialog lastfmProgressDialog = null;

    @Override
    public void clearContentView() {

        // Listeners are removed before super so the row views stop holding the inner listener. The
        // null checks cover a content view that was never prepared.
        if (facebookLayout != null) {
            facebookLayout.setOnClickListener(null);
        }
        if (lastfmLayout != null) {
            lastfmLayout.setOnClickListener(null);
        }
        if (twitterLayout != null) {
            twitterLayout.setOnClickListener(null);
        }
        super.clearContentView();

    }

    @Override
    public void onGoogleSignedIn() {
        // The refresh goes through runOnUiThread so icons are touched on the main thread, whatever
        // thread sends the event. It is skipped when the fragment is detached.
        if (getActivity() != null) {
            getActivity().runOnUiThread(
                    new Runnable() {

                        @Override
                        public void run() {
                            refreshAccountIcons();
                        }
                    });
        }
    }

    /**
     * Reads all three link states and applies them. Example: Facebook connected, Twitter not,
     * service unbound gives 200 true at full opacity, 201 false at 0.3 and 204 false at 0.3.
     */
    public void refreshAccountIcons() {

        boolean isLastFmSignedIn = false;
        try {
            isLastFmSignedIn = coreService.isLastFmSignedIn();
        } catch (Exception e) {
            e.printStackTrace();
        }

        setAccountIcon(200, UserAccountManager.isFacebookConnected());
        setAccountIcon(201, TwitterHelper.isLoggedIn());
        setAccountIcon(204, isLastFmSignedIn);
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {
        // Only the layout is inflated here; rows and icons are looked up later in
        // ensureContentView.
        return new MXMFragment.Builder().withLayout(R.layout.fragment_share_options)
                .build(getActivity(), container);
    }

    @Override
    public void ensureContentView() {
        // The base class runs first so getContentView() is ready before the lookups below.
        super.ensureContentView();
        clickListener = new ShareClickListener();

        // The same Roboto Medium typeface is applied to all three row labels.
        final Typeface tf = FontAsset.ROBOTO_MEDIUM.getTypeface(getActivity());

        twitterLayout = (ViewGroup) getContentView().findViewById(
                R.id.fragment_share_options_tw_layout);
        twitterLayout.setOnClickListener(clickListener);
        twitterIcon = (ImageView) twitterLayout.findViewById(
                R.id.fragment_share_options_tw_icon);
        twitterText = (TextView) twitterLayout.findViewById(
                R.id.fragment_share_options_tw_text);
        twitterText.setTypeface(tf);

        lastfmLayout = (ViewGroup) getContentView().findViewById(
                R.id.fragment_share_options_lastfm_layout);
        lastfmLayout.setOnClickListener(clickListener);
        lastfmIcon = (ImageView) lastfmLayout.findViewById(
                R.id.fragment_share_options_lastfm_icon);
        lastfmText = (TextView) lastfmLayout.findViewById(
                R.id.fragment_share_options_lastfm_text);
        lastfmText.setTypeface(tf);

        facebookLayout = (ViewGroup) getContentView().findViewById(
                R.id.fragment_share_options_fb_layout);
        facebookLayout.setOnClickListener(clickListener);
        facebookIcon = (ImageView) facebookLayout.findViewById(
                R.id.fragment_share_options_fb_icon);
        facebookText = (TextView) facebookLayout.findViewById(
                R.id.fragment_share_options_fb_text);
        facebookText.setTypeface(tf);
    }

    @Override
    public String getActionBarTitle() {
        return getString(R.string.actionbar_title_share_options);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        // The media route item is hidden and removed on this screen. The null check covers menus
        // that never had it.
        final MenuItem item = menu.findItem(R.id.menu_media_route);
        if (item != null) {
            item.setVisible(false);
            menu.removeItem(R.id.menu_media_route);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onAccountChanged() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(
                    new Runnable() {

                        @Override
                        public void run() {
                            refreshAccountIcons();
                        }
                    });
        }
    }

    /**
     * Uses the same ids as setAccountIcon. Example: (200, false) greys the Facebook icon and
     * toasts account_unlinked formatted with "Facebook". Unknown ids change nothing and show no
     * toast. It does not post to the UI thread, so it must be called on the main thread.
     */
    public void onAccountToggled(
            final int accountType,
            final boolean toggle) {
        if (accountType == 201) {
            setAccountIcon(accountType, toggle);
            Toast.makeText(
                    getActivity(),
                    getString(toggle ? R.string.account_linked
                            : R.string.account_unlinked, "Twitter"),
                    Toast.LENGTH_SHORT).show();

        } else if (accountType == 200) {
            setAccountIcon(accountType, toggle);
            Toast.makeText(
                    getActivity(),
                    getString(toggle ? R.string.account_linked
                            : R.string.account_unlinked, "Facebook"),
                    Toast.LENGTH_SHORT).show();

        } else if (accountType == 204) {
            setAccountIcon(accountType, toggle);
            Toast.makeText(
                    getActivity(),
                    getString(toggle ? R.string.account_linked
                            : R.string.account_unlinked, "Last.fm"),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityCreated(
            final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // On first creation coreService is still null here, since the connection is registered
        // only in onStart, so Last.fm shows unlinked until a later refresh.
        refreshAccountIcons();
    }

    @Override
    public void onConnected(final Bundle connectionHint) {

    }

    @Override
    public void onConnectionFailed(final ConnectionResult result) {

    }

    @Override
    public void onConnectionSuspended(final int cause) {

    }

    @Override
    public void onCreate(
            final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onPrepareOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);

        // Re-attach the callback to a sign-in dialog restored by the fragment manager
        final LastFmSignInDialog restoredDialog = (LastFmSignInDialog) getActivity()
                .getSupportFragmentManager()
                .findFragmentByTag(
                        LastFmSignInDialog.getDefaultTag());
        if (restoredDialog != null) {
            restoredDialog.setListener(lastfmCallback);
        }


    }

    @Override
    public void onCredentialResult(
            final MXMCoreCredential c) {
        // Reports a failed credential post, naming the credential's login source in the toast.
        getActivity().runOnUiThread(
                new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(
                                getActivity(),
                                getActivity()
                                        .getString(
                                                R.string.fragment_settings_account_credential_post_error,
                                                c.getLoginSource().toString()),
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    public void onDestroy() {
        // Covers a sign-in task that finished while detached, when onLoginFinished returned
        // without dismissing. Dismiss errors are ignored, and the field is cleared before super.
        if (lastfmProgressDialog != null) {
            try {
                lastfmProgressDialog.dismiss();
            } catch (final IllegalArgumentException e) {
            }
            lastfmProgressDialog = null;
        }
        super.onDestroy();
    }

    @Override
    public void onFacebookLoggedIn() {
        getActivity().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(
                                getActivity(),
                                getActivity().getString(
                                        R.string.account_linked, "Google"),
                                Toast.LENGTH_SHORT).show();
                        refreshAccountIcons();
                    }
                });
    }

    @Override
    public void onLoginCanceled() {
        // no connection views on this screen
    }

    public void onFacebookLinked() {
        // Toasts that Facebook is linked, then refreshes all icons, both on the main thread.
        getActivity().runOnUiThread(
                new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(
                                getActivity(),
                                getActivity().getString(
                                        R.string.account_linked, "Facebook"),
                                Toast.LENGTH_SHORT).show();
                        refreshAccountIcons();
                    }
                });
    }

    @Override
    public void onGoogleSignOut() {
        getActivity().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(
                                getActivity(),
                                getActivity().getString(
                                        R.string.account_unlinked, "Google"),
                                Toast.LENGTH_SHORT).show();
                        refreshAccountIcons();
                    }
                });
    }

    @Override
    public void onLoginStateRefreshed() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(
                    new Runnable() {

                        @Override
                        public void run() {
                            refreshAccountIcons();
                        }
                    });
        }
    }

    @Override
    public void onMxmRegistered() {

    }

    @Override
    public void onMxmSignedOut() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(
                    new Runnable() {

                        @Override
                        public void run() {
                            refreshAccountIcons();
                        }
                    });
        }
    }

    @Override
    public void onOtherProviderSelected() {
        // Toasts that Facebook is unlinked, then refreshes all icons on the main thread.
        getActivity().runOnUiThread(
                new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(
                                getActivity(),
                                getActivity().getString(
                                        R.string.account_unlinked, "Facebook"),
                                Toast.LENGTH_SHORT).show();
                        refreshAccountIcons();
                    }
                });
    }

    @Override
    public void onProviderChanged(final AccountType newProvider) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(
                    new Runnable() {

                        @Override
                        public void run() {
                            refreshAccountIcons();
                        }
                    });
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Does the same work as refreshAccountIcons inline, so the Last.fm state can be reused for
        // the dialog check below.
        boolean isLastFmSignedIn = false;
        try {
            isLastFmSignedIn = coreService.isLastFmSignedIn();
        } catch (Exception e) {
            e.printStackTrace();
        }

        setAccountIcon(200, UserAccountManager.isFacebookConnected());
        setAccountIcon(201, TwitterHelper.isLoggedIn());
        setAccountIcon(204, isLastFmSignedIn);

        // A sign-in dialog that survived recreation is kept in lastfmDialog. If Last.fm is already
        // signed in, for example because sign-in finished while the screen was away, the dialog is
        // dismissed. Its listener is re-attached in onCreate, not here.
        final LastFmSignInDialog restoredDialog = (LastFmSignInDialog) getActivity().getSupportFragmentManager()
                .findFragmentByTag(LastFmSignInDialog.getDefaultTag());
        if (restoredDialog != null) {
            lastfmDialog = restoredDialog;
            if (isLastFmSignedIn)
                lastfmDialog.dismiss();
        }
    }

    @Override
    public void onStart() {
        // The host must be an MxmActivity, or this cast throws. Registration happens before
        // super.onStart.
        if (getActivity() != null) {
            ((MxmActivity) getActivity()).registerServiceConnection(serviceConnection);
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        // Mirrors onStart, so the connection is registered only between onStart and onStop.
        if (getActivity() != null) {
            ((MxmActivity) getActivity()).unregisterServiceConnection(serviceConnection);
        }
        super.onStop();
    }

    // Account ids: 200 Facebook, 201 Twitter, 204 Last.fm
    public void setAccountIcon(final int i, final boolean toggle) {

        // Example: (201, false) leaves the Twitter icon unselected at 0.3 opacity. Any id other
        // than 200, 201 or 204 is ignored, and so is an icon not yet found.
        if (i == 200) {
            if (facebookIcon != null) {
                facebookIcon.setSelected(toggle);
                UiUtils.setAlphaCompat(
                        facebookIcon, toggle ? 1.0f : 0.3f);
            }
        }
        else if (i == 201) {
            if (twitterIcon != null) {
                twitterIcon.setSelected(toggle);
                UiUtils.setAlphaCompat(
                        twitterIcon, toggle ? 1.0f : 0.3f);
            }
        }
        else if (i == 204) {
            if (lastfmIcon != null) {
                lastfmIcon.setSelected(toggle);
                UiUtils.setAlphaCompat(
                        lastfmIcon, toggle ? 1.0f : 0.3f);
            }
        }
    }

    public void switchSettingsFragment(
            final Class<? extends MXMFragment> fragment,
            final String tag) {
        try {
            // Inside SettingsActivity the target replaces the pane content; any other host swaps
            // its main content with switchContent.
            if (getHostActivity() instanceof SettingsActivity) {
                ((SettingsActivity) getHostActivity()).switchPaneContent(fragment, tag, true);
            }
            else {
                getHostActivity().switchContent(fragment);
            }
        } catch (final Exception e) {
            // Errors are logged under the target fragment's tag, not this one's.
            AppLogger.errorWithThrowable(tag,
                    e.getMessage(), e);
        }
    }

    public static String getTAG() {
        // Returns the fully qualified class name with no suffix.
        return getTAG(null);
    }

    public static String getTAG(final String suffix) {
        // Example: getTAG("_x") gives the class's fully qualified name followed by "_x", and a
        // null suffix gives the bare name.
        return suffix != null ? ShareOptionsFragment.class.getName() + suffix
                : ShareOptionsFragment.class.getName();
    }

}
