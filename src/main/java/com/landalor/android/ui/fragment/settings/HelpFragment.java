package com.landalor.android.ui.fragment.settings;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.landalor.android.ui.fragment.mxm.MXMFragment;

import app.ui.MxmApplication;
import app.ui.R;
import app.ui.CrashReporter;
import app.ui.ShareUtils;
import app.ui.TypefaceHelper;
import app.ui.AppLogger;
import app.ui.MusicPlayer;
import app.ui.MxmBaseActivity;
import app.ui.GcmHelper;
import app.ui.SettingsActivity;
import app.ui.ViewUtils;

/**
 * Fragment displaying help and information settings.
 * <ul>
 * <li>Beta testing</li>
 * <li>Translate</li>
 * <li>Update</li>
 * <li>Terms and conditions</li>
 * <li>3rd party OSS licenses</li>
 * <li>Build version</li>
 * </ul>
 */
public class HelpFragment extends MXMFragment {


    /**
     * Internal representation of last vertical scroll amount.
     */
    int scrollY = -1;

    /**
     * Integer counter for easter egg.
     */
    private int easterEggCount;


    /**
     * Custom toast to easter egg
     */
    private Toast easterEggToast;

    /**
     * {@link TextView} for beta section.
     */
    private TextView betaText;

    /**
     * {@link TextView} Sub for beta section.
     */
    private TextView betaSubText;


    /**
     * {@link TextView} for translate section.
     */
    private TextView translateText;

    /**
     * {@link TextView} Sub for translate section.
     */
    private TextView translateSubText;

    /**
     * {@link LinearLayout} beta section.
     */
    private LinearLayout betaLayout;

    /**
     * {@link LinearLayout} Translate section.
     */
    private LinearLayout translateLayout;

    /**
     * {@link LinearLayout} Content for Account section.
     */
    private LinearLayout accountContentLayout;

    /**
     * {@link LinearLayout} Content for information section.
     */
    private LinearLayout infoContentLayout;

    /**
     * {@link TextView} Account section header.
     */
    private TextView accountHeader;

    /**
     * {@link TextView} Update application field.
     */
    private TextView updateText;

    /**
     * {@link TextView} Build Id title field.
     */
    private TextView buildIdText;

    /**
     * {@link TextView} Build Id sub title field.
     */
    private TextView buildIdSubText;

    /**
     * {@link TextView} Info section header.
     */
    private TextView infoHeader;

    /**
     * {@link ClickHandler} onClick listener that handles the clicks of the
     * items of settings.
     */
    private ClickHandler clickHandler = new ClickHandler();

    /**
     * Get hosting activity instance which contains this {@link Fragment}
     * instance.
     * 
     * @return SettingsActivity instance.
     */
    @Override
    public MxmBaseActivity getHostActivity() {
        // The host is cast to SettingsActivity through getSettingsActivity, so hosting this fragment
        // in any other activity throws a ClassCastException here.
        return getSettingsActivity();
    }

