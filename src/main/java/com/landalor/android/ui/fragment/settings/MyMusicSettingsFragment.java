/*
 * Settings screen for the music library and audio playback. It finds the layout's rows once, sends
 * every row click and checkbox change to one shared listener, fills the views from the preference
 * store each time the fragment starts, and writes each change straight back. A row tap either
 * flips that row's checkbox, whose checked-change handler then saves the value, or opens a
 * sub-screen or the equalizer choice dialog. The scroll offset is captured on pause and in saved
 * state, then reapplied after the next load. Rows are hidden on tablets (gapless), when no
 * audio-effect panel resolves (equalizer), or without storage permission (library section).
 */
package com.landalor.android.ui.fragment.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.landalor.android.ui.fragment.mxm.MXMFragment;

import app.ui.MxmSettings.EqualizerType;
import app.ui.DialogBuilder;
import app.ui.AppLogger;
import app.ui.IMediaPlaybackService;
import app.ui.MxmSettings;
import app.ui.PermissionsHelper;
import app.ui.R;
import app.ui.SettingsActivity;
import app.ui.SpotifyHelper;
import app.ui.TypefaceHelper;
import app.ui.ViewUtils;
import app.ui.AndroidUtils;

public class MyMusicSettingsFragment extends MXMFragment {

    /**
     * One instance serves every row's click and checked-change events. As an inner class it reads
     * the view fields below, which stay null until ensureContentView assigns them, so neither it
     * nor loadSettings may run earlier.
     */
    private MyMusicSettingsListener settingsListener = new MyMusicSettingsListener();

    private LinearLayout myMusicCustomizeLayout;
    private TextView myMusicOrderText;
    private TextView myMusicOrderSubText;

    private ViewGroup disableSyncedLyricsLayout;
    private CompoundButton disableSyncedLyricsCheckBox;
    private TextView disableSyncedLyricsText;

    private ViewGroup blacklistLayout;
    private TextView blacklistText;
    private TextView blacklistSubText;

    private ViewGroup audioFocusLossLayout;
    private TextView audioFocusLossText1;
    private TextView audioFocusLossText2;
    private CompoundButton audioFocusLossCheckBox;

    private ViewGroup gaplessPlaybackLayout;
    private TextView gaplessPlaybackText1;
    private TextView gaplessPlaybackText2;
    private CompoundButton gaplessPlaybackCheckBox;

    private LinearLayout equalizerLayout;
    private TextView equalizerText;
    private TextView equalizerSubText;

    private LinearLayout headsetLayout;
    private TextView headsetText;

    private ViewGroup pauseOnRecordLayout;
    private CompoundButton pauseOnRecordCheckBox;
    private TextView pauseOnRecordText;

    private TextView customizationHeader;
    private TextView libraryHeader;
    private TextView audioHeader;

    /**
     * Vertical scroll offset to restore in loadSettings; -1 means nothing to restore, so
     * the fragment opens at the top.
     */
    protected int scrollPosition = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onPrepareOptionsMenu is called, where the media route item is taken out
        // of the menu.
        setHasOptionsMenu(true);

        if (savedInstanceState != null) {
            // The key holds a vertical offset from getScrollY, and onSaveInstanceState writes the
            // same key. Bundle.getInt returns 0 for a missing key, so a saved state written
            // without it restores to the top instead of leaving -1.
            scrollPosition = savedInstanceState.getInt("lastScrollXString");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // getScrollView casts the content view to ScrollView, so this layout must yield a
        // ScrollView as its content view.
        return new Builder()
                .withLayout(R.layout.fragment_settings_mymusic)
                .build(getActivity(), container);
    }

    @Override
    public void ensureContentView() {
        // Every lookup below runs against the content view, and most results are used at once. A
        // missing id in the layout therefore ends in a NullPointerException during setup.
        super.ensureContentView();
        // Fetched once and shared: medium for headers and row titles, regular for the secondary
        // lines.
        Typeface robotoRegular = TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(getContext());
        Typeface robotoMedium = TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getContext());

        customizationHeader = (TextView) getContentView().findViewById(
            R.id.fragment_settings_customization_header);
        customizationHeader.setTypeface(robotoMedium);
        
        libraryHeader = (TextView) getContentView().findViewById(R.id.fragment_mymusic_settings_library_header);
        libraryHeader.setTypeface(robotoMedium);
        
        audioHeader = (TextView) getContentView().findViewById(R.id.fragment_mymusic_settings_audio_header);
        audioHeader.setTypeface(robotoMedium);

