/*
 * Builds the settings list screen inside a SettingsActivity. Each row is wired to one shared click
 * listener, which opens a detail fragment, a permission screen, the store or an external page. The
 * debug checkboxes go to one shared checked-change listener, which writes DebugPreferences or
 * AppConfig. onViewCreated looks up and styles the views, onActivityCreated then calls refresh to
 * fill them from current state, and a broadcast receiver registered in onCreate and removed in
 * onDestroy redraws the premium rows on a config change. In multi-pane mode the chosen detail
 * fragment appears in a child container and updateSelection highlights the matching row, while
 * lastScrollY carries the scroll offset across pause and saved state until refresh reapplies it.
 */
package com.landalor.android.ui.fragment.settings;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.landalor.android.ui.fragment.mxm.MXMFragment;
import com.landalor.android.ui.lockscreen.LockscreenManager;
import com.landalor.android.vending.billing.util.MXMActiveProduct;

import app.ui.AnalyticsHelper2;
import app.ui.AppConfig;
import app.ui.MxmBaseActivity;
import app.ui.DebugPreferences;
import app.ui.DialogBuilder;
import app.ui.SupportReportHelper;
import app.ui.TypefaceHelper;
import app.ui.PremiumSettingsView;
import app.ui.AppLogger;
import app.ui.LoginActivity;
import app.ui.MusicIdChooser;
import app.ui.ServiceType;
import app.ui.NetworkUtils;
import app.ui.FloatingPermissionActivity;
import app.ui.StoreActivity;
import app.ui.InappHelper;
import app.ui.R;
import app.ui.ConfigManager;
import app.ui.StreamingManager;
import app.ui.SpotifyHelper3;
import app.ui.SettingsActivity;
import app.ui.UserAccountManager;
import app.ui.ViewUtils;
import app.ui.UiUtils;
import app.ui.FloatingPermissionService;
import app.ui.LockscreenPermissionActivity;
import app.ui.AppLauncher;

/**
 * The host must be a SettingsActivity, because getSettingsActivity casts the base host activity
 * and almost every lifecycle method and listener goes through that cast.
 */
public class SettingsFragment extends MXMFragment {
    private ViewGroup spotifyLayout;
    private TextView floatingSettingsTitle;
    private TextView myMusicTitle;
    private LinearLayout myMusicLayout;
    private View premiumView;
    private LinearLayout lockscreenLayout;
    private LinearLayout floatingSettingsLayout;
    private LinearLayout shareOptionsLayout;
    private LinearLayout generalContentLayout;
    private LinearLayout notificationLayout;
    private TextView shareOptionsTitle;
    private TextView notificationTitle;
    private TextView lockscreenTitle;
    private TextView debugHeader;
    private LinearLayout deviceLayout;
    private LinearLayout debugContentLayout;
    private FrameLayout childContainer;
    private TextView deviceTitle;
    private TextView aboutHeader;
    private ViewStub getPremiumStub;
    private CompoundButton musicIdStreamingCheckbox;
    private LinearLayout musicIdStreamingLayout;
    private TextView musicIdStreamingText;
    private PremiumSettingsView getPremiumView;
    private CompoundButton apiDebugCheckbox;
    private ScrollView scrollView;
    private CompoundButton syncatoreDebugCheckbox;
    private CompoundButton appDebugCheckbox;
    private LinearLayout musicIdChooserLayout;
    private CompoundButton musicId16kCheckbox;
    private TextView musicIdChooserValue;
    private TextView musicIdChooserTitle;
    private TextView internalProviderTitle;
    private LinearLayout internalProviderLayout;
    private TextView internalProviderValue;
    private ViewStub premiumStub;
    private TextView generalHeader;
    private ViewGroup premiumLayout;
    private TextView spotifyStatus;
    private View premiumSeparator;
    /**
     * Each listener is a single instance shared by many rows or checkboxes, and it tells them
     * apart by the view id it receives.
     */
    private SettingsFragment.DebugCheckedChangeListener checkedChangeListener = new SettingsFragment.DebugCheckedChangeListener();
    private SettingsFragment.SettingsClickListener clickListener = new SettingsFragment.SettingsClickListener();
    /**
     * Registered on the host activity in onCreate and unregistered in onDestroy, so registration
     * and removal happen once each per fragment instance, independent of how often the view is
     * recreated.
     */
    private ConfigChangedReceiver configChangedReceiver = new ConfigChangedReceiver();
    /**
     * -1 means no known scroll position, and refresh only restores the offset when the field holds
     * something else. It is set from saved state in onCreate and from the scroll view in onPause.
     */
    protected int lastScrollY = -1;