    /**
     * Called when the fragment is first created.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (savedInstanceState != null) {
            // The key must match the one written in onSaveInstanceState. If the key is absent,
            // getInt yields 0, which scrolls to the top rather than leaving the -1 "no position"
            // state.
            scrollY = savedInstanceState.getInt("mLastScrollY");
        }
    }

    /**
     * Create the layout and return associated View objects of the Fragment.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {
        // getScrollView casts the content view to ScrollView, so this layout must keep a
        // ScrollView as that view.
        return new MXMFragment.Builder()
                .withLayout(
                        R.layout.fragment_help)
                .build(getActivity(), container);
    }

    /**
     * Attaches the typeface to the text views and sets up click listeners.
     * <ul>
     * Attach typeface to below mentioned textviews
     * <li>Account Header</li>
     * <li>Info Header</li>
     * <li>Beta title</li>
     * <li>Beta sub</li>
     * <li>Translate title</li>
     * <li>Translate sub</li>
     * <li>Build id title</li>
     * <li>Build id sub</li>
     * <li>Terms and conditions</li>
     * <li>3rd party licenses</li>
     * <li>Update</li>
     * </ul>
     */
    @Override
    public void ensureContentView() {
        /*
         * Create content view from the inflated layout.
         */
        super.ensureContentView();

        /*
         * Get inflated view from base fragment.
         */
        final View parentView = getView();
        /*
         * Load typeface Roboto Regular.
         */
        final Typeface regularTypefaceRoboto = TypefaceHelper.FontAsset.ROBOTO_REGULAR
                .getTypeface(getActivity());
        /*
         * Load typeface Roboto Medium.
         */
        final Typeface mediumTypefaceRoboto = TypefaceHelper.FontAsset.ROBOTO_MEDIUM
                .getTypeface(getActivity());
        /*
         * Fetch and attach typeface to field 'Account'.
         */
        accountHeader = (TextView) parentView
                .findViewById(R.id.fragment_settings_account_header);
        accountHeader.setTypeface(mediumTypefaceRoboto);
        /*
         * Fetch and attach typeface to field 'info'.
         */
        infoHeader = (TextView) parentView
                .findViewById(R.id.fragment_settings_info_header);
        infoHeader.setTypeface(mediumTypefaceRoboto);
        /*
         * Account content layout.
         */
        accountContentLayout = (LinearLayout) parentView
                .findViewById(R.id.fragment_settings_account_content_layout);

        accountContentLayout.setVisibility(View.VISIBLE);
        betaLayout = (LinearLayout) accountContentLayout
                .findViewById(R.id.fragment_settings_account_beta_layout);
        betaText = (TextView) betaLayout
                .findViewById(R.id.fragment_settings_account_beta);
        betaText.setTypeface(mediumTypefaceRoboto);
        betaSubText = (TextView) betaLayout
                .findViewById(R.id.fragment_settings_account_beta_sub);
        betaSubText.setTypeface(regularTypefaceRoboto);
        betaLayout.setOnClickListener(clickHandler);
        // The beta entry is shown only when Play Services are unavailable; on devices that have
        // them it is hidden.
        betaLayout
                .setVisibility(GcmHelper
                        .isPlayServicesAvailable(getActivity(), false) ? View.GONE
                        : View.VISIBLE);
        translateLayout = (LinearLayout) accountContentLayout
                .findViewById(R.id.fragment_settings_account_translate_layout);
        translateText = (TextView) translateLayout
                .findViewById(R.id.fragment_settings_account_translate);
        translateText.setTypeface(mediumTypefaceRoboto);
        translateSubText = (TextView) translateLayout
                .findViewById(R.id.fragment_settings_account_translate_sub);
        translateSubText.setTypeface(regularTypefaceRoboto);
        translateLayout.setOnClickListener(clickHandler);
        /*
         * Information content layout.
         */
        infoContentLayout = (LinearLayout) parentView
                .findViewById(R.id.fragment_settings_info_content_layout);
        infoContentLayout.setVisibility(View.VISIBLE);
        /*
         * Terms and conditions field.
         */
        final TextView aboutApp = (TextView) parentView
                .findViewById(R.id.fragment_settings_termsandconditions);
        aboutApp.setTypeface(mediumTypefaceRoboto);
        aboutApp.setOnClickListener(clickHandler);
        /*
         * Open source licenses details field.
         */
        final TextView openSourceLicenses = (TextView) parentView
                .findViewById(R.id.fragment_settings_oss_licenses);
        openSourceLicenses.setTypeface(mediumTypefaceRoboto);
        openSourceLicenses.setOnClickListener(clickHandler);

        updateText = (TextView) infoContentLayout
                .findViewById(R.id.fragment_settings_update);
        updateText.setTypeface(mediumTypefaceRoboto);
        updateText.setOnClickListener(clickHandler);
        // Same rule as the beta entry: the update entry is visible only without Play Services.
        updateText
                .setVisibility(GcmHelper
                        .isPlayServicesAvailable(getActivity(), false) ? View.GONE
                        : View.VISIBLE);
        /*
         * Build version details layout.
         */
        final LinearLayout buildIdLayout = (LinearLayout) infoContentLayout
                .findViewById(R.id.fragment_settings_build_layout);
        buildIdLayout.setOnClickListener(clickHandler);
        buildIdText = (TextView) buildIdLayout
                .findViewById(R.id.fragment_settings_build_id);
        buildIdText.setTypeface(mediumTypefaceRoboto);
        buildIdSubText = (TextView) buildIdLayout
                .findViewById(R.id.fragment_settings_build_id_sub);
        buildIdSubText.setTypeface(regularTypefaceRoboto);
        final String versionName = MxmApplication.getVersionString();
        // Concatenating with "" makes a null version string appear as the text "null" rather than
        // blank.
        buildIdSubText.setText(versionName + "");
    }

