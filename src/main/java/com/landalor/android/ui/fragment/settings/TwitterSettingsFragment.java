/*
 * Shows two Twitter sharing settings as check-boxes, plus an unlink action. onStart builds the
 * listeners, binds the views and then restores stored values through loadSettingsSilently, which
 * clears syncEnabled while loadSettings sets the boxes, so restoring state sends no follow
 * request. After that, toggling the follow box, directly or through its row, writes the setting
 * and, when online, starts a FriendshipTask held in the static syncTask, which onDestroy cancels.
 * The preference store is saved on every onPause. With a connection, logout unlinks the account,
 * shows a toast and leaves the screen.
 */
package com.landalor.android.ui.fragment.settings;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.landalor.android.ui.fragment.mxm.MXMFragment;

import app.ui.R;
import app.ui.MxmSettings;
import app.ui.MxmApplication;
import app.ui.ConfigManager;
import app.ui.TwitterHelper;
import app.ui.TwitterHelper.FriendshipTask;
import app.ui.AnalyticsHelper;
import app.ui.NetworkUtils;
import app.ui.TypefaceHelper;

/**
 * 
 * Settings screen of the linked Twitter account.
 * 
 */
public class TwitterSettingsFragment extends MXMFragment {

    // --------------------------------------------------------------------
    // Variables
    // --------------------------------------------------------------------

    /**
     * The follow check-box.
     */
    private CompoundButton followCheckbox;

    /**
     * MusicId check-box.
     */
    private CompoundButton musicIdCheckbox;

    /**
     * The log-out view.
     */
    private TextView logoutView;

    /**
     * The follow view.
     */
    private ViewGroup followView;

    /**
     * The music id view.
     */
    private ViewGroup musicIdView;

    /**
     * The follow text view.
     */
    private TextView followText;

    /**
     * The music id text view.
     */
    private TextView musicIdText;

    /**
     * Static, so it is shared by every instance of this fragment; it holds the most recent follow
     * request until onDestroy cancels and clears it.
     */
    private static FriendshipTask syncTask;

    private OnCheckedChangeListener checkedListener;

    private OnClickListener clickListener;

    /**
     * False only while loadSettingsSilently runs; it decides whether a follow check-box change
     * starts a network request.
     */
    private boolean syncEnabled;

    //
    // --------------------------------------------------------------------
    // Inherited methods
    // --------------------------------------------------------------------
    //

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final Builder builder = new Builder().withLayout(R.layout.fragment_twitter_settings);