        myMusicCustomizeLayout = (LinearLayout) getContentView().findViewById(
            R.id.fragment_mymusic_settings_mymusic_customize_layout);
        myMusicCustomizeLayout.setOnClickListener(settingsListener);

        // Looked up inside the row layout rather than the whole content view, so the ids only need
        // to be unique within that row.
        myMusicOrderText = (TextView) myMusicCustomizeLayout
            .findViewById(R.id.fragment_mymusic_settings_mymusic_order);
        myMusicOrderText.setTypeface(robotoMedium);

        myMusicOrderSubText = (TextView) myMusicCustomizeLayout
            .findViewById(R.id.fragment_mymusic_settings_mymusic_order_sub);
        myMusicOrderSubText.setTypeface(robotoRegular);

        disableSyncedLyricsLayout = (ViewGroup) getContentView().findViewById(
            R.id.fragment_settings_disable_synched_lyrics_layout);
        // A tap on the row only flips the checkbox (see onClick); the checkbox's own listener,
        // registered next, does the saving. Both registrations are needed for a row tap to
        // persist.
        disableSyncedLyricsLayout.setOnClickListener(settingsListener);

        disableSyncedLyricsCheckBox = (CompoundButton) disableSyncedLyricsLayout
            .findViewById(R.id.fragment_settings_disable_synched_lyrics_checkbox);
        disableSyncedLyricsCheckBox.setOnCheckedChangeListener(settingsListener);

        disableSyncedLyricsText = (TextView) disableSyncedLyricsLayout
            .findViewById(R.id.fragment_settings_disable_synched_lyrics_text);
        disableSyncedLyricsText.setTypeface(robotoMedium);

        // This row has no checkbox; its click opens a sub-screen, as do the headset and customize
        // rows.
        blacklistLayout = (ViewGroup) getContentView().findViewById(R.id.fragment_settings_blacklist_layout);
        blacklistText = (TextView) getContentView().findViewById(R.id.fragment_settings_blacklist);
        blacklistText.setTypeface(robotoMedium);

        blacklistSubText = (TextView) getContentView().findViewById(R.id.fragment_settings_blacklist_sub);
        blacklistSubText.setTypeface(robotoRegular);
        blacklistLayout.setOnClickListener(settingsListener);
        
        headsetLayout = (LinearLayout)getContentView().findViewById(R.id.fragment_settings_headset_layout);
        headsetText = (TextView) headsetLayout.findViewById(R.id.fragment_settings_headset);
        headsetText.setTypeface(robotoMedium);
        headsetLayout.setOnClickListener(settingsListener);

        pauseOnRecordLayout = (ViewGroup) getContentView().findViewById(
            R.id.fragment_settings_pause_on_record);
        pauseOnRecordLayout.setOnClickListener(settingsListener);

        pauseOnRecordCheckBox = (CompoundButton) getContentView().findViewById(
            R.id.fragment_settings_pause_on_record_checkbox);
        pauseOnRecordCheckBox.setOnCheckedChangeListener(settingsListener);

        pauseOnRecordText = (TextView) getContentView().findViewById(
            R.id.fragment_settings_pause_on_record_text);
        pauseOnRecordText.setTypeface(robotoMedium);

        // The pause on record option is always hidden
        pauseOnRecordLayout.setVisibility(View.GONE);
        // The separator is hidden together with the row so no stray divider remains. The row's
        // listeners are still wired and loadSettings still fills its checkbox.
        getContentView().findViewById(R.id.fragment_settings_pause_on_record_separator).setVisibility(
            View.GONE);

        audioFocusLossLayout = (ViewGroup) getContentView().findViewById(
            R.id.fragment_settings_pause_music_on_audio_focus_loss_layout);
        audioFocusLossLayout.setOnClickListener(settingsListener);

        audioFocusLossText1 = (TextView) audioFocusLossLayout
            .findViewById(R.id.fragment_settings_pause_music_on_audio_focus_loss_text1);
        audioFocusLossText1.setTypeface(robotoMedium);

        audioFocusLossText2 = (TextView) audioFocusLossLayout
            .findViewById(R.id.fragment_settings_pause_music_on_audio_focus_loss_text2);
        audioFocusLossText2.setTypeface(robotoRegular);