    /**
     * Called once the hosting activity has been created; shows the content
     * and restores the scroll position.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after the activity exists, so getView is available when the scroll restore
        // posts to it.
        showContentAndRestoreScroll();

    }

    /**
     * This call will be triggered whenever the fragment is on pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            // Caught because the content view may be missing or may not be a ScrollView at pause
            // time. The previously stored scrollY is then kept.
            scrollY = getScrollView().getScrollY();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // The easter egg is only armed when the version name is "6.6.6".
        if (!TextUtils.isEmpty("6.6.6")
                && !TextUtils.equals("6.6.6", MxmApplication.getVersionName())) {
            // -1 disarms the counter. onClick only counts while it is above zero, so taps on the
            // build row do nothing.
            easterEggCount = -1;
        } else {
            // Reset on every resume, so a partial count never carries over. From 7, taps 1-2 are
            // silent (6, 5), taps 3-6 show a countdown of 4 to 1, and tap 7 reaches 0.
            easterEggCount = 7;
        }

    }

    /**
     * Called to retrieve per-instance state from an fragment before being
     * killed so that the state can be restored in
     * {@link Fragment#onCreate(Bundle)} or
     * {@link Fragment#onActivityCreated(Bundle)} or in
     * {@link Fragment#onCreateView(LayoutInflater, ViewGroup, Bundle)}
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        try {
            // Writes -1 when no position was captured, and onCreate restores that as "do not
            // scroll".
            outState.putInt("mLastScrollY", scrollY);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Shows the contents of the fragment and restores the scroll position.
     */
    public void showContentAndRestoreScroll() {
        showContent();
        // Reset scroll position.
        if (scrollY != -1) {
            // Posted so the scroll runs after the pending layout pass. ScrollView clamps scrollTo
            // to its child's size, so scrolling before measurement would end at 0.
            getView().post(new Runnable() {
                @Override
                public void run() {
                    // The view may already be gone when the runnable runs.
                    if (getScrollView() != null) {
                        getScrollView().scrollTo(0, scrollY);
                    }
                }
            });
        }

    }

    /**
     * Get the contents view i.e the scrollview of the fragment.
     * 
     * @return ScrollView.
     */
    public ScrollView getScrollView() {
        return (ScrollView) getContentView();
    }

    /**
     * Prepare the Screen's standard options menu. This is called right before
     * the menu is shown, every time it is shown. You can use this method to
     * efficiently enable/disable items or otherwise dynamically modify the
     * contents.
     * 
     * @param menu The options menu as last shown or first initialized by
     *            onCreateOptionsMenu().
     */
    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        // The media route button is hidden and removed before the base class prepares the rest of
        // the menu.
        final MenuItem mediaRouteMenuItem = menu
                .findItem(R.id.menu_media_route);
        if (mediaRouteMenuItem != null) {
            mediaRouteMenuItem.setVisible(false);
            menu.removeItem(R.id.menu_media_route);
        }

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Get the action bar title.
     * 
     * @return String, Name of the fragment.
     */
    @Override
    public String getActionBarTitle() {
        return getString(R.string.settings_information_info);
    }

    /**
     * Get Hosting activity instance.
     * 
     * @return SettingsActivity instance which contains this fragment.
     */
    public SettingsActivity getSettingsActivity() {
        return (SettingsActivity) super.getHostActivity();
    }

    /**
     * Get the TAG of the Fragment.
     * 
     * @return TAG of the fragment.
     */
    public static String getTAG() {
        // With a null id this returns the plain class name.
        return getTAG(null);
    }

    /**
     * Get the TAG of the Fragment.
     * 
     * @return TAG of the fragment.
     */
    public static String getTAG(final String id) {
        if (id != null) {
            // The id is appended with no separator; for example, id "2" gives "...HelpFragment2".
            return HelpFragment.class.getName() + id;
        }
        return HelpFragment.class.getName();
    }

    /**
     * A Class that is required to handle each click from each item that's
     * present in the settings.
     */
    class ClickHandler implements View.OnClickListener {