        return builder.build(getActivity(), container);
    }

    @Override
    public void onStart() {
        super.onStart();

        Typeface from_medium = TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getActivity());

        // Listeners must exist before the views below are bound, because each setter receives the
        // current field value.
        initListeners();

        followView = (ViewGroup) getContentView().findViewById(
                R.id.fragment_twitter_settings_follow);

        // A click anywhere on the row toggles followCheckbox through clickListener, which in turn
        // fires checkedListener just as a direct tap would.
        followView.setOnClickListener(clickListener);

        followText = (TextView) getContentView().findViewById(
                R.id.fragment_twitter_settings_follow_text1);
        followText.setTypeface(from_medium);

        followCheckbox = (CompoundButton) getContentView().findViewById(
                R.id.fragment_twitter_settings_follow_checkbox);
        followCheckbox.setOnCheckedChangeListener(checkedListener);

        musicIdView = (ViewGroup) getContentView().findViewById(
                R.id.fragment_twitter_settings_musicid);

        musicIdView.setOnClickListener(clickListener);

        musicIdText = (TextView) getContentView().findViewById(
                R.id.fragment_twitter_settings_musicid_text1);
        musicIdText.setTypeface(from_medium);

        musicIdCheckbox = (CompoundButton) getContentView().findViewById(
                R.id.fragment_twitter_settings_musicid_checkbox);
        musicIdCheckbox.setOnCheckedChangeListener(checkedListener);

        logoutView = (TextView) getContentView().findViewById(
                R.id.fragment_twitter_settings_logout);

        logoutView.setTypeface(from_medium);
        logoutView.setOnClickListener(clickListener);
        // Runs last, after both check-boxes have their listener, so applying the stored values
        // passes through checkedListener while syncEnabled is false.
        loadSettingsSilently();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.logEvent("view.settings.share.clicked.twitter");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Persists the values checkedListener wrote while the screen was shown.
        MxmApplication.getPreferenceStore().save();
    }

    @Override
    public void onDestroy() {

        // Cancels, with interruption allowed, any follow request still running and clears the
        // static reference.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        super.onDestroy();
    }

    //
    // --------------------------------------------------------------------
    // Custom methods
    // --------------------------------------------------------------------
    //

    /**
     * Inits all the listeners needed by this fragment.
     * <p>
     */
    private void initListeners() {
        checkedListener = new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Stays 0 unless one of the two check-box branches below assigns a setting key.
                int key = 0;

                final int id = buttonView.getId();

                if (id == R.id.fragment_twitter_settings_follow_checkbox) {
                    if (getActivity() != null) {
                        // Check for connectivity
                        if (!NetworkUtils.isNetworkConnected(getActivity())) {
                            // Inverts the last state
                            buttonView.setChecked(!isChecked);
                            Toast.makeText(
                                    getActivity(),
                                    ConfigManager.getRandomStringItem(getActivity(), R.array.mxm_error_noconnection),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Skipped while loadSettingsSilently is restoring values, so only user
                        // changes reach TwitterHelper.executeFriendship, which receives the new
                        // checked state.
                        if (syncEnabled) {
                            syncTask = TwitterHelper.executeFriendship(getActivity(), null, isChecked, false);
                        }
                        // follow setting key
                        key = 24;
                    }
                } else if (id == R.id.fragment_twitter_settings_musicid_checkbox) {
                    // music id setting key
                    key = 16;
                }
                // Keys 24 and 16 must match the ones read back in loadSettings. The
                // value is stored even with sync off, so the restore pass rewrites the same
                // values.
                MxmApplication.getPreferenceStore().setValue(key, isChecked, false);
            }
        };

        clickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Holds the check-box a row click should toggle; it stays null for ids that match
                // neither row.
                View view = null;
                final int id = v.getId();

                if (id == R.id.fragment_twitter_settings_logout) {

                    if (getActivity() != null) {
                        if (NetworkUtils.isNetworkConnected(getActivity())) {
                            // Logout runs only with a connection; the toast and back press that
                            // follow leave the screen.
                            TwitterHelper.logout();
                            Toast.makeText(getActivity(), getString(R.string.account_unlinked, "Twitter"),
                                    Toast.LENGTH_SHORT).show();
                            getActivity().onBackPressed();
                        } else {
                            Toast.makeText(getActivity(),
                                    ConfigManager.getRandomStringItem(getActivity(), R.array.mxm_error_noconnection),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                    // Returning here keeps a logout click from reaching the toggle step below.
                    return;
                } else if (id == R.id.fragment_twitter_settings_follow) {
                    view = followCheckbox;
                } else if (id == R.id.fragment_twitter_settings_musicid) {
                    view = musicIdCheckbox;
                }

                // Toggling through setChecked fires checkedListener, so a row click takes the same
                // path as a direct tap on the box, including the connectivity check and the write.
                if (view != null) {
                    ((CompoundButton) view).setChecked(!((CompoundButton) view).isChecked());
                }
            }
        };
    }

    /**
     * Reads back the two keys checkedListener writes. Each setChecked that changes a box fires
     * checkedListener, which writes the value again and, while syncEnabled is true, can start a
     * follow request; loadSettingsSilently avoids that.
     */
    public void loadSettings() {

        final MxmSettings settings = MxmApplication.getPreferenceStore();
        followCheckbox.setChecked((Boolean) settings.getSetting(24));
        musicIdCheckbox.setChecked((Boolean) settings.getSetting(16));
    }

    public void loadSettingsSilently() {
        // syncEnabled is false only while loadSettings runs and is turned back on so later user
        // changes sync.
        this.syncEnabled = false;
        loadSettings();
        this.syncEnabled = true;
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
        try {
            // getString can throw when the fragment is not attached; the title then stays null.
            title = getString(R.string.actionbar_title_twitter_settings);
        } catch (Exception e) {

        }
        return title;
    }

    public static String getTAG(String postfix) {

        // Appends postfix to the fully qualified class name; a null postfix returns the bare name.
        return postfix != null ? TwitterSettingsFragment.class.getName() + postfix : TwitterSettingsFragment.class.getName();
    }

    public static String getTAG() {
        return getTAG(null);
    }

}