        audioFocusLossCheckBox = (CompoundButton) audioFocusLossLayout
            .findViewById(R.id.fragment_settings_pause_music_on_audio_focus_loss_checkbox);
        audioFocusLossCheckBox.setOnCheckedChangeListener(settingsListener);

        gaplessPlaybackLayout = (ViewGroup) getContentView().findViewById(
            R.id.fragment_settings_gapless_playback_layout);
        gaplessPlaybackLayout.setOnClickListener(settingsListener);

        gaplessPlaybackText1 = (TextView) gaplessPlaybackLayout
            .findViewById(R.id.fragment_settings_gapless_playback_text1);
        gaplessPlaybackText1.setTypeface(robotoMedium);

        gaplessPlaybackText2 = (TextView) gaplessPlaybackLayout
            .findViewById(R.id.fragment_settings_gapless_playback_text2);
        gaplessPlaybackText2.setTypeface(robotoRegular);

        gaplessPlaybackCheckBox = (CompoundButton) gaplessPlaybackLayout
            .findViewById(R.id.fragment_settings_gapless_playback_checkbox);
        gaplessPlaybackCheckBox.setOnCheckedChangeListener(settingsListener);

        // On tablets the gapless row is hidden. Its checkbox is still filled in
        // loadSettings, so the stored value is left untouched.
        if (AndroidUtils.isTablet(getContext())) {
            gaplessPlaybackLayout.setVisibility(View.GONE);
            getContentView().findViewById(R.id.fragment_settings_gapless_playback_separator).setVisibility(
                View.GONE);
        }

        equalizerLayout = (LinearLayout) getContentView().findViewById(
            R.id.fragment_settings_equalizer_layout);
        equalizerLayout.setOnClickListener(settingsListener);

        equalizerText = (TextView) equalizerLayout.findViewById(R.id.fragment_settings_equalizer_text);
        equalizerSubText = (TextView) equalizerLayout.findViewById(R.id.fragment_settings_equalizer_text2);
        equalizerText.setTypeface(robotoMedium);
        equalizerSubText.setTypeface(robotoRegular);
        
        View equalizerSeparator = getContentView().findViewById(R.id.fragment_settings_equalizer_separator);
        
        // The application context is used only for the package manager query.
        boolean isEqualizerAvailable = isEqualizerAvailable(getContext().getApplicationContext());
        // If the query finds no activity, both the row and its separator become GONE; otherwise
        // both are shown.
        equalizerLayout.setVisibility(isEqualizerAvailable ? View.VISIBLE : View.GONE);
        equalizerSeparator.setVisibility(isEqualizerAvailable ? View.VISIBLE : View.GONE);
        