		/**
         * Handles the click events of each item of the settings.
         */
        @Override
        public void onClick(View v) {
            // A detached fragment cannot start activities or read resources, so clicks arriving
            // after detach are dropped.
            if (getActivity() == null) {
                return;
            }
            final int id = v.getId();
            if (id == R.id.fragment_settings_account_beta_layout) {
                final Intent featureIntent = new Intent(
                        Intent.ACTION_VIEW)
                        .setData(Uri
                                .parse("https://play.google.com/apps/testing/com.landalor.android.lyrify"));
                startActivity(featureIntent);
                return;
            } else if (id == R.id.fragment_settings_account_translate_layout) {
                final Intent featureIntent = new Intent(
                        Intent.ACTION_VIEW)
                        .setData(Uri
                                .parse("https://crowdin.net/project/musixmatch-android"));
                startActivity(featureIntent);
                return;
            } else if (id == R.id.fragment_settings_update) {
                try {
                    // The store app is tried first. A device without it throws
                    // ActivityNotFoundException and falls back to the web page for the same
                    // package.
                    startActivity(new Intent(
                            "android.intent.action.VIEW", Uri
                                    .parse("market://details?id="
                                            + MxmApplication.getOwnPackageName())));

                } catch (NullPointerException e) {
                    // A NullPointerException ends the click silently, with no web fallback.
                    return;
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(
                            "android.intent.action.VIEW",
                            Uri.parse("http://play.google.com/store/apps/details?id="
                                    + MxmApplication.getOwnPackageName())));
                }
                return;
            } else if (id == R.id.fragment_settings_build_layout) {
                // Counting happens only while armed. Once the counter reaches 0, further taps do
                // nothing until onResume rearms it.
                if (easterEggCount > 0) {
                    --easterEggCount;
                    if (easterEggCount == 0) {
                        if (easterEggToast != null) {
                            // Any countdown toast still showing is cancelled so it does not linger
                            // over the video.
                            easterEggToast.cancel();
                        }
                        try {
                            final Intent exampleIntent = new Intent(
                                    Intent.ACTION_VIEW);
                            exampleIntent
                                    .setData(Uri
                                            .parse("https://www.youtube.com/watch?v=WxnN05vOuSM"));
                            // Resolution is restricted to the YouTube app package, so no other app
                            // or browser is offered for this intent.
                            exampleIntent.setPackage(MusicPlayer.YOUTUBE
                                    .getBasePackageName());
                            ViewUtils.startActivitySafely(getActivity(),
                                    exampleIntent);
                            // A non-fatal report marking that the easter egg was triggered; it
                            // does not signal a failure.
                            CrashReporter
                                    .logException(new Exception(
                                            "Easter egg found!"));
                        } catch (final Exception e) {
                            e.printStackTrace();
                        }
                    } else if (easterEggCount > 0 && easterEggCount < 5) {
                        // Cancelling the previous toast keeps quick taps from queueing, so only
                        // the latest count is on screen.
                        if (easterEggToast != null) {
                            easterEggToast.cancel();
                        }
                        easterEggToast = Toast
                                .makeText(
                                        getActivity(),
                                        getResources()
                                                .getQuantityString(
                                                        R.plurals.show_easter_egg_countdown,
                                                        easterEggCount,
                                                        easterEggCount),
                                        Toast.LENGTH_SHORT);
                        easterEggToast.show();
                    }
                }
                return;

            } else if (id == R.id.fragment_settings_oss_licenses) {

                final Bundle licenseBundle = new Bundle();
                licenseBundle
                        .putString(
                                AboutFragment.EXTRA_TITLE,
                                getActivity()
                                        .getString(
                                                R.string.fragment_settings_oss_licenses));
                licenseBundle.putString(AboutFragment.EXTRA_URL,
                        AboutFragment.ossLicensesUrl);
                licenseBundle.putBoolean(
                        AboutFragment.EXTRA_OPEN_LINK_EXTERNAL, true);
                try {
                    // Navigation failures are logged and swallowed, so a failed transaction does
                    // not crash the click.
                    getSettingsActivity().switchPaneContent(
                            AboutFragment.class,
                            AboutFragment.getTAG(), true, licenseBundle);
                } catch (final Exception e) {
                    AppLogger.errorWithThrowable(HelpFragment.getTAG(),
                            e.getMessage(), e);
                }
                return;
            } else if (id == R.id.fragment_settings_termsandconditions) {
                ShareUtils.openTermsAndConditions(getActivity());
                return;
            }
        }
    }
}