    @Override
    public MxmBaseActivity getHostActivity() {
        // Narrows the host type to SettingsActivity, so every call to getHostActivity in this
        // fragment returns the cast activity.
        return getSettingsActivity();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Needed so that onPrepareOptionsMenu is called and can remove the media route item.
        setHasOptionsMenu(true);
        if (bundle != null) {
            // Reads the key written by onSaveInstanceState; the value is only applied later by
            // refresh, once the view exists.
            lastScrollY = bundle.getInt("mLastScrollY");
        }
        // The receiver lives as long as the fragment instance, not the view, so config broadcasts
        // can update the premium rows even between view recreations.
        getHostActivity().registerReceiver(configChangedReceiver, new IntentFilter("actionconfigchanged"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        // Inflates fragment_settings through the base builder; all view lookups wait until
        // onViewCreated.
        return new MXMFragment.Builder().withLayout(R.layout.fragment_settings).build(getHostActivity(), group);
    }

    @Override
    public void onViewCreated(View createdView, Bundle savedInstanceState) {
        super.onViewCreated(createdView, savedInstanceState);
        // Both typefaces are loaded once and reused: medium for titles and headers, regular for
        // subtitles and values.
        Typeface regularTypeface = TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(getHostActivity());
        Typeface mediumTypeface = TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getHostActivity());
        View view = getView();
        scrollView = (ScrollView) view.findViewById(R.id.fragment_settings_main);
        childContainer = (FrameLayout) view.findViewById(R.id.fragment_settings_child_container);
        // The child container exists only in the two-pane layout. For example, a 1080 px portrait
        // width gives (int)(1080 * 0.33) = 356 px for the list, and a 1920 px landscape width
        // gives (int)(1920 * 0.4) = 768 px.
        if (childContainer != null) {
            // Two-pane layout: the settings list takes only part of the screen width
            scrollView.getLayoutParams().width = (int) (ViewUtils.getScreenWidth((Context) getHostActivity())
                    * (ViewUtils.isLandscape(getHostActivity()) ? 0.4 : 0.33));
        }
        generalHeader = (TextView) view.findViewById(R.id.fragment_settings_general_header);
        generalHeader.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getHostActivity()));
        debugHeader = (TextView) view.findViewById(R.id.fragment_settings_debug_header);
        debugHeader = (TextView) view.findViewById(R.id.fragment_settings_debug_header);
        debugHeader.setTypeface(mediumTypeface);
        aboutHeader = (TextView) view.findViewById(R.id.fragment_settings_about_header);
        aboutHeader.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getHostActivity()));
        getPremiumStub = (ViewStub) view.findViewById(R.id.fragment_settings_get_premium_stub);
        premiumStub = (ViewStub) view.findViewById(R.id.fragment_settings_premium_stub);
        // Both stub views start as null; updatePremiumViews inflates and stores whichever one the
        // current purchase state calls for.
        getPremiumView = null;
        premiumView = null;
        generalContentLayout = (LinearLayout) view.findViewById(R.id.fragment_settings_general_content_layout);
        premiumLayout = (ViewGroup) view.findViewById(R.id.fragment_settings_premium_layout);
        premiumSeparator = view.findViewById(R.id.fragment_settings_premium_separator);
        TextView premiumTitle = (TextView) premiumLayout.findViewById(R.id.fragment_settings_premium);
        TextView premiumSubtitle = (TextView) premiumLayout.findViewById(R.id.fragment_settings_premium_sub);
        premiumTitle.setTypeface(mediumTypeface);
        premiumSubtitle.setTypeface(regularTypeface);
        // The premium row, the get-premium view and the premium stub view all end up in the store
        // branch of SettingsClickListener.
        premiumLayout.setOnClickListener(clickListener);
        spotifyLayout = (ViewGroup) view.findViewById(R.id.fragment_settings_spotify_layout);
        // The Spotify row and its separator are hidden together when
        // the service is unavailable.
        spotifyLayout.setVisibility(SpotifyHelper3.isSpotifyAvailable(getHostActivity(), ServiceType.SPOTIFY) ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.fragment_settings_spotify_separator)
                .setVisibility(SpotifyHelper3.isSpotifyAvailable(getHostActivity(), ServiceType.SPOTIFY) ? View.VISIBLE : View.GONE);
        ((TextView) spotifyLayout.findViewById(R.id.fragment_settings_spotify)).setTypeface(mediumTypeface);
        ((TextView) spotifyLayout.findViewById(R.id.fragment_settings_spotify_sub)).setTypeface(regularTypeface);
        spotifyStatus = (TextView) spotifyLayout.findViewById(R.id.fragment_settings_spotify_status);
        spotifyStatus.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getHostActivity()));
        spotifyLayout.setOnClickListener(clickListener);
        myMusicLayout = (LinearLayout) generalContentLayout.findViewById(R.id.fragment_settings_mymusic_layout);
        myMusicTitle = (TextView) myMusicLayout.findViewById(R.id.fragment_settings_mymusic);
        ((TextView) myMusicLayout.findViewById(R.id.fragment_settings_mymusic_sub)).setTypeface(regularTypeface);
        myMusicTitle.setTypeface(mediumTypeface);
        myMusicLayout.setOnClickListener(clickListener);
        // The My Music row and its separator are always hidden here. The row still keeps its
        // listener and is still highlighted by updateSelection, and refresh opens
        // MyMusicSettingsFragment by default in multi-pane mode.
        myMusicLayout.setVisibility(View.GONE);
        generalContentLayout.findViewById(R.id.fragment_settings_my_music_separator).setVisibility(View.GONE);
        floatingSettingsLayout = (LinearLayout) generalContentLayout.findViewById(R.id.fragment_settings_floating_settings_layout);
        floatingSettingsTitle = (TextView) floatingSettingsLayout.findViewById(R.id.fragment_settings_floating_settings);
        ((TextView) floatingSettingsLayout.findViewById(R.id.fragment_settings_floating_settings_sub)).setTypeface(regularTypeface);
        floatingSettingsTitle.setTypeface(mediumTypeface);
        floatingSettingsLayout.setOnClickListener(clickListener);
        lockscreenLayout = (LinearLayout) generalContentLayout.findViewById(R.id.fragment_settings_lockscreen_layout);
        lockscreenTitle = (TextView) lockscreenLayout.findViewById(R.id.fragment_settings_lockscreen_settings);
        ((TextView) lockscreenLayout.findViewById(R.id.fragment_settings_lockscreen_sub)).setTypeface(regularTypeface);
        lockscreenTitle.setTypeface(mediumTypeface);
        lockscreenLayout.setOnClickListener(clickListener);
        notificationLayout = (LinearLayout) generalContentLayout.findViewById(R.id.fragment_settings_notification_manage_layout);
        notificationTitle = (TextView) notificationLayout.findViewById(R.id.fragment_settings_notification_manage);
        ((TextView) notificationLayout.findViewById(R.id.fragment_settings_notification_manage_sub)).setTypeface(regularTypeface);
        notificationTitle.setTypeface(mediumTypeface);
        notificationLayout.setOnClickListener(clickListener);
        shareOptionsLayout = (LinearLayout) generalContentLayout.findViewById(R.id.fragment_settings_share_options_layout);
        shareOptionsTitle = (TextView) shareOptionsLayout.findViewById(R.id.fragment_settings_share_options);
        ((TextView) shareOptionsLayout.findViewById(R.id.fragment_settings_share_options_sub)).setTypeface(regularTypeface);
        shareOptionsTitle.setTypeface(mediumTypeface);
        shareOptionsLayout.setOnClickListener(clickListener);
        deviceLayout = (LinearLayout) generalContentLayout.findViewById(R.id.fragment_settings_device_layout);
        // The device title and subtitle are looked up in the general content layout rather than in
        // deviceLayout, which depends on those ids being unique inside it.
        deviceTitle = (TextView) generalContentLayout.findViewById(R.id.fragment_settings_device);
        deviceTitle.setTypeface(mediumTypeface);
        ((TextView) generalContentLayout.findViewById(R.id.fragment_settings_device_sub)).setTypeface(regularTypeface);
        deviceLayout.setOnClickListener(clickListener);
        debugContentLayout = (LinearLayout) view.findViewById(R.id.fragment_settings_debug_content_layout);
        musicIdStreamingLayout = (LinearLayout) debugContentLayout.findViewById(R.id.fragment_settings_musicidstreaming_content);
        (musicIdStreamingText = (TextView) musicIdStreamingLayout.findViewById(R.id.fragment_settings_musicidstreaming_text)).setTypeface(mediumTypeface);
        // Looked up from the whole view, unlike the other debug checkboxes, which come from
        // debugContentLayout.
        musicIdStreamingCheckbox = (CompoundButton) view.findViewById(R.id.fragment_settings_musicidstreaming_checkbox);
        // The shared listener also fires when refresh calls setChecked with a value different from
        // the current one, not only on user taps.
        musicIdStreamingCheckbox.setOnCheckedChangeListener(checkedChangeListener);
        syncatoreDebugCheckbox = (CompoundButton) debugContentLayout.findViewById(R.id.fragment_settings_syncatore_debug_checkbox);
        ((TextView) debugContentLayout.findViewById(R.id.fragment_settings_syncatore_debug_text)).setTypeface(mediumTypeface);
        syncatoreDebugCheckbox.setOnCheckedChangeListener(checkedChangeListener);
        appDebugCheckbox = (CompoundButton) debugContentLayout.findViewById(R.id.fragment_settings_app_debug_checkbox);
        ((TextView) debugContentLayout.findViewById(R.id.fragment_settings_app_debug_text)).setTypeface(mediumTypeface);
        appDebugCheckbox.setOnCheckedChangeListener(checkedChangeListener);
        apiDebugCheckbox = (CompoundButton) debugContentLayout.findViewById(R.id.fragment_settings_api_debug_checkbox);
        ((TextView) debugContentLayout.findViewById(R.id.fragment_settings_api_debug_text)).setTypeface(mediumTypeface);
        apiDebugCheckbox.setOnCheckedChangeListener(checkedChangeListener);
        musicId16kCheckbox = (CompoundButton) debugContentLayout.findViewById(R.id.fragment_settings_musicid_16k_checkbox);
        ((TextView) debugContentLayout.findViewById(R.id.fragment_settings_musicid_16k_text)).setTypeface(mediumTypeface);
        musicId16kCheckbox.setOnCheckedChangeListener(checkedChangeListener);
        // The chooser views are only looked up when music ID is available, so musicIdChooserValue
        // and musicIdChooserTitle stay null otherwise; refresh repeats the same check before
        // touching them.
        if (MusicIdChooser.isMusicIdAvailable()) {
            musicIdChooserLayout = (LinearLayout) view.findViewById(R.id.fragment_settings_musicidchooser_content_layout);
            musicIdChooserLayout.setOnClickListener(MusicIdChooser.createChooserClickListener(getHostActivity(), new MusicIdChooser.ChooserCallback() {
                @Override
                public void onSelected() {
                    // Reads the stored index back after the choice is made and shows its app name,
                    // so the label always reflects what the chooser saved.
                    SettingsFragment.this.musicIdChooserValue.setText(
                            MusicIdChooser.getAppName(MusicIdChooser.getSelectedIndex(SettingsFragment.this.getHostActivity())));
                }
            }));
            (musicIdChooserTitle = (TextView) musicIdChooserLayout.findViewById(R.id.fragment_settings_musicidchooser_text)).setTypeface(mediumTypeface);
            (musicIdChooserValue = (TextView) musicIdChooserLayout.findViewById(R.id.fragment_settings_musicidchooser_text2)).setTypeface(regularTypeface);
            musicIdChooserLayout.setVisibility(View.VISIBLE);
            view.findViewById(R.id.fragment_settings_musicidchooser_separator).setVisibility(View.VISIBLE);
        }
        internalProviderLayout = (LinearLayout) view.findViewById(R.id.fragment_settings_musicid_intenal_provider_content_layout);
        internalProviderTitle = (TextView) internalProviderLayout.findViewById(R.id.fragment_settings_musicid_intenal_provider_text);
        internalProviderTitle.setTypeface(mediumTypeface);
        internalProviderValue = (TextView) internalProviderLayout.findViewById(R.id.fragment_settings_musicid_intenal_provider_text2);
        internalProviderValue.setTypeface(regularTypeface);
        internalProviderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                // The first entry is a plain label, not a service name. Picking it stores that
                // literal text as the provider, and refresh later shows the stored text unchanged.
                CharSequence[] providers = {"Default (config)", ServiceType.GRACENOTE.getServiceName(), ServiceType.ACRCLOUD.getServiceName()};
                DialogBuilder.Builder builder = new DialogBuilder.Builder(SettingsFragment.this.getHostActivity());
                builder.setTitle("Internal MusicID provider");
                builder.setItems(providers, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index of the tapped entry, 0 to 2, matching the providers
                        // array built above.
                        String provider = String.valueOf(providers[which]);
                        DebugPreferences.getInstance(SettingsFragment.this.getHostActivity()).setMusicIdInternalProvider(provider);
                        SettingsFragment.this.internalProviderValue.setText(provider);
                    }
                });
                builder.create().show();
            }
        });
        View debugSeparator = view.findViewById(R.id.debug_separator);
        // The debug section starts hidden in every build, and only the long press below can show
        // it.
        debugContentLayout.setVisibility(View.GONE);
        debugHeader.setVisibility(View.GONE);
        debugSeparator.setVisibility(View.GONE);
        musicIdStreamingLayout.setVisibility(View.GONE);
        TextView aboutView = (TextView) getView().findViewById(R.id.fragment_settings_about);
        aboutView.setTypeface(mediumTypeface);
        aboutView.setOnClickListener(clickListener);
        // The toggle is attached only in debug-enabled, non-release builds, so in any other build
        // the debug section stays hidden.
        if (AppConfig.isDebugEnabled() && !AppConfig.isReleaseBuild()) {
            // Long press on "about" toggles the hidden debug section
            aboutView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View clicked) {
                    // isShown is true only when the view and all its ancestors are visible, so
                    // each view is flipped from its current on-screen state; the debug separator
                    // is not toggled and stays hidden.
                    SettingsFragment.this.debugContentLayout.setVisibility(SettingsFragment.this.debugContentLayout.isShown() ? View.GONE : View.VISIBLE);
                    SettingsFragment.this.debugHeader.setVisibility(SettingsFragment.this.debugHeader.isShown() ? View.GONE : View.VISIBLE);
                    // Returning true consumes the long press, so the regular click that opens the
                    // help screen does not also run.
                    return true;
                }
            });
        }
        TextView helpCenterView;
        // The help center and feedback entries are plain text views handled by the shared click
        // listener.
        TextView helpCenterButton = helpCenterView = (TextView) getView().findViewById(R.id.fragment_settings_help_center);
        helpCenterView.setTypeface(mediumTypeface);
        helpCenterButton.setOnClickListener(clickListener);
        TextView feedbackView;
        TextView feedbackButton = feedbackView = (TextView) getView().findViewById(R.id.fragment_settings_feedback);
        feedbackView.setTypeface(mediumTypeface);
        feedbackButton.setOnClickListener(clickListener);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // refresh needs both the views from onViewCreated and the SettingsActivity host, so it
        // runs here rather than in onCreate.
        refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Persists AppConfig whenever the fragment leaves the foreground, covering the streaming
        // value written by the checkbox listener.
        AppConfig.getInstance().save();
        try {
            // getScrollView returns null if the view was never created, so getScrollY would throw;
            // the catch keeps onPause from failing in that case.
            lastScrollY = getScrollView().getScrollY();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate on the same host activity.
        getHostActivity().unregisterReceiver(configChangedReceiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (getHostActivity() != null) {
            // Every result goes to the Facebook handler first, whatever its request code.
            getSettingsActivity().getFacebook().onActivityResult(requestCode, resultCode, intent);
            // Request code 206: once an account is selected, the Spotify login launches if service
            // 1 is still unsupported, otherwise only the status row is updated; with no selected
            // account nothing else happens. Request code 207 only updates the status.
            if (requestCode == 206) {
                if (UserAccountManager.hasSelectedAccount(getHostActivity())) {
                    if (!StreamingManager.getInstance().isServiceSupported(1, getHostActivity())) {
                        SpotifyHelper3.launchLogin(getHostActivity());
                    } else {
                        updateSpotifyStatus();
                    }
                }
            } else if (requestCode == 207) {
                updateSpotifyStatus();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        try {
            // If the scroll view is null, the exception is printed and no offset is stored.
            // onCreate then reads the missing key as 0, which refresh applies as a scroll to the
            // top.
            bundle.putInt("mLastScrollY", getScrollView().getScrollY());
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onSaveInstanceState(bundle);
    }

    @Override
    public boolean onBackPressed() {
        try {
            // In multi-pane mode the visible detail fragment decides how back is handled, and its
            // answer is returned directly. With no child fragment, a single pane, or an exception,
            // the base class handles it.
            if (getSettingsActivity() != null && getSettingsActivity().isMultiPane()) {
                MXMFragment fragment = (MXMFragment) getChildFragmentManager().findFragmentById(R.id.fragment_settings_child_container);
                if (fragment != null) {
                    return fragment.onBackPressed();
                }
            }
        } catch (Exception e) {
            AppLogger.errorWithThrowable(getTAG(), e.getMessage(), e);
        }
        return super.onBackPressed();
    }

    @Override
    public String getActionBarTitle() {
        return getString(R.string.actionbar_title_settings);
    }

    public ScrollView getScrollView() {
        return scrollView;
    }

    public void refresh() {
        // On first display in multi-pane mode with no child yet, My Music settings are opened and
        // updateSelection receives null. Null also marks the My Music row, so the highlight
        // matches the pane being shown.
        if (getSettingsActivity().isMultiPane()) {
            MXMFragment fragment = (MXMFragment) getChildFragmentManager().findFragmentById(R.id.fragment_settings_child_container);
            if (fragment == null) {
                getSettingsActivity().showFragment(MyMusicSettingsFragment.class, MyMusicSettingsFragment.getTAG());
            }
            updateSelection(fragment != null ? fragment.getClass() : null);
        }
        // The premium rows are redrawn on every refresh as well as on each config broadcast.
        updatePremiumViews();
        // Service 1 being supported selects the logged-in text; otherwise the logged-out text is
        // shown.
        spotifyStatus.setText(StreamingManager.getInstance().isServiceSupported(1, getSettingsActivity())
                ? R.string.settings_spotify_logged_in : R.string.settings_spotify_logged_out);
        // Config entry 22 supplies both the label and the checkbox state. The state value must be
        // a non-null Boolean for the unboxing cast on the next line.
        musicIdStreamingText.setText(AppConfig.getInstance().getLabel(22));
        // If this changes the checkbox, DebugCheckedChangeListener writes the same value back to
        // entry 22.
        musicIdStreamingCheckbox.setChecked((Boolean) AppConfig.getInstance().getValue(22));
        // The debug checkboxes are only synced in debug-enabled builds; otherwise they keep their
        // layout defaults inside the hidden section.
        if (AppConfig.isDebugEnabled()) {
            syncatoreDebugCheckbox.setChecked(DebugPreferences.getInstance(getHostActivity()).isSyncatoreDebug());
            apiDebugCheckbox.setChecked(DebugPreferences.getInstance(getHostActivity()).isApiDebug());
            musicId16kCheckbox.setChecked(DebugPreferences.getInstance(getHostActivity()).isMusicIdForce16k());
            appDebugCheckbox.setChecked(DebugPreferences.getInstance(getHostActivity()).isApplicationDebug());
            internalProviderValue.setText(DebugPreferences.getInstance(getHostActivity()).getMusicIdInternalProvider()
);
            // musicIdChooserValue only exists when music ID was available in onViewCreated, hence
            // the same check here.
            if (MusicIdChooser.isMusicIdAvailable()) {
                int selected = MusicIdChooser.getSelectedIndex(getHostActivity());
                musicIdChooserValue.setText(MusicIdChooser.getAppName(selected));
            }
        }
        updateActionBar();
        // The scroll is posted so it runs after the pending layout pass, when the content height
        // is known; an earlier scrollTo may be clamped by a child that has not been measured yet.
        // For example, lastScrollY 640 brings the list back to y = 640.
        if (lastScrollY != -1) {
            getView().post(new Runnable() {
                @Override
                public void run() {
                    // The view may be gone by the time the runnable runs, so the scroll view is
                    // checked again at that point.
                    if (SettingsFragment.this.getScrollView() != null) {
                        SettingsFragment.this.getScrollView().scrollTo(0, SettingsFragment.this.lastScrollY);
                    }
                }
            });
        }
    }

    public SettingsActivity getSettingsActivity() {
        // Casts the host returned by the base class, which requires the fragment to sit inside a
        // SettingsActivity.
        return (SettingsActivity) super.getHostActivity();
    }

    /**
     * Highlights the row whose detail fragment is shown, in multi-pane mode only; in a single pane
     * nothing changes.
     */
    public void updateSelection(Class<? extends MXMFragment> fragmentClass) {
        try {
            if (!getSettingsActivity().isMultiPane()) {
                return;
            }
            // The non-short-circuit | gives the same result as || here, since every operand is a
            // plain comparison. Null counts as My Music because refresh opens that fragment when
            // no child exists. For example, BlacklistSettingsFragment selects My Music,
            // LastfmSettingsFragment selects share options, and HelpFragment matches no group, so
            // every row is cleared.
            boolean myMusicSelected = fragmentClass == null | fragmentClass == MyMusicSettingsFragment.class
                    | fragmentClass == MyMusicOrderSettingsFragment.class
                    | fragmentClass == BlacklistSettingsFragment.class | fragmentClass == HeadsetSettingsFragment.class;
            boolean shareSelected = fragmentClass == ShareOptionsFragment.class
                    | fragmentClass == SpotifySettingsFragment.class
                    | fragmentClass == TwitterSettingsFragment.class | fragmentClass == LastfmSettingsFragment.class;
            boolean lockscreenSelected = fragmentClass == LockscreenSettingsFragment.class;
            boolean floatingSelected = fragmentClass == FloatingLyricsOptionsFragment.class;
            boolean notificationSelected = fragmentClass == NotificationSettingsFragment.class;
            boolean deviceSelected = fragmentClass == DevicesSettingsFragment.class;
            // Each row is checked for null separately, since this can run before the views are
            // looked up.
            if (myMusicLayout != null) {
                myMusicLayout.setSelected(myMusicSelected);
            }
            if (notificationLayout != null) {
                notificationLayout.setSelected(notificationSelected);
            }
            if (shareOptionsLayout != null) {
                shareOptionsLayout.setSelected(shareSelected);
            }
            if (floatingSettingsLayout != null) {
                floatingSettingsLayout.setSelected(floatingSelected);
            }
            if (lockscreenLayout != null) {
                lockscreenLayout.setSelected(lockscreenSelected);
            }
            if (deviceLayout != null) {
                deviceLayout.setSelected(deviceSelected);
            }
        } catch (Exception e) {
            // Failures are logged here and never reach the click or refresh caller.
            AppLogger.errorWithThrowable(getTAG(), e.getMessage(), e);
        }
    }

    public void updateSpotifyStatus() {
        // Queries the live state rather than trusting the caller, so both branches of
        // onActivityResult share one check.
        boolean connected = StreamingManager.getInstance().isServiceSupported(1, getHostActivity());
        spotifyStatus.setText(connected ? R.string.settings_spotify_logged_in : R.string.settings_spotify_logged_out);
        if (connected) {
            // The toast only appears on a connected result; an unsuccessful login just leaves the
            // logged-out text.
            Toast.makeText(getHostActivity(), getString(R.string.account_linked, new Object[]{"Spotify"}), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows either the premium block, with its renew date, or the get-premium promo. When the user
     * is neither premium nor able to purchase, both branches are skipped and the views keep their
     * previous state.
     */
    private void updatePremiumViews() {
        if (InappHelper.isPremium()) {
            // If the stub yields no view, the method returns before touching any other view, so
            // the earlier state remains.
            premiumView = UiUtils.inflateStub(getView(), premiumStub);
            if (premiumView == null) {
                return;
            }
            MXMActiveProduct product = MXMActiveProduct.getCurrent();
            // With no current product, the renew-date line keeps its layout default visibility.
            if (product != null) {
                TextView expireDate = (TextView) premiumView.findViewById(R.id.view_stub_premium_settings_expire_date);
                expireDate.setText(String.format("%s: %s", getString(R.string.fragment_settings_premium_renew_date), product.getRenewDate()));
                // 0 is View.VISIBLE and 8 is View.GONE. The premium row and separator are shown
                // only in the premium branch and hidden in the purchase branch.
                expireDate.setVisibility(0);
            }
            premiumView.setOnClickListener(clickListener);
            premiumView.setVisibility(0);
            if (getPremiumView != null) {
                getPremiumView.setVisibility(8);
            }
            premiumLayout.setVisibility(0);
            premiumSeparator.setVisibility(0);
        } else if (InappHelper.canPurchase(getHostContext())) {
            // Same stub pattern for the promo. Any premium view inflated earlier is hidden, so the
            // two blocks never show together after this call.
            getPremiumView = (PremiumSettingsView) UiUtils.inflateStub(getView(), getPremiumStub);
            if (getPremiumView == null) {
                return;
            }
            getPremiumView.setOnClickListener(clickListener);
            getPremiumView.setVisibility(0);
            if (premiumView != null) {
                premiumView.setVisibility(8);
            }
            premiumLayout.setVisibility(8);
            premiumSeparator.setVisibility(8);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The media route item, if the host added one, is hidden and removed before the base class
        // prepares the menu.
        MenuItem item = menu.findItem(R.id.menu_media_route);
        if (item != null) {
            item.setVisible(false);
            menu.removeItem(R.id.menu_media_route);
        }
        super.onPrepareOptionsMenu(menu);
    }

    public static String getTAG() {
        return getTAG(null);
    }

    /**
     * Builds a fragment tag from the fully qualified class name: a suffix such as "_2" is appended
     * directly, and null gives the bare class name.
     */
    public static String getTAG(String suffix) {
        if (suffix != null) {
            return SettingsFragment.class.getName() + suffix;
        }
        return SettingsFragment.class.getName();
    }

    /**
     * Maps each debug checkbox id to one preference; ids it does not recognise fall through and
     * are ignored.
     */
    class DebugCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        private DebugCheckedChangeListener() {}

        @Override
        public void onCheckedChanged(CompoundButton button, boolean checked) {
            DebugPreferences preferences = DebugPreferences.getInstance(SettingsFragment.this.getHostActivity());
            int id = button.getId();
            if (id == R.id.fragment_settings_app_debug_checkbox) {
                // Writing and toasting only when the stored value differs keeps refresh's
                // setChecked calls silent when they match the saved state.
                if (preferences.isApplicationDebug() != checked) {
                    preferences.setApplicationDebug(checked);
                    if (checked) {
                        Toast.makeText(SettingsFragment.this.getHostActivity(), "Application debug mode enabled.", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(SettingsFragment.this.getHostActivity(), "Application debug mode disabled.", Toast.LENGTH_SHORT).show();
                    }
                }
                return;
            }
            if (id == R.id.fragment_settings_api_debug_checkbox) {
                if (preferences.isApiDebug() != checked) {
                    preferences.setApiDebug(checked);
                    if (checked) {
                        Toast.makeText(SettingsFragment.this.getHostActivity(), "API debug mode enabled.", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(SettingsFragment.this.getHostActivity(), "API debug mode disabled.", Toast.LENGTH_SHORT).show();
                    }
                }
                return;
            }
            if (id == R.id.fragment_settings_musicid_16k_checkbox) {
                if (preferences.isMusicIdForce16k() != checked) {
                    preferences.setMusicIdForce16k(checked);
                    if (checked) {
                        Toast.makeText(SettingsFragment.this.getHostActivity(),
                                "MusicID 16K Sample Rate Enabled after app restart", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(SettingsFragment.this.getHostActivity(),
                                "MusicID 16K Sample Rate Disabled after app restart", Toast.LENGTH_SHORT).show();
                    }
                }
                return;
            }
            if (id == R.id.fragment_settings_syncatore_debug_checkbox) {
                // Unlike the other cases, this preference is written unconditionally; only the
                // toast depends on whether the value changed.
                boolean wasChecked = preferences.isSyncatoreDebug();
                preferences.setSyncatoreDebug(checked);
                if (wasChecked != checked) {
                    if (checked) {
                        Toast.makeText(SettingsFragment.this.getHostActivity(), "Syncatore debug mode enabled. Restart app", Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        Toast.makeText(SettingsFragment.this.getHostActivity(), "Syncatore debug mode disabled. Restart app", Toast.LENGTH_SHORT)
                                .show();
                    }
                }
                return;
            }
            if (id == R.id.fragment_settings_musicidstreaming_checkbox) {
                // The streaming checkbox writes config entry 22 without a toast, and onPause later
                // saves AppConfig.
                AppConfig.getInstance().setValue(22, Boolean.valueOf(checked), false);
                return;
            }
        }
    }

    /**
     * Dispatches every row click by view id. Most rows open a detail fragment through showFragment
     * and then call updateSelection, so the highlight follows the click.
     */
    class SettingsClickListener implements View.OnClickListener {
        private SettingsClickListener() {}

        @Override
        public void onClick(View view) {
            // Clicks arriving while there is no host are ignored, since every branch needs it.
            if (SettingsFragment.this.getHostActivity() == null) {
                return;
            }
            try {
                int id = view.getId();
                if (id == R.id.fragment_settings_about) {
                    SettingsFragment.this.getSettingsActivity().showFragment(HelpFragment.class, HelpFragment.getTAG());
                    SettingsFragment.this.updateSelection(HelpFragment.class);
                } else if (id == R.id.fragment_settings_device_layout) {
                    SettingsFragment.this.getSettingsActivity().showFragment(DevicesSettingsFragment.class, DevicesSettingsFragment.getTAG());
                    SettingsFragment.this.updateSelection(DevicesSettingsFragment.class);
                } else if (id == R.id.fragment_settings_floating_settings_layout) {
                    // If the floating view needs a permission, the permission screen opens
                    // instead, and the selection highlight is left unchanged.
                    if (FloatingPermissionActivity.needsPermission(SettingsFragment.this.getHostContext())) {
                        FloatingPermissionActivity.launch(SettingsFragment.this.getHostContext(), FloatingPermissionService.Entrypoint.SETTING);
                    } else {
                        SettingsFragment.this.getSettingsActivity()
                                .showFragment(FloatingLyricsOptionsFragment.class, FloatingLyricsOptionsFragment.getTAG());
                        SettingsFragment.this.updateSelection(FloatingLyricsOptionsFragment.class);
                    }
                } else if (id == R.id.fragment_settings_lockscreen_layout) {
                    // Three cases are possible. With no lockscreen permission and the lockscreen
                    // disabled, the permission screen opens. Otherwise, with the external-app flag
                    // on, the lockscreen disabled and the external app installed, permission is
                    // checked again before opening either the permission screen or the external
                    // app. Every remaining case opens LockscreenSettingsFragment, for example when
                    // the lockscreen is already enabled.
                    if (!LockscreenManager.canShowLockscreenSafe(SettingsFragment.this.getHostContext())
                            && !LockscreenManager.isLockscreenEnabled(SettingsFragment.this.getHostContext())) {
                        LockscreenPermissionActivity.start(SettingsFragment.this.getHostContext(), FloatingPermissionService.Entrypoint.SETTING);
                    } else if ((Boolean) ConfigManager.getValue("lockscreen_use_external_app")
                            && !LockscreenManager.isLockscreenEnabled(SettingsFragment.this.getHostContext())
                            && AppLauncher.isLockscreenInstalled(SettingsFragment.this.getHostContext())) {
                        if (!LockscreenManager.canShowLockscreenSafe(SettingsFragment.this.getHostContext())) {
                            LockscreenPermissionActivity.start(SettingsFragment.this.getHostContext(), FloatingPermissionService.Entrypoint.SETTING);
                        } else {
                            AppLauncher.openLockscreen(SettingsFragment.this.getHostContext());
                        }
                    } else {
                        SettingsFragment.this.getSettingsActivity()
                                .showFragment(LockscreenSettingsFragment.class, LockscreenSettingsFragment.getTAG());
                        SettingsFragment.this.updateSelection(LockscreenSettingsFragment.class);
                    }
                } else if (id != R.id.fragment_settings_premium_layout && id != R.id.fragment_settings_get_premium) {
                    if (id == R.id.fragment_settings_spotify_layout) {
                        // Three outcomes: a supported service opens Spotify settings, no network
                        // shows a random no-connection message, and otherwise sign-in starts.
                        // updateSelection runs in all three, highlighting the share row because
                        // Spotify counts under share options.
                        if (StreamingManager.getInstance().isServiceSupported(1, SettingsFragment.this.getSettingsActivity())) {
                            SettingsFragment.this.getSettingsActivity()
                                    .showFragment(SpotifySettingsFragment.class, SpotifySettingsFragment.getTAG());
                        } else if (!NetworkUtils.isNetworkConnected(SettingsFragment.this.getHostActivity())) {
                            Toast.makeText(SettingsFragment.this.getHostActivity(),
                                    ConfigManager.getRandomStringItem(SettingsFragment.this.getHostActivity(), R.array.mxm_error_noconnection), Toast.LENGTH_SHORT).show();
                        } else if (SettingsFragment.this.getHostActivity() != null) {
                            AnalyticsHelper2.logEvent("view.spotify.signin.clicked");
                            // Without a selected account the app login opens; with one, the
                            // Spotify login opens only if service 1 is still unsupported.
                            if (!UserAccountManager.hasSelectedAccount(SettingsFragment.this.getHostActivity())) {
                                LoginActivity.startLogin(SettingsFragment.this.getHostActivity(), null, LoginActivity.DialogType.LOG_IN, 9, "spotify_connect");
                            } else if (!StreamingManager.getInstance().isServiceSupported(1, SettingsFragment.this.getHostActivity())) {
                                SpotifyHelper3.launchLogin(SettingsFragment.this.getHostActivity());
                            }
                            // The slide transition applies to whichever activity was just started,
                            // and it is still requested when neither login was launched.
                            SettingsFragment.this.getHostActivity()
                                    .overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        }
                        SettingsFragment.this.updateSelection(SpotifySettingsFragment.class);
                    } else if (id == R.id.fragment_settings_share_options_layout) {
                        SettingsFragment.this.getSettingsActivity().showFragment(ShareOptionsFragment.class, ShareOptionsFragment.getTAG());
                        SettingsFragment.this.updateSelection(ShareOptionsFragment.class);
                    } else if (id == R.id.fragment_settings_mymusic_layout) {
                        SettingsFragment.this.getSettingsActivity().showFragment(MyMusicSettingsFragment.class, MyMusicSettingsFragment.getTAG());
                        SettingsFragment.this.updateSelection(MyMusicSettingsFragment.class);
                    } else if (id == R.id.fragment_settings_notification_manage_layout) {
                        SettingsFragment.this.getSettingsActivity()
                                .showFragment(NotificationSettingsFragment.class, NotificationSettingsFragment.getTAG());
                        SettingsFragment.this.updateSelection(NotificationSettingsFragment.class);
                    } else if (id == R.id.fragment_settings_blacklist_layout) {
                        SettingsFragment.this.getSettingsActivity()
                                .showFragment(BlacklistSettingsFragment.class, BlacklistSettingsFragment.getTAG());
                        SettingsFragment.this.updateSelection(BlacklistSettingsFragment.class);
                    } else if (id == R.id.fragment_settings_help_center) {
                        // No ActivityNotFoundException is caught locally here, so a missing
                        // handler reaches the outer catch and is only logged.
                        Intent intent = new Intent("android.intent.action.VIEW")
                                .setData(Uri.parse("https://forum.example/category/14/android"));
                        SettingsFragment.this.startActivity(intent);
                    } else if (id == R.id.fragment_settings_feedback) {
                        try {
                            // Unlike help center, a missing handler for the support intent is
                            // caught here and reported to the user with a toast.
                            SettingsFragment.this.startActivity(SupportReportHelper.createSupportIntent(SettingsFragment.this.getHostActivity()));
                        } catch (ActivityNotFoundException e) {
                            if (SettingsFragment.this.getHostActivity() != null) {
                                Toast.makeText(SettingsFragment.this.getHostActivity(),
                                        R.string.fragment_settings_error_send_feedback, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                } else {
                    // Both premium ids open the store with the settings source.
                    StoreActivity.open(SettingsFragment.this.getHostActivity(), StoreActivity.StoreSource.SETTINGS);
                }
            } catch (Exception e) {
                // Exceptions from any branch are logged instead of propagating out of the click.
                AppLogger.errorWithThrowable(SettingsFragment.getTAG(), e.getMessage(), e);
            }
        }
    }

    /**
     * Reacts only to the action it was registered for; a null or empty action is ignored.
     */
    class ConfigChangedReceiver extends BroadcastReceiver {
        private ConfigChangedReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }
            if (action.equals("actionconfigchanged")) {
                // Only the premium rows are redrawn; the rest of the screen keeps its values until
                // the next refresh.
                SettingsFragment.this.updatePremiumViews();
            }
        }
    }
}