        // Checked only while the views are set up. If permission is granted later, the library
        // header, blacklist row and separator stay hidden until ensureContentView runs again.
        if (!PermissionsHelper.hasStoragePermissions(getContext())) {
            libraryHeader.setVisibility(View.GONE);
            blacklistLayout.setVisibility(View.GONE);
            getContentView().findViewById(R.id.fragment_settings_blacklist_separator).setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads the stored values each time the fragment becomes visible, so changes made
        // elsewhere show up here.
        loadSettings();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Flushes the preference store on every pause, after the immediate writes made by the
        // listener.
        MxmSettings.getPreferenceStore().save();

        try {
            // Captured so the next loadSettings can restore it. If the content view is null or not
            // a ScrollView, the exception is printed and the previous scrollPosition is kept.
            scrollPosition = getScrollView().getScrollY();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwards the result to the host's Facebook handler only while attached and only under a
        // SettingsActivity. For any other host, nothing beyond super handles it.
        if (getContext() != null && getHostActivity() instanceof SettingsActivity) {
            ((SettingsActivity) getHostActivity()).getFacebook().onActivityResult(requestCode, resultCode,
                data);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            // If reading the offset throws, nothing is stored for the key, and super still runs
            // below.
            outState.putInt("lastScrollXString", getScrollView().getScrollY());
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onSaveInstanceState(outState);
    }

    public ScrollView getScrollView() {
        // A content view that is not a ScrollView throws ClassCastException here. onPause and
        // onSaveInstanceState catch it; the runnable posted by loadSettings does not.
        return (ScrollView) getContentView();
    }

    /**
     * Fills the views with the current settings and restores the last scroll position.
     */
    public void loadSettings() {
        // getSetting returns an Object that is cast and unboxed, so a null value for key 30 throws
        // here. setChecked fires onCheckedChanged only when the state actually changes, and then
        // the loaded value is written back unchanged.
        disableSyncedLyricsCheckBox.setChecked((Boolean) MxmSettings.getPreferenceStore().getSetting(30));
        disableSyncedLyricsText.setText(MxmSettings.getPreferenceStore().getStringItem(30));

        pauseOnRecordCheckBox
            .setChecked((Boolean) MxmSettings.getPreferenceStore().getSetting(1));
        pauseOnRecordText.setText(MxmSettings.getPreferenceStore().getStringItem(1));

        // Only the title line comes from the store. The second line here and both gapless texts
        // keep the text set in the layout.
        audioFocusLossText1.setText(MxmSettings.getPreferenceStore().getStringItem(36));
        audioFocusLossCheckBox
            .setChecked((Boolean) MxmSettings.getPreferenceStore().getSetting(36));

        // If this changes the checkbox state, the listener also pushes the value to the playback
        // service.
        gaplessPlaybackCheckBox.setChecked(MxmSettings.getPreferenceStore().getGaplessPlayback());

        equalizerText.setText(R.string.settings_equalizer);
        // The summary is derived from the equalizer ordinal stored under key 38, which is the same
        // value the dialog in onClick reads and writes.
        equalizerSubText.setText(EqualizerType.getOrdinalName(getContext(),
            (Integer) MxmSettings.getPreferenceStore().getSetting(38)));

        // Posted so the scroll runs after the pending layout pass, once the ScrollView has
        // measured content to scroll within. A value of -1 skips the restore. scrollPosition is
        // not reset afterwards, so every later start reapplies the latest captured offset.
        if ((scrollPosition != -1) && (getView() != null)) {
            getView().post(new Runnable() {
                @Override
                public void run() {
                    if (getScrollView() != null) {
                        getScrollView().scrollTo(0, scrollPosition);
                    }
                }
            });
        }
    }

    /**
     * Opens Sub Fragment
     * 
     * @param fragmentClass
     *            Class of fragment
     * @param tag
     *            Name of the TAG
     */
    public void openSubFragment(final Class<? extends MXMFragment> fragmentClass, final String tag) {
        try {
            // Under SettingsActivity the fragment is switched into its pane with the tag and a
            // true flag. Any other host switches content by class alone, and the tag is then used
            // only as the log tag when an exception is caught.
            if (getHostActivity() instanceof SettingsActivity) {
                ((SettingsActivity) getHostActivity()).switchPaneContent(fragmentClass, tag, true);
            } else {
                getHostActivity().switchContent(fragmentClass);
            }
        } catch (Exception e) {
            AppLogger.errorWithThrowable(tag, e.getMessage(), e);
        }
    }

    class MyMusicSettingsListener implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

        /**
         * Private, so only the enclosing fragment creates it, through the field initializer.
         */
        private MyMusicSettingsListener() {
        }

        /*
         * (non-Javadoc)
         * @see android.view.View.OnClickListener#onClick(android.view.View)
         */
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.fragment_settings_disable_synched_lyrics_layout) {
                // Toggle rows only flip their checkbox. The write happens in onCheckedChanged,
                // which setChecked triggers because the state always changes here.
                disableSyncedLyricsCheckBox.setChecked(!disableSyncedLyricsCheckBox.isChecked());
            } else if (v.getId() == R.id.fragment_settings_pause_on_record) {
                pauseOnRecordCheckBox.setChecked(!pauseOnRecordCheckBox.isChecked());
            }

            else if (v.getId() == R.id.fragment_settings_pause_music_on_audio_focus_loss_layout) {
                audioFocusLossCheckBox.setChecked(!audioFocusLossCheckBox.isChecked());
            } else if (v.getId() == R.id.fragment_mymusic_settings_mymusic_customize_layout) {
                // Each sub-screen is opened with its own class and TAG, as openSubFragment
                // expects.
                MyMusicSettingsFragment.this.openSubFragment(MyMusicOrderSettingsFragment.class,
                    MyMusicOrderSettingsFragment.getTAG());
            } else if (v.getId() == R.id.fragment_settings_blacklist_layout) {
                openSubFragment(BlacklistSettingsFragment.class, BlacklistSettingsFragment.getTAG());
            } else if (v.getId() == R.id.fragment_settings_headset_layout) {
                openSubFragment(HeadsetSettingsFragment.class, HeadsetSettingsFragment.getTAG());
            } else if (v.getId() == R.id.fragment_settings_equalizer_layout) {
                
                DialogBuilder.AlertDialogBuilder equalizerAlertDialog = new DialogBuilder.AlertDialogBuilder(MyMusicSettingsFragment.this.getContext());
                // The list shows the supported equalizer names only. The preselected entry
                // converts the stored ordinal into a position within that list, because the two
                // indexes differ.
                equalizerAlertDialog.setSingleChoiceItems(EqualizerType.getSupportedNames(MyMusicSettingsFragment.this.getContext()), 
                    EqualizerType.indexFromOrdinalToSupport(
                        (Integer)MxmSettings.getPreferenceStore().getSetting(38)), new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is a position in the supported list, which the dialog shows in the
                        // same order. That position is turned back into the enum so its ordinal,
                        // not which, is stored.
                        EqualizerType equalizerType = EqualizerType.getSupportedValues()[which];
                        MxmSettings.getPreferenceStore().setValue(38,
                            equalizerType.ordinal(),
                            false);
                        // The summary is updated in place, so no reload is needed for the new
                        // choice to show.
                        equalizerSubText.setText(equalizerType.getName(MyMusicSettingsFragment.this.getContext()));
                        dialog.dismiss();
                    }
                }).setNegativeButton(android.R.string.cancel, null).setTitle(R.string.settings_equalizer);
                equalizerAlertDialog.show();
            }
        }

        /*
         * (non-Javadoc)
         * @see
         * android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged
         * (android.widget.CompoundButton, boolean)
         */
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            // Keys 1, 30 and 36 are the same keys read in loadSettings. Each branch
            // returns right after its write.
            int preferenceKey = -1;
            // Dispatches on the checkbox id. An id matching no branch leaves the store unchanged.
            if (buttonView.getId() == R.id.fragment_settings_pause_on_record_checkbox) {
                preferenceKey = 1;
                MxmSettings.getPreferenceStore().setValue(preferenceKey, isChecked, true);
                return;
            } else if (buttonView.getId() == R.id.fragment_settings_disable_synched_lyrics_checkbox) {
                preferenceKey = 30;
                MxmSettings.getPreferenceStore().setValue(preferenceKey, isChecked, true);
                return;
            } else if (buttonView.getId() == R.id.fragment_settings_pause_music_on_audio_focus_loss_checkbox) {
                preferenceKey = 36;
                MxmSettings.getPreferenceStore().setValue(preferenceKey, isChecked, true);
                return;
            } else if (buttonView.getId() == R.id.fragment_settings_gapless_playback_checkbox) {
                // Gapless uses its own setter rather than a numbered key. It is also pushed to the
                // running playback service, if there is one.
                MxmSettings.getPreferenceStore().setGaplessPlayback(isChecked);
                try {
                    // A null service means there is nothing to notify; the stored value still
                    // applies. Any failure is printed and ignored.
                    IMediaPlaybackService playbackService = SpotifyHelper.getService();
                    if (playbackService != null) {
                        playbackService.setGaplessEnabled(isChecked);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Returns true when at least one activity resolves the system audio-effect control panel
     * intent. Any exception during the query gives false, which also hides the equalizer row.
     */
    public static boolean isEqualizerAvailable(Context context) {
        try {
            Intent effects = new Intent("android.media.action.DISPLAY_AUDIO_EFFECT_CONTROL_PANEL");
            if (context.getPackageManager().queryIntentActivities(effects, 0).size() > 0) {
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The null check covers menus built without this item; when it is present, it is hidden
        // and then removed before super runs.
        final MenuItem mediaRouteItem = menu.findItem(R.id.menu_media_route);
        if (mediaRouteItem != null) {
            mediaRouteItem.setVisible(false);
            menu.removeItem(R.id.menu_media_route);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public String getActionBarTitle() {
        // Shown in the action bar by the host in place of a fixed title.
        return getString(R.string.settings_mymusic);
    }

    /**
     * Gets the tag name.
     * @return Name of the TAG
     */
    public static String getTAG() {
        // Same as getTAG(null): the fully qualified class name.
        return getTAG(null);
    }

    /**
     * Gets the tag name.
     * @param subTag Name of sub TAG
     * @return Name of the TAG
     */
    public static String getTAG(String subTag) {
        // The sub tag is appended with no separator, so "List" gives the class name immediately
        // followed by "List". A null sub tag gives the plain class name.
        if (subTag != null) {
            return MyMusicSettingsFragment.class.getName() + subTag;
        }
        return MyMusicSettingsFragment.class.getName();
    }

}
