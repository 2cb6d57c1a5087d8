/*
 * A settings page with a single action: pairing an Android TV. ensureContentView sets the fonts
 * and attaches the click listener to the pairing row. A tap shows a code dialog if an account is
 * selected, and otherwise starts the login flow tagged tv_pairing. The host activity is treated as
 * a SettingsActivity, and the options menu is emptied.
 */
package com.landalor.android.ui.fragment.settings;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landalor.android.ui.fragment.mxm.MXMFragment;

import app.ui.R;
import app.ui.UserAccountManager;
import app.ui.AndroidTvCodeDialog;
import app.ui.MxmBaseActivity;
import app.ui.LoginActivity;
import app.ui.SettingsActivity;
import app.ui.TypefaceHelper;

public class DevicesSettingsFragment extends MXMFragment {

    private TextView pairAndroidTvButton;
    private LinearLayout pairAndroidTvLayout;
    /**
     * One listener is created with the fragment and reused each time the content view is built.
     */
    private PairClickListener clickListener = new PairClickListener();

    /**
     * Narrows the host to SettingsActivity; hosting this fragment in any other activity makes the
     * cast throw ClassCastException.
     */
    @Override
    public MxmBaseActivity getHostActivity() {
        return getSettingsActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new MXMFragment.Builder()
                .withLayout(R.layout.fragment_device_settings)
                .build(getActivity(), container);
    }

    @Override
    public void ensureContentView() {
        super.ensureContentView();

        Typeface bodyTypefaceBold = TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getActivity());
        Typeface bodyTypefaceRegular = TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(getActivity());

        pairAndroidTvLayout = (LinearLayout) getContentView().findViewById(R.id.fragment_settings_pair_androidtv_layout);
        pairAndroidTvButton = (TextView) getContentView().findViewById(R.id.fragment_settings_pair_androidtv);
        TextView androidTvSubtitle = (TextView) getContentView().findViewById(R.id.fragment_settings_pair_androidtv_sub);

        pairAndroidTvButton.setTypeface(bodyTypefaceBold);
        androidTvSubtitle.setTypeface(bodyTypefaceRegular);

        // Only the row layout gets the listener, and that id is the one onClick checks.
        pairAndroidTvLayout.setOnClickListener(clickListener);

    }

    @Override
    public String getActionBarTitle() {
        return getResources().getString(R.string.toolbar_settings_device);
    }

    public SettingsActivity getSettingsActivity() {
        return (SettingsActivity) super.getHostActivity();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The base class builds the menu first, and then every item is cleared.
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
    }

    class PairClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Any id other than the pairing row is ignored.
            if (v.getId() == R.id.fragment_settings_pair_androidtv_layout) {
                // Without a selected account, the login screen opens in place of the pairing
                // dialog, tagged tv_pairing as its source.
                if (UserAccountManager.hasSelectedAccount(getActivity())) {
                    AndroidTvCodeDialog dialog = new AndroidTvCodeDialog();
                    dialog.show(getFragmentManager(), "AndroidTVPairDialog");
                } else {
                    //only logged in user can pair an androidtv
                    LoginActivity.startLogin(getActivity(), null, LoginActivity.DialogType.LOG_IN, -1, "tv_pairing");
                }
            }
        }
    }
}
