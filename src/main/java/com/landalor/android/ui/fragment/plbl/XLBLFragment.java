/*
 * Shows a track's lyrics inside a rounded container and, in a footer, lets the user hear the song
 * through a short audio preview, a video or the Spotify app. Once the activity exists it reads the
 * track from the intent. If no lyrics are present yet, TrackLoaderTask loads the track from the
 * local content provider or from the network API, saves it back and then starts LyricsFetchTask.
 * LyricsFetchTask fetches store lists, and their arrival re-evaluates whether the preview button
 * is enabled. Preview playback uses a static MediaPlayer whose listener drives the footer through
 * states 0 to 3 and pauses or resumes the bound playback service around it. The fragment is the
 * only owner of the shared fields track, previewState and the preview flags; background tasks
 * reach it through weak references and write to it on the UI thread.
 */
package com.landalor.android.ui.fragment.plbl;

import android.annotation.TargetApi;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.landalor.android.MediaPlaybackService;
import com.landalor.android.core.api.config.StatusCode;
import com.landalor.android.model.MXMCoreArtist;
import com.landalor.android.model.MXMCoreImage;
import com.landalor.android.model.MXMCoreImageFormat;
import com.landalor.android.model.MXMCoreTrack;
import com.landalor.android.model.MXMCoreTrackVideo;
import com.landalor.android.model.MXMCoreTranslation;
import com.landalor.android.model.MXMFingerprint;
import com.landalor.android.model.MXMTranslation;
import com.landalor.android.model.MXMTurkey;
import com.landalor.android.model.ModelTrack;
import com.landalor.android.model.store.MXMCoreStoreElement;
import com.landalor.android.ui.dialog.bottomsheet.MXMBottomSheetItem;
import com.landalor.android.ui.fragment.mxm.MXMFragment;
import com.landalor.android.ui.fragment.mymusic.TrackEntry;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.ui.TrackVideoList;
import app.ui.AmazonStoreFinder;
import app.ui.AnalyticsHelper;
import app.ui.R;
import app.ui.ArtistCache;
import app.ui.ArtistLyricsActivity;
import app.ui.AsyncTaskUtils;
import app.ui.BottomSheetMenuFragment;
import app.ui.ConfigManager;
import app.ui.CornerRoundedLayout;
import app.ui.CrowdMenuHelper;
import app.ui.DarkModeManager;
import app.ui.AppLogger;
import app.ui.FacebookLikeUtils;
import android.support.v4.app.FragmentTransaction;
import app.ui.ImageRoundingUtils;
import app.ui.LyricsCacheManager;
import app.ui.LyricsCardActivity;
import app.ui.LyricsContainerActivity;
import app.ui.FragmentLifecycleCallbacks;
import app.ui.LyricsThemeManager;
import app.ui.MacroCrowdLyricsHandler;
import app.ui.IMediaPlaybackService;
import app.ui.MusicPlayer;
import app.ui.MusixmatchContract;
import app.ui.MxmActivity;
import app.ui.MxmApplication;
import app.ui.NetworkUtils;
import app.ui.RatingHelper;
import app.ui.RefreshReason;
import app.ui.RefreshService;
import app.ui.RequestPriority;
import app.ui.ConfigManager;
import app.ui.ShareManager;
import app.ui.ShareUtils;
import app.ui.SnippetCacheHelper;
import app.ui.SpotifyHelper;
import app.ui.TranslationsHelper;
import android.support.v4.content.ContextCompat;
import app.ui.StreamingManager;
import app.ui.StringHelper;
import app.ui.ToolbarUtils;
import app.ui.VideoActivity;
import app.ui.ViewUtils;
import app.ui.YouTubeHelper;

/**
 * Lyrics screen with a footer offering preview playback, YouTube and Spotify.
 */
public class XLBLFragment extends LyricsContainerFragment {

    /**
     * Optional footer holding the preview controls. When it is absent, the preview views stay null
     * and setPreviewState returns early. LyricsTransition measures its height once and shrinks it
     * during the fullscreen animation.
     */
    protected ViewGroup footer;

    /**
     * Container that receives the child LyricsFragment. Its corner radius and elevation are set in
     * ensureContentView, and LyricsTransition animates its top and side margins.
     */
    protected CornerRoundedLayout lyricsContainer;
    protected ImageView previewButton;
    protected ProgressBar previewProgress;
    protected ViewGroup previewLayout;

    /**
     * Non-null while a low-RAM download of the preview is in progress or has just finished.
     * togglePreview starts a new preview only when this is null. stopPreview interrupts the thread
     * and clears this field.
     */
    private PreviewDownloader downloadThread;

    /**
     * The two background tasks kept here are cancelled in onDestroy. lyricsFetcher is also checked
     * by TrackLoaderTask, so that only one store fetch runs at a time.
     */
    private TrackLoaderTask trackLoader = null;
    private LyricsFetchTask lyricsFetcher = null;

    /**
     * Read from the intent with a default of -1, or replaced by the id of a parcelled track. It
     * stays null only until loadIntentExtras finds an intent. fetchTrackDetails looks a track up
     * by id only when this is above 0 or a vanity URL is present.
     */
    private Long trackId;
    private String trackVanityUrl = null;

    /**
     * Rebuilt by refreshPreviewState from the track and the fingerprint while the device is
     * online. isUrlFound decides whether the in-app preview is offered. retryLoad sets it back to
     * null.
     */
    protected AmazonStoreFinder previewHandle = null;
    // CONTAINS THE TRACK & LYRICS
    protected ModelTrack track = null;
    /**
     * Written from a network thread through setYoutubeUrl, and saved in and restored from the
     * instance state. A non-empty value alone is enough to enable the preview button.
     */
    protected String youtubeUrl;
    // FINGERPRINT PROPERTIES
    private MXMFingerprint fingerprint = null;

    // UI MANAGERS
    private ClickListener clickListener = new ClickListener();
    private FragmentLifecycleCallbacks fragmentCallback = new FragmentCallback();
    private RefreshReceiver refreshReceiver = new RefreshReceiver();

    /**
     * Intent flag that keeps canListenPreview from returning false early on the streaming check.
     * onTrackLoaded resets it once the first load has finished.
     */
    private boolean fromMusicId = false;

    // CONTROLLER
    protected int previewState = -1;
    /**
     * previewState holds the last value passed to setPreviewState; -1 means none has been set yet.
     * previewEnabled is computed in refreshPreviewState, read by onPreviewClicked and saved across
     * recreation.
     */
    protected boolean previewEnabled = false;
    /**
     * Lazily cached result of the Spotify install check; null means the check has not run yet.
     */
    private Boolean spotifyAvailable = null;

    // PLAYBACK
    private static MediaPlayer previewPlayer;
    /**
     * Created once and then attached to every new static preview player. It reaches this fragment
     * only through a weak reference.
     */
    private PreviewPlayerListener previewListener;
    /**
     * Set by stopPreview when the player is still playing, so that onCompletion releases the
     * player later instead of leaving it alive.
     */
    private boolean stopOnComplete;
    /**
     * Computed once, on the first low-RAM http preview, inside the first external cache directory.
     * stopPreview deletes this file each time it runs.
     */
    private String previewFilePath;
    /**
     * The preview starts only when the player is prepared and bufferPercent is above 10. Whichever
     * of onPrepared or onBufferingUpdate sees both conditions first starts it; previewPlaying
     * stops the other from starting it a second time.
     */
    private boolean previewPrepared = false;
    private int bufferPercent = 0;
    private boolean previewPlaying = false;

    // PLAYBACK SERVICE
    private boolean wasPlaying = false;
    /**
     * wasPlaying records that updatePlaybackService paused outside playback for the preview, so
     * that the later resume call restarts only music this screen stopped.
     */
    private LyricsServiceConnection serviceConnection;
    /**
     * Set when the service binds and cleared when it disconnects. A service exposed by
     * SpotifyHelper, if any, takes its place.
     */
    private IMediaPlaybackService lyricsService;

    // LISTENERS
    private PlayPauseIconListener playPauseListener;

    /**
     * Snapshot of the fragment's track, id and vanity URL handed to TrackLoaderTask. The task
     * fills or replaces params.track and returns it to onTrackLoaded.
     */
    static class TrackLoadParams {
        private ModelTrack track;
        private long trackId;
        private String vanityUrl;

        private TrackLoadParams() {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Intent extras are read before the saved state is restored, so the track model exists
        // before any preview logic runs.
        loadIntentExtras();

        if (savedInstanceState != null) {
            previewEnabled = savedInstanceState.getBoolean("previewButtonEnabled");
            previewState = savedInstanceState.getInt("previewState");
            // setYoutubeUrl also posts refreshPreviewState to the UI thread, so the restored URL
            // re-enables the button.
            setYoutubeUrl(savedInstanceState.getString("youtubeURL"));
        }

        playPauseListener = new PlayPauseIconListener(this);
        // This listener is removed again in onDetach. Because it holds the fragment weakly, a
        // missed removal does not keep the fragment alive.
        LyricsThemeManager.getInstance().addListener(playPauseListener);
        serviceConnection = new LyricsServiceConnection(this);

        // Needed for onCreateOptionsMenu to inflate the overflow item that opens bottom sheet
        // request 1.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new MXMFragment.Builder().withLayout(R.layout.fragment_xlbl).build(getActivity(), container);
    }

    @Override
    public void ensureContentView() {
        super.ensureContentView();

        final View root = getContentView();

        lyricsContainer = (CornerRoundedLayout) root.findViewById(R.id.fragment_xlbl_lyrics_container);

        if (previewButton != null) {
            previewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    togglePreview();
                }
            });
        }

        // An 8 dp radius converted to pixels. It is used both for the container's clipping corners
        // and for the outline that shapes its elevation shadow.
        final int radius = (int) ViewUtils.dpToPx(8, getContext());
        lyricsContainer = (CornerRoundedLayout) root.findViewById(R.id.fragment_xlbl_lyrics_container);
        lyricsContainer.setCornerRadius(radius);

        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) lyricsContainer.getLayoutParams();
        // On phone layouts the container is pushed down by the action bar height so it sits below
        // the toolbar; on tablet layouts 0 is added.
        params.topMargin += ViewUtils.isTabletLayout(getContext()) ? 0 : ToolbarUtils.getActionBarSize(getContext());
        // The toolbar above it (title, artist, overflow) shows as at the fullscreen transition's start.
        getHostActivity().getMXMActionBar().setAlpha(1f);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Content is not clipped to the outline here, so the outline only shapes the 4 dp
            // shadow; the corner rounding of the content comes from setCornerRadius.
            lyricsContainer.setClipToOutline(false);
            lyricsContainer.setElevation(ViewUtils.dpToPx(4, getContext()));
            lyricsContainer.setOutlineProvider(new ViewOutlineProvider() {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(new Rect(0, 0, view.getWidth(), view.getHeight()), radius);
                }
            });
        }

        footer = (ViewGroup) getContentView().findViewById(R.id.fragment_xlbl_footer);
        // Every preview view is looked up only inside this branch. Without a footer,
        // setPreviewState returns at once and the preview stays inert.
        if (footer != null) {
            previewLayout = (ViewGroup) footer.findViewById(R.id.fragment_xlbl_preview_layout);
            updatePlayPauseIcon();
            ImageRoundingUtils.setCornerRadius(previewLayout, ViewUtils.dpToPx(4, getContext()));

            previewButton = (ImageView) footer.findViewById(R.id.fragment_xlbl_preview);
            // The button and the loading spinner both route to onPreviewClicked, so a tap while
            // loading can still toggle the preview.
            previewButton.setOnClickListener(clickListener);

            previewProgress = (ProgressBar) footer.findViewById(R.id.fragment_xlbl_preview_loading);
            previewProgress.setOnClickListener(clickListener);

            // Preview availability is computed as soon as the views exist, before any track load
            // has finished.
            refreshPreviewState();
        }

        attachLyricsFragment();

        // This runs after the child is attached. It returns without doing anything until the track
        // has a core track, so the first call may find nothing and retryLoad later asks again.
        loadYoutubeVideo();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setMenuVisibility(true);

        // The intent is read a second time because the activity is now attached; loadTrack then
        // relies on this.track being non-null.
        loadIntentExtras();
        loadTrack();
    }

    @Override
    public void onStart() {
        if (getActivity() != null) {
            // The host activity binds the playback service for this connection; onStop unregisters
            // it again.
            getHostActivityOf(MxmActivity.class).registerServiceConnection(serviceConnection);
        }

        final IntentFilter intentFilter = new IntentFilter("RefreshService.RESULT_REFRESH_TRACK");
        // Listens for the refresh broadcast that RefreshReceiver merges into the current track. It
        // is unregistered in onStop.
        getActivity().registerReceiver(refreshReceiver, intentFilter);
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        refreshPreviewState();

        // When lyrics are already present, they are reapplied to the child without starting a new
        // load.
        if (track != null && track.getLyrics() != null) {
            getHostActivityOf(MxmActivity.class).getLyricsController().refresh();
            applyTrack(track);
        }

        // The player is static and may still be playing after recreation, so the footer is
        // switched to the pause icon.
        if (previewPlayer != null) {
            if (previewPlayer.isPlaying()) {
                setPreviewState(0);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing moves the footer to state 2, which resumes outside playback. stopPreview then
        // finds the player no longer playing and releases it.
        if (previewPlayer != null && previewPlayer.isPlaying()) {
            previewPlayer.pause();
            setPreviewState(2);
        }
        stopPreview();
        // Called again so outside playback is resumed even when no preview was playing.
        updatePlaybackService(true);
    }

    @Override
    public void onStop() {
        if (getActivity() != null) {
            getHostActivityOf(MxmActivity.class).unregisterServiceConnection(serviceConnection);
        }
        if (getActivity() != null) {
            getActivity().unregisterReceiver(refreshReceiver);
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // cancel(true) may interrupt the worker thread. A cancelled AsyncTask calls onCancelled
        // instead of onPostExecute, so neither result reaches this fragment.
        if (trackLoader != null) {
            trackLoader.cancel(true);
        }

        if (lyricsFetcher != null) {
            lyricsFetcher.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // Unlocks the orientation that TrackLoaderTask locked, in case the load never delivered
        // its result.
        LyricsThemeManager.getInstance().removeListener(playPauseListener);
        ViewUtils.unlockOrientation(getActivity());
        super.onDetach();
    }

    public void reloadTrack() {
        // Does nothing before the content view exists. Otherwise it replaces the track with an
        // empty model and clears the child's lyrics view, so loadTrack finds no lyrics and starts
        // TrackLoaderTask again.
        if (!hasContentView()) return;
        track = new ModelTrack();

        LyricsFragment fragment = getLyricsFragment();
        if (fragment != null) {
            fragment.clearLyricsView();
        }

        loadIntentExtras();
        loadTrack();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys are the ones read back in onCreate.
        outState.putString("youtubeURL", youtubeUrl);
        outState.putInt("previewState", previewState);
        outState.putBoolean("previewButtonEnabled", previewEnabled);
    }

    @Override
    public boolean onBackPressed() {
        // Stops the preview without releasing the player; the back press is then handled by the
        // child fragment if there is one.
        if (previewPlayer != null) {
            if (previewPlayer.isPlaying()) {
                previewPlayer.stop();
            }
        }

        MXMFragment fragment = getLyricsFragment();
        if (fragment != null) {
            return fragment.onBackPressed();
        }

        return super.onBackPressed();
    }

    public void resetLyricsView() {
        try {
            // A missing child shows up as a NullPointerException. It is logged, and the track load
            // below still starts.
            try {
                getLyricsFragment().resetLyrics();
            } catch (NullPointerException n) {
                AppLogger.debugWithThrowable(getTAG(), n.getMessage(), n);
            }
            startTrackLoad();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void retryLoad() {
        // Resetting the handle and moving to state 3 greys out the preview controls until
        // refreshPreviewState finds a source again. The cached video URL is cleared so that a new
        // lookup runs.
        previewHandle = null;

        if (previewButton != null) {
            setPreviewState(3);
        }

        resetLyricsView();

        youtubeUrl = null;
        loadYoutubeVideo();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Forwards results to the child lyrics fragment; a missing child raises a
            // NullPointerException, which is caught.
            getLyricsFragment().onActivityResult(requestCode, resultCode, data);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    // ***** ***** ***** ***** ***** HELPER METHODS ***** ***** ***** ***** *****

    protected void loadIntentExtras() {
        // Keeps this.track non-null, which loadTrack and startTrackLoad depend on, even when there
        // is no intent.
        if (this.track == null) {
            this.track = new ModelTrack();
        }

        final Intent intent = getActivity() == null ? null : getActivity().getIntent();
        if (intent == null) {
            return;
        }

        fingerprint = intent.getParcelableExtra("MXMFingerprintParamObject");
        fromMusicId = intent.getBooleanExtra("com.landalor.android.FROM_MUSICID", false);
        // -1 marks a missing id. fetchTrackDetails looks up by id only for values above 0.
        trackId = intent.getLongExtra("ModelTrackMXMIdParam", -1L);
        trackVanityUrl = intent.getStringExtra("ModelTrackVanityUrlParam");

        try {
            // Get the state of the ModelTrack preventively from the intent..
            final MXMCoreTrack track = getActivity().getIntent().getParcelableExtra("MXMCoreTrack.PARAM_NAME_OBJECT");
            if (track != null) {
                trackId = track.getTrackId();
                trackVanityUrl = track.getCommonTrackVanityId();
                track.setStatusCode(StatusCode.fromCode(200));
            }
            this.track.setTrack(track);
        } catch (NullPointerException ignored) {

        }
    }

    private void startTrackLoad() {
        try {
            // The fields are copied into a params object so that the worker thread reads a fixed
            // snapshot. Any exception raised while starting the task is ignored, and no load runs.
            TrackLoadParams params = new TrackLoadParams();
            params.track = track;
            params.trackId = trackId;
            params.vanityUrl = trackVanityUrl;
            trackLoader = (TrackLoaderTask) AsyncTaskUtils.executeOnThreadPool(new TrackLoaderTask(this), new TrackLoadParams[]{params});
        } catch (Exception e) {

        }
    }

    /**
     * The arguments of the lyrics fragment this screen adds: a copy of its own.
     */
    protected Bundle getLyricsArguments() {
        // A copy is returned, so the child's arguments can change without affecting this
        // fragment's own arguments.
        return getArguments() != null ? new Bundle(getArguments()) : new Bundle();
    }

    protected void attachLyricsFragment() {
        if (getFragmentManager() == null) return;

        // A child found by tag, for example after recreation, is reused and only gets the
        // callback. Otherwise a new child is added into the container with this fragment's
        // arguments.
        LyricsFragment lyricsFragment = (LyricsFragment) getFragmentManager().findFragmentByTag(LyricsFragment.getTAG());
        if (lyricsFragment == null) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            LyricsFragment newFragment = new LyricsFragment();
            newFragment.setArguments(getLyricsArguments());
            newFragment.addCallbacks(fragmentCallback);

            ft.add(R.id.fragment_xlbl_lyrics_container, newFragment, LyricsFragment.getTAG());
            ft.commit();
        } else {
            lyricsFragment.addCallbacks(fragmentCallback);
        }
    }

    /**
     * Launch the real lyrics!
     */
    public void showLyrics() {
        AnalyticsHelper.logEvent("view.common.lyrics.clicked");
        // Content is shown only if the base class's accepts check passes for a null argument.
        if (accepts((Object) null)) {
            showContent();
        }
    }

    // ***** ***** ***** ***** ***** PREVIEW ***** ***** ***** ***** *****

    protected void togglePreview() {
        if (previewPlayer != null) {
            // With a player whose playback has started, this toggles between pause (state 2) and
            // resume (state 0). A player still preparing is not playing, so stopPreview releases
            // it.
            if (previewPlaying) {
                if (previewPlayer.isPlaying()) {
                    previewPlayer.pause();
                    setPreviewState(2);
                } else {
                    previewPlayer.start();
                    setPreviewState(0);
                }
            } else {
                stopPreview();
                setPreviewState(2);
            }

        } else {
            if (getActivity() != null) {
                AnalyticsHelper.logEvent("view.lyrics.preview.clicked");
            }

            // A new preview starts only when no download is pending and a source URL is known;
            // otherwise the footer is reset to state 2.
            if (downloadThread == null && previewHandle != null && previewHandle.isUrlFound()) {
                startPreview(previewHandle.getUrl());
            } else {
                stopPreview();
                setPreviewState(2);
            }
        }
    }

    /**
     * Disable the preview button when there are no source preview / cannot preview the song.
     */
    public void refreshPreviewState() {
        if (getActivity() == null) return;

        try {
            // The search handle is rebuilt only while online, so offline the previous handle, if
            // any, still decides the result.
            if (track != null && NetworkUtils.isNetworkConnected(getActivity())) {
                previewHandle = track.buildSearchParams(getActivity(), fingerprint);
            }

            previewEnabled = false;
            // A video URL takes priority, then a found preview URL, then canListenPreview. For
            // example, with no video and no store match, an installed Spotify app alone can enable
            // the button.
            if (!TextUtils.isEmpty(youtubeUrl)) {
                previewEnabled = true;
            } else if (previewButton != null && previewHandle != null && previewHandle.isUrlFound()) {
                previewEnabled = true;
            } else {
                previewEnabled = canListenPreview();
            }

            if (previewButton != null) {
                // setViewEnabled only fades alpha, so the views stay clickable; onPreviewClicked
                // reads previewEnabled and shows a toast instead.
                setViewEnabled(previewButton, previewEnabled);
            }

            if (previewProgress != null && !previewProgress.isEnabled()) {
                setViewEnabled(previewProgress, previewEnabled);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * States: 0 playing, 1 loading, 2 paused, 3 unavailable.
     */
    public void setPreviewState(final int newState) {
        // Values other than 0 to 3, such as the initial -1, are ignored, as is every call made
        // while the footer views are missing.
        if (previewButton == null || (newState != 1 && newState != 3 && newState != 2 && newState != 0))
            return;

        previewState = newState;
        System.out.println("PREVIEW_STATE: " + previewState);

        switch (newState) {
            case 1:
                previewProgress.setVisibility(View.VISIBLE);
                previewButton.setVisibility(View.GONE);
                break;
            case 2:
                previewProgress.setVisibility(View.GONE);
                previewButton.setVisibility(View.VISIBLE);
                previewButton.setImageResource(R.drawable.ic_play);
                // Showing the play icon lets outside playback resume, while state 0 below pauses
                // it. The preview and the bound player therefore never play at the same time
                // through this path.
                updatePlaybackService(true);
                break;
            case 0:
                previewProgress.setVisibility(View.GONE);
                previewButton.setVisibility(View.VISIBLE);
                previewButton.setImageResource(R.drawable.ic_pause);
                updatePlaybackService(false);
                break;
            case 3:
                // Fades both controls to half alpha and shows the static button instead of the
                // spinner.
                setViewEnabled(previewButton, false);
                setViewEnabled(previewProgress, false);
                previewProgress.setVisibility(View.GONE);
                previewButton.setVisibility(View.VISIBLE);
                previewProgress.clearAnimation();
                break;
            default:
                break;
        }
    }

    protected void setViewEnabled(View view, boolean enabled) {
        if (view != null) {
            // Fades to alpha 1 or 0.5 without changing the view's enabled flag, so touches still
            // arrive.
            view.animate().alpha(enabled ? 1.0f : 0.5f);
        }
    }

    protected void updatePlayPauseIcon() {
        if (previewLayout == null) return;
        // The background comes from the current lyrics theme; PlayPauseIconListener calls this
        // again on every theme change.
        ImageRoundingUtils.setBackground(
                previewLayout, LyricsThemeManager.getInstance().getTheme().getPlayPauseIconBg()
        );
    }

    /**
     * Actually load a track and then show it!
     */
    private void loadTrack() {
        try {
            // Failures while showing the content are printed, and loading continues.
            showLyrics();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A core track that already has a success status, such as one parcelled in the intent,
        // gives the child its title and artist before any loading.
        if (track.getTrack() != null && track.getTrack().getStatusCode().isSuccess()) {
            try {
                getLyricsFragment().updateTitleAndArtist(track.getTrack().getTrackLocalName(), track.getTrack().getArtistLocalName());
            } catch (Exception n) {
                AppLogger.debugWithThrowable(getTAG(), n.getMessage(), n);
            }
        }

        // Lyrics already present, for example on a reload after recreation, are applied directly.
        // Without lyrics a background load starts.
        if (track.getLyrics() != null) {
            getHostActivityOf(MxmActivity.class).getLyricsController().refresh();
            applyTrack(track);
        } else {
            startTrackLoad();
        }
    }

    @Override
    LyricsContainerActivity.FullscreenAnimationListener<? extends LyricsContainerFragment> createFullscreenAnimator() {
        return new LyricsTransition(this);
    }

    /**
     * Static and holding the fragment weakly, so a slow load does not keep a destroyed fragment
     * alive. Each callback returns early once the fragment has been collected.
     */
    static class TrackLoaderTask extends AsyncTask<TrackLoadParams, Void, ModelTrack> {

        private WeakReference<XLBLFragment> fragmentRef;

        private TrackLoaderTask(final XLBLFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            final XLBLFragment fragment = fragmentRef == null ? null : fragmentRef.get();
            if (fragment == null) return;
            // The orientation is locked for the whole load. onTrackLoaded unlocks it when a result
            // arrives, and onDetach unlocks it otherwise.
            ViewUtils.lockOrientationToCurrent(fragment.getActivity());
            super.onPreExecute();
        }

        /**
         * Runs on the worker thread. It reads the local row, decides whether that row is complete,
         * and then either enriches it locally or fetches it over the network. It then starts the
         * store fetch and returns the track that onTrackLoaded installs. It returns null when the
         * fragment or its context is gone.
         */
        protected ModelTrack doInBackgroundLoad(TrackLoadParams... params) {
            final XLBLFragment fragment = fragmentRef == null ? null : fragmentRef.get();
            if (fragment == null) return null;

            final Context context = fragment.getContext();
            if (context == null) return null;

            final TrackLoadParams overrideParams = params[0];

            Cursor trackCursor = null;

            try {
                trackCursor = queryTrackCursor(context, overrideParams.trackId, overrideParams.vanityUrl);
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            try {
                // Records whether a local row exists. The completeness test below decides whether
                // that row is enough to skip the network.
                final boolean trackFound = trackCursor != null && trackCursor.moveToFirst();
                // CHECK: IF THE EXISTING TRACK HAS BEEN ENRICHED WITH THE ANNOTATED TRACKID (HAS LYRICS)
                boolean trackIncomplete = true;

                try {
                    if (overrideParams.track == null) {
                        overrideParams.track = new ModelTrack();
                    }

                    if (trackCursor != null && trackCursor.moveToFirst()) {
                        overrideParams.track.fillFromCursor(trackCursor);
                    }

                    // A track counts as complete when it exists, its status is not 703, and one of
                    // these holds: it is instrumental; it is unrestricted with no lyrics id; or it
                    // has a lyrics body. For example, an unrestricted song with lyrics id 42 and
                    // an empty body is incomplete, and a failing getter leaves the flag true.
                    if (overrideParams.track.getTrack() != null
                            && overrideParams.track.getTrack().getStatusCode().getCode() != 703
                            && (overrideParams.track.getTrack().isInstrumental() ||
                            (!overrideParams.track.getTrack().isRestricted() && overrideParams.track.getLyrics().getLyricsId() <= 0L) ||
                            !TextUtils.isEmpty(overrideParams.track.getLyrics().getBody()))) {
                        trackIncomplete = false;
                    } else {
                        trackIncomplete = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The local path runs only when a row was found and judged complete; every other
                // case goes to fetchTrackDetails.
                if (trackFound && !trackIncomplete) {
                    if (overrideParams.track == null) {
                        overrideParams.track = new ModelTrack();
                    } else {
                        // Any previous translation is dropped before the row is refilled, so that
                        // a translation only comes from the lookup further below.
                        overrideParams.track.setTranslation((MXMCoreTranslation) null);
                    }

                    // Full track info is available locally
                    overrideParams.track.fillFromCursor(trackCursor);

                    final RefreshReason reason;
                    // A reason other than NONE triggers a synchronous refresh on this worker
                    // thread. The entry carries the track length converted from seconds to
                    // milliseconds, for example 215 s becomes 215000.
                    reason = overrideParams.track.checkCacheState("default");

                    if (!reason.equals(RefreshReason.NONE)) {
                        final TrackEntry entry = new TrackEntry(-1, -1, -1, null, null, null, null, null,
                                overrideParams.track.getTrack().getTrackLength() * 1000, null, null);
                        final ModelTrack tmp = RefreshService.refreshTrack(context, overrideParams.track.getTrack().getTrackId(), trackCursor.getLong(0), entry, true,
                                new MXMTurkey("playing", RequestPriority.REFRESH, overrideParams.track.getTrack().getMaxTrackTtl(), reason), reason, "default", reason.equals(RefreshReason.REFRESH));

                        // The refreshed copy replaces the local one only when it succeeded and the
                        // update time of its lyrics is greater than the current maximum TTL value;
                        // it is then flagged as refreshed.
                        if (tmp != null && tmp.getTrack().getStatusCode().isSuccess() && overrideParams.track.getTrack().getMaxTrackTtl() < tmp.getLyrics().getUpdatedTimeMillis()) {
                            overrideParams.track = tmp;
                            overrideParams.track.getLyrics().setRefreshed(true);
                        }

                    }
                    // Check in the Artist DB
                    if (overrideParams.track.getTrack() != null && overrideParams.track.getTrack().getStatusCode().isSuccess()
                            && (overrideParams.track.getTrackArtist() == null || !overrideParams.track.getTrackArtist().getStatus().isSuccess())) {
                        final MXMCoreArtist artist = ArtistCache.getInstance().getArtist(context, overrideParams.track.getTrack().getArtistId(), -1L, RequestPriority.DEFAULT);
                        if (artist != null && artist.getStatus().isSuccess()) {
                            overrideParams.track.setArtist(artist);
                        }
                    }

                    // FETCH TRANSLATION LYRICS
                    if (!TextUtils.isEmpty(TranslationsHelper.getCurrentLanguage(context))
                            && trackCursor.getColumnCount() != MXMTranslation.TranslationColumns.PROJECTION.length
                            && overrideParams.track.getTrack().getTranslations() != null
                            && !TextUtils.equals(overrideParams.track.getTrack().getTranslations().getSourceLanguage(), TranslationsHelper.getCurrentLanguage(context))
                            && TranslationsHelper.hasTranslation(overrideParams.track.getTrack().getTranslations(), TranslationsHelper.getCurrentLanguage(context))) { // CHECK TRANSLATION EXISTENCE
                        Cursor translationsCursor = context.getContentResolver().query(
                                MusixmatchContract.TranslationsTable.contentUri,
                                MXMTranslation.TranslationColumns.PROJECTION,
                                "language=? AND mxm_track_id=?",
                                new String[]{TranslationsHelper.getCurrentLanguage(context), String.valueOf(overrideParams.track.getTrack().getTrackId())},
                                null);

                        if (translationsCursor != null) {
                            translationsCursor.moveToFirst();

                            // No stored row means the translation is fetched from the API, stored
                            // in the translations table and attached. Otherwise it is built from
                            // the stored row.
                            if (translationsCursor.getCount() == 0) {
                                // FETCH TRANSLATION API DATA
                                MXMCoreTranslation translation = MxmApplication.getApiService().getTranslationsWithFlag(context,
                                        overrideParams.track.getTrack().getTrackId(),
                                        TranslationsHelper.getCurrentLanguage(context), true,
                                        new MXMTurkey("playing", RequestPriority.FOREGROUND)
                                ).getData();

                                if (translation != null) {
                                    ContentValues values = new ContentValues();
                                    values.put("mxm_track_id", overrideParams.track.getTrack().getTrackId());
                                    values.put("mxm_artist_id", overrideParams.track.getTrack().getArtistId());
                                    values.put("original_language", overrideParams.track.getTrack().getTranslations().getSourceLanguage());
                                    values.put("language", TranslationsHelper.getCurrentLanguage(context));
                                    values.put("translation_raw", translation.getJson());

                                    context.getContentResolver().insert(MusixmatchContract.TranslationsTable.contentUri, values);
                                    overrideParams.track.setTranslation(new MXMTranslation(translation));
                                }
                            } else {
                                overrideParams.track.setTranslation(new MXMTranslation(translationsCursor));
                            }
                            translationsCursor.close();
                        }
                    }


                    // Offline and not cached, both the track status and the lyrics status are set
                    // to code 700, whatever status the row held.
                    if (!NetworkUtils.isNetworkConnected(fragment.getActivity()) && !LyricsCacheManager.isTrackCached(overrideParams.track)) {
                        if (overrideParams.track.getTrack() != null) {
                            overrideParams.track.getTrack().setStatusCode(StatusCode.fromCode(700));
                        }
                        if (overrideParams.track.getLyrics() != null) {
                            overrideParams.track.getLyrics().setStatusCode(StatusCode.fromCode(700));
                        }
                    }
                } else {
                    // Passing trackIncomplete lets fetchTrackDetails keep a clone of a partially
                    // filled track and merge it back after the network result arrives.
                    fetchTrackDetails(context, fragment, overrideParams, trackIncomplete);
                }

                // As the scrobbler names a track by its player's names, a track opened by id
                // (links, pushes, artist and album pages) is named by its own.
                final MXMCoreTrack loaded = overrideParams.track.getTrack();
                if (loaded != null && TextUtils.isEmpty(loaded.getTrackLocalName())) {
                    loaded.setTrackLocalName(loaded.getTrackName());
                    loaded.setArtistLocalName(loaded.getArtistName());
                }

                // A store fetch starts only when none is running. It searches by id when the track
                // status succeeded, and by fingerprint names otherwise. With neither, no fetch
                // runs, and the preview depends on the video URL or on Spotify.
                if (fragment.lyricsFetcher == null || !fragment.lyricsFetcher.getStatus().equals(Status.RUNNING)) {
                    if (StatusCode.isSuccess(overrideParams.track.getTrackStatusCode())) {
                        fragment.lyricsFetcher = (LyricsFetchTask) AsyncTaskUtils.executeOnThreadPool(
                                new LyricsFetchTask(fragment, overrideParams.track.getTrack().getTrackId()), new Long[0]);
                    } else if (fragment.fingerprint != null) {
                        fragment.lyricsFetcher = (LyricsFetchTask) AsyncTaskUtils.executeOnThreadPool(new LyricsFetchTask(fragment,
                                fragment.fingerprint.getTrackName(), fragment.fingerprint.getArtistName(), fragment.fingerprint.getAlbumName()
                        ), new Long[0]);
                    }
                }

                if (fragment.getActivity() != null) {
                    fragment.getHostActivityOf(MxmActivity.class).getAppIndexUtils().viewSongStart(fragment.getActivity(), overrideParams.track.getTrack());
                }

                //Cache snippet
                SnippetCacheHelper.attachSnippet(fragment.getActivity(), overrideParams.track);
                return overrideParams.track;
            } finally {
                // The track cursor is closed on every exit from the try block, including returns
                // and exceptions. The translations cursor is closed separately where it was
                // opened.
                if (trackCursor != null) {
                    trackCursor.close();
                }
            }
        }

        /**
         * Returns null when there is neither an id nor a vanity URL. A non-empty vanity URL takes
         * precedence over the id; for example, vanity "abc" with id 5 queries by vanity "abc".
         * Without a current language the tracks table is queried, newest track_id first.
         */
        private Cursor queryTrackCursor(final Context context, final Long trackId, final String trackVanityUrl) {
            if (trackId == null && trackVanityUrl == null) {
                return null;
            }

            // A set language first counts the stored translation rows for that language and track.
            // Only a positive count switches the query to the translations table, newest row
            // first.
            final boolean isMultiTranslationEnabled = !TextUtils.isEmpty(TranslationsHelper.getCurrentLanguage(context));
            if (isMultiTranslationEnabled) {
                final String cachedWhere = TextUtils.isEmpty(trackVanityUrl) ? " AND mxm_track_id=?"
                        : " AND track_vanity_url=?";

                final String cachedArg = TextUtils.isEmpty(trackVanityUrl) ? String.valueOf(trackId) : trackVanityUrl;

                Cursor translationCursor = context.getContentResolver().query(
                        MusixmatchContract.TranslationsTable.contentUri,
                        new String[]{"count(*)"},
                        "language=?" + cachedWhere,
                        new String[]{TranslationsHelper.getCurrentLanguage(context), cachedArg},
                        null
                );

                if (translationCursor != null) {
                    translationCursor.moveToFirst();
                    // The count query returns one row with one column; a value above 0 means a
                    // translation for this language is stored.
                    final boolean hasTranslationContent = translationCursor.getInt(0) > 0;
                    translationCursor.close();

                    if (hasTranslationContent) {

                        final String where = TextUtils.isEmpty(trackVanityUrl) ? "track_mxm_id=?"
                                : "track_vanity_url=?";
                        final String[] selectionArgs = new String[]{
                                TextUtils.isEmpty(trackVanityUrl) ? String.valueOf(trackId) : trackVanityUrl
                        };

                        return context.getContentResolver().query(
                                MusixmatchContract.TranslationsTable.contentUri,
                                MXMTranslation.TranslationColumns.PROJECTION,
                                where,
                                selectionArgs,
                                "translations._id DESC"
                        );
                    }
                }
            }

            final String where = TextUtils.isEmpty(trackVanityUrl) ? "track_mxm_id=?" :
                    "track_vanity_url=?";
            final String[] selectionArgs = new String[]{TextUtils.isEmpty(trackVanityUrl) ? String.valueOf(trackId) : trackVanityUrl};

            return context.getContentResolver().query(
                    MusixmatchContract.TracksTable.contentUri,
                    ModelTrack.TrackColumns.projection,
                    where,
                    selectionArgs,
                    "tracks.track_id DESC"
            );
        }

        /**
         * Fills overrideParams.track from the network. Offline, it marks the model unavailable,
         * gives default statuses code 700 and returns without writing anything to the provider.
         */
        private void fetchTrackDetails(final Context context, final XLBLFragment fragment, final TrackLoadParams overrideParams, final boolean trackIncomplete) {
            overrideParams.track.setAvailable(NetworkUtils.isNetworkConnected(context));
            if (!overrideParams.track.isAvailable()) {
                if (overrideParams.track.getTrack() == null) {
                    overrideParams.track.setTrack(new MXMCoreTrack());
                }

                if (overrideParams.track.getTrack().getStatusCode().isDefault()) {
                    if (overrideParams.track.getTrack() != null) {
                        overrideParams.track.getTrack().setStatusCode(StatusCode.fromCode(700));
                    }

                    if (overrideParams.track.getLyrics() != null) {
                        overrideParams.track.getLyrics().setStatusCode(StatusCode.fromCode(700));
                    }

                }
                return;
            }

            MacroCrowdLyricsHandler macro = null;
            MXMCoreTrack cached = null;

            // Cache for incremental calls
            if (trackIncomplete) {
                try {
                    cached = (MXMCoreTrack) overrideParams.track.getTrack().clone();
                } catch (Exception e) {

                }
            }

            // Create a track
            if (overrideParams.track.getTrack() == null) {
                overrideParams.track.setTrack(new MXMCoreTrack());
            }

            // Always expect something
            if (overrideParams.track.getTrack() != null && overrideParams.track.getTrack().getStatusCode() == null) {
                overrideParams.track.getTrack().setStatusCode(StatusCode.fromCode(703));
            }

            if (fragment.getActivity() != null) {
                // Lookup by track id
                if ((fragment.trackId != null && fragment.trackId > 0L) || !TextUtils.isEmpty(fragment.trackVanityUrl)) {
                    int defaultJump = 0;
                    macro = MxmApplication.getApiService().getMacroLyricsWithSnippet(
                            context,
                            fragment.trackId != null ? fragment.trackId.longValue() : -1L,
                            null,
                            null,
                            null,
                            -1L,
                            null,
                            fragment.trackVanityUrl,
                            true,
                            defaultJump,
                            (int) overrideParams.track.getTrack().getTrackTtl2(),
                            null,
                            new MXMTurkey("playing", RequestPriority.FOREGROUND)
                    );

                }
                // Lookup by fingerprint
                else if ((fragment.trackId == null || fragment.trackId != null) && fragment.fingerprint != null) {
                    // The fingerprint branch looks up by its id when that id is positive, and
                    // otherwise by its track, artist and album names.
                    if (fragment.fingerprint.getTrackMxmId() > 0L) { // Search by album
                        macro = MxmApplication.getApiService().fetchMacro(
                                context,
                                fragment.fingerprint.getTrackMxmId(),
                                null,
                                null,
                                null,
                                -1L,
                                null,
                                true,
                                0,
                                (int) overrideParams.track.getTrack().getTrackTtl2(),
                                null,
                                new MXMTurkey("fingerprinting", RequestPriority.FOREGROUND)
                        );

                    } else { // Search by track/artist/album names
                        macro = MxmApplication.getApiService().fetchMacro(
                                context,
                                -1L,
                                fragment.fingerprint.getTrackName(),
                                fragment.fingerprint.getArtistName(),
                                fragment.fingerprint.getAlbumName(),
                                -1L,
                                null,
                                true,
                                0,
                                (int) overrideParams.track.getTrack().getTrackTtl2(),
                                null,
                                new MXMTurkey("fingerprinting", RequestPriority.FOREGROUND)
                        );
                    }
                }

                // A result replaces the track, lyrics, crowd lyrics and artist. It is also written
                // back into the activity intent, so that a later loadIntentExtras reads the
                // fetched track.
                if (macro != null) {
                    overrideParams.track.setTrack(macro.getTrack());
                    if (fragment.getActivity() != null && fragment.getActivity().getIntent() != null) {
                        fragment.getActivity().getIntent().putExtra("MXMCoreTrack.PARAM_NAME_OBJECT", (Parcelable) macro.getTrack());
                    }
                    overrideParams.track.setLyrics(macro.getLyrics());

                    overrideParams.track.setCrowdLyrics(macro.getCrowdLyrics());

                    overrideParams.track.setArtist(macro.getArtist());

                    // FETCH TRANSLATION LYRICS
                    if (overrideParams.track.getTrack().getTranslations() != null
                            && !TextUtils.isEmpty(TranslationsHelper.getCurrentLanguage(context))
                            && !TextUtils.equals(overrideParams.track.getTrack().getTranslations().getSourceLanguage(), TranslationsHelper.getCurrentLanguage(context))
                            && TranslationsHelper.hasTranslation(overrideParams.track.getTrack().getTranslations(), TranslationsHelper.getCurrentLanguage(context))) {
                        // FETCH TRANSLATION API DATA
                        MXMCoreTranslation dataModel = MxmApplication.getApiService().getTranslationsWithFlag(context,
                                overrideParams.track.getTrack().getTrackId(),
                                TranslationsHelper.getCurrentLanguage(context), true,
                                new MXMTurkey("playing", RequestPriority.FOREGROUND)
                        ).getData();

                        overrideParams.track.setTranslation(new MXMTranslation(dataModel));
                    }
                }
            }

            // Increments the lyrics counter used by RatingHelper only when the track is available
            // and its lyrics status is a success.
            if (overrideParams.track.isAvailable() && StatusCode.isSuccess(overrideParams.track.getLyricsStatusCode())) {
                RatingHelper.incrementLyricsCount(context);
            }

            if (overrideParams.track.getTrack() != null) {
                if (cached != null) {
                    // Fields from the pre-fetch clone are merged into the fetched track through
                    // copyFrom with a false flag.
                    overrideParams.track.getTrack().copyFrom(cached, false);
                }

                // This is an upsert: the row is updated through the track's URI, and an insert
                // follows when no row was updated.
                ContentValues values = overrideParams.track.toContentValues(-1L, -1L, -1L, false);
                if (values != null) {
                    Uri uri = MusixmatchContract.TracksTable.buildTrackUri(
                            null, String.valueOf(overrideParams.track.getTrack().getTrackId())
                    );

                    int result = context.getContentResolver().update(uri, values, null, null);
                    if (result <= 0) {
                        context.getContentResolver().insert(MusixmatchContract.TracksTable.contentUri, values);
                    }
                }

                // ONLY IF TRANSLATION HAS BEEN FOUND
                if (overrideParams.track.getTranslation() != null && overrideParams.track.getTranslation().hasTranslations()) {
                    ContentValues translationValues = new ContentValues();

                    translationValues.put("mxm_track_id", overrideParams.track.getTrack().getTrackId());
                    translationValues.put("mxm_artist_id", overrideParams.track.getTrack().getArtistId());
                    translationValues.put("original_language", overrideParams.track.getTrack().getTranslations().getSourceLanguage());
                    translationValues.put("language", TranslationsHelper.getCurrentLanguage(context));
                    translationValues.put("translation_raw", overrideParams.track.getTranslation().getJson());

                    context.getContentResolver().insert(MusixmatchContract.TranslationsTable.contentUri, translationValues);
                }

                // Successful artists are stored in ArtistCache, where the local path above looks
                // them up.
                if (overrideParams.track != null && overrideParams.track.getTrackArtist() != null &&
                        overrideParams.track.getTrackArtist().getStatus().isSuccess()) {
                    ArtistCache.getInstance().cacheArtist(context, overrideParams.track.getTrackArtist());
                }
            }
        }

        @Override
        protected ModelTrack doInBackground(TrackLoadParams... params) {
            return doInBackgroundLoad(params);
        }

        @Override
        protected void onPostExecute(ModelTrack params) {
            onTrackLoaded(params);
        }

        /**
         * Runs on the UI thread and installs the loaded track on the fragment. A null result, or a
         * fragment without a host activity, leaves everything untouched, and the orientation stays
         * locked until onDetach.
         */
        protected void onTrackLoaded(ModelTrack track) {
            final XLBLFragment fragment = fragmentRef == null ? null : fragmentRef.get();
            if (fragment == null || fragment.getHostActivity() == null) return;

            if (track != null) {
                fragment.track = track;
                fragment.getHostActivityOf(MxmActivity.class).getLyricsController().refresh();
                fragment.updateTrackDisplay(fragment.track);

                if (fragment.track != null && fragment.track.getTrack() != null
                        && fragment.track.getLyrics() != null && fragment.track.getLyrics().getStatus().isSuccess()) {
                    // Logs the event only when the loaded lyrics report a success status.
                    FacebookLikeUtils.logGenericLyricsShowed(fragment.getActivity(), 500);
                }

                // Cleared after the first load, so canListenPreview applies its streaming check
                // from then on.
                if (fragment.fromMusicId) {
                    fragment.fromMusicId = false;
                }

                if (!MxmApplication.isClickFree()) {
                    RatingHelper.showRatingDialog(fragment.getActivity());
                }

                // Releases the orientation lock that onPreExecute took.
                ViewUtils.unlockOrientation(fragment.getActivity());
                super.onPostExecute(track);
            }
        }

    }

    /**
     * Returns false without checking Spotify when the screen is not opened from a deep link or by
     * music identification and the streaming manager can play. Otherwise the result is whether
     * Spotify is installed, checked once and cached.
     */
    protected boolean canListenPreview() {
        if (!getHostActivityOf(MxmActivity.class).isFromDeepLink() && !fromMusicId
                && StreamingManager.getInstance().canPlay(1, getActivity())) {
            return false;
        }
        if (spotifyAvailable == null) {
            spotifyAvailable = ShareUtils.isSpotifyInstalled((Context) getActivity());
        }
        return spotifyAvailable;
    }

    @Override
    public boolean onBottomSheetRequested(int requestId, BottomSheetMenuFragment.Builder menu) {
        try {
            // When a Resources.NotFoundException is thrown while the menu is built, no sheet is
            // offered and false is returned.
            final int iconColor = getResources().getColor(R.color.mxm_bottom_sheet_icon);
            // The lyrics check runs only for a track that CrowdMenuHelper accepts; otherwise
            // hasLyrics stays false.
            boolean validTrack = CrowdMenuHelper.hasValidTrack(track.getTrack());
            boolean hasLyrics = false;
            if (validTrack) {
                hasLyrics = track.hasLyrics();
            }

            boolean crowdMenuAllowed = CrowdMenuHelper.canShowCrowdMenu(getActivity(), track.getTrack(), track.getLyrics());

            switch (requestId) {

                // Request 1 is the overflow sheet: favourites, going to the artist, and sharing a
                // card.
                case 1:
                    Bundle args = new Bundle();

                    menu.setTitleRes(getContext(), R.string.lyrics_bs_title);

                    if (track != null && track.getTrack() != null) {
                        // A starred track offers removal with an untinted active icon; any other
                        // track offers adding it, with a tinted icon.
                        menu.addItem(track.getTrack().isStarred()
                                ? new MXMBottomSheetItem(R.id.menu_remove_favorite, R.string.bottom_sheet_removed_favorite, R.drawable.favorite_active, 0)
                                : new MXMBottomSheetItem(R.id.menu_add_favorite, R.string.bottom_sheet_add_favorite, R.drawable.favorite_not_active_empty, iconColor));
                    }

                    // The artist entry appears for a positive artist id or a successful artist. It
                    // uses the artist's first image in the layout with a picture, and a plain icon
                    // when there is no image.
                    if (track != null && track.getTrack() != null &&
                            (track.getTrack().getArtistId() > 0L || (track.getTrackArtist() != null && track.getTrackArtist().getStatus().isSuccess()))) {
                        final ArrayList<MXMCoreImage> artistImages = track.getTrackArtist() == null ? null : track.getTrackArtist().getImages();
                        MXMCoreImageFormat image = null;
                        if (artistImages != null && !artistImages.isEmpty()) {
                            image = artistImages.get(0).getFormatForScreen(getContext());
                        }

                        if (image != null) {
                            MXMBottomSheetItem item = new MXMBottomSheetItem(
                                    R.id.menu_go_to_artist,
                                    R.string.context_menu_artist_go_to,
                                    -1
                            );
                            item.setText(image.getUrl());
                            item.setLayout(R.layout.artist_bottom_sheet_item);
                            menu.addItem(item);
                        } else {
                            menu.addItem(
                                    R.id.menu_go_to_artist,
                                    R.string.context_menu_artist_go_to,
                                    R.drawable.ic_bs_artist, iconColor
                            );
                        }
                    }

                    // The card-sharing entry appears only for a valid track without lyrics, when
                    // the crowd menu is not allowed and lyrics cards are enabled.
                    if (validTrack && !hasLyrics && !crowdMenuAllowed && LyricsCardActivity.isEnabled()) {
                        menu.addItem(new MXMBottomSheetItem(
                                R.id.menu_share_card,
                                R.string.menu_item_label_share_card,
                                -1, R.drawable.ic_ab_lyrics_card, iconColor
                        ));
                    }

                    menu.setData(args);
                    break;

                // Request 2 lists the listening sources that refreshPreviewState also checks. An
                // entry appears only when its source is available.
                case 2:
                    if (canListenPreview()) {
                        menu.addItem(R.id.menu_spotify, R.string.menu_listen_with_spotify, R.drawable.floating_info_spotify);
                    }
                    if (youtubeUrl != null) {
                        menu.addItem(R.id.menu_youtube, R.string.menu_listen_with_youtube, R.drawable.floating_info_yt);
                    }
                    if (previewHandle != null && previewHandle.isUrlFound()) {
                        menu.addItem(R.id.menu_preview, R.string.menu_listen_with_preview, R.drawable.preview, iconColor);
                    }

                    break;

                default:
                    break;
            }

            return true;
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public void onBottomSheetResult(int requestId, int selectedId, Parcelable payload) {
        if (getActivity() == null) return;

        // Every result goes to ShareManager first. The request-specific handling follows, and then
        // the base class.
        ShareManager.onShareResult(this, requestId, selectedId, payload);

        switch (requestId) {

            case 1:
                if (selectedId == R.id.menu_add_favorite || selectedId == R.id.menu_remove_favorite) {
                    LyricsFragment fragment = getLyricsFragment();
                    if (fragment != null) {
                        fragment.onFavoriteClicked();
                    }
                } else if (selectedId == R.id.menu_go_to_artist) {
                    // Opening the artist also needs a successful track status and a positive
                    // artist id, which is stricter than the check for showing the entry.
                    if (track != null && track.getTrack() != null
                            && track.getTrack().getStatusCode().isSuccess()
                            && track.getTrack().getArtistId() > 0L) {
                        ArtistLyricsActivity.launch(getActivity(), track.getTrack().getArtistId(), track.getTrackArtist());
                    }
                } else if (selectedId == R.id.menu_share_card) {
                    getLyricsFragment().shareTrack();
                }
                break;

            case 2:
                // Results of request 2 map the chosen source to openVideo, openSpotify or
                // togglePreview.
                if (selectedId == R.id.menu_youtube) {
                    openVideo();
                } else if (selectedId == R.id.menu_spotify) {
                    openSpotify();
                } else if (selectedId == R.id.menu_preview) {
                    togglePreview();
                }
                break;

            default:
                break;
        }

        super.onBottomSheetResult(requestId, selectedId, payload);
    }

    // ***** ***** ***** ***** ***** ACTION BAR ***** ***** ***** ***** *****

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_xlbl, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The overflow icon is tinted white in dark mode and black otherwise. mutate keeps the
        // tint from spreading to other users of the same drawable.
        final int color = DarkModeManager.isDarkModeEnabled() ? Color.WHITE : Color.BLACK;
        final MenuItem menuItem = menu.findItem(R.id.menu_overflow);
        if (menuItem != null && menuItem.getIcon() != null) {
            final Drawable icon = menuItem.getIcon().mutate();
            icon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            menuItem.setIcon(icon);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The overflow item opens bottom sheet request 1; the base class still sees the selection.
        if (item.getItemId() == R.id.menu_overflow) {
            onOverflowClicked();
        }
        return super.onOptionsItemSelected(item);
    }

    // ***** ***** ***** ***** ***** CONTROLLER ***** ***** ***** ***** *****

    private void onOverflowClicked() {
        showBottomSheetWithRequestCode(1);
    }

    /**
     * A disabled preview only shows a toast. While loading (state 1) or playing (state 0) a tap
     * toggles the preview; in any other state the source sheet opens. For example, a paused
     * preview (state 2) opens the sheet instead of resuming.
     */
    private void onPreviewClicked() {
        if (!previewEnabled) {
            Toast.makeText(getActivity(), R.string.xlbl_missing_preview, Toast.LENGTH_LONG).show();
            return;
        }

        if (previewState == 1 || previewState == 0) {
            togglePreview();
        } else {
            showBottomSheetWithRequestCode(2);
        }
    }

    /**
     * Callback to launch Youtube/Own player depending on the client configuration
     */
    private void openVideo() {
        if (getActivity() == null) return;

        // Without a video URL only a toast is shown.
        if (youtubeUrl == null) {
            Toast.makeText(getActivity(), R.string.fragment_video_missing_video, Toast.LENGTH_SHORT).show();
            return;
        }

        ArrayList<MXMCoreTrack> playlistTracks = null;
        try {
            playlistTracks = getActivity().getIntent().getParcelableArrayListExtra("LBLActivity.EXTRA_TRACK_PLAYLIST");
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent intent;
        // When YouTubeHelper allows it, the in-app video screen receives the core track and, if
        // the intent carries one, a non-empty playlist; otherwise the URL is opened with a generic
        // view intent.
        if (YouTubeHelper.canOpenYoutube(getActivity())) {
            intent = new Intent(getActivity(), VideoActivity.class);
            Bundle extras = new Bundle();
            extras.putSerializable("VideoActivity.EXTRA_MODEL_TRACK", track.getTrack());

            if (playlistTracks != null && playlistTracks.size() > 0) {
                extras.putSerializable("VideoActivity.EXTRA_VIDEO_PLAYLIST", playlistTracks);
            }

            intent.putExtras(extras);
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(youtubeUrl));
        }
        getActivity().startActivity(intent);
    }

    private void loadYoutubeVideo() {
        // A known URL is kept, so the network is asked only once until retryLoad clears it.
        if (!TextUtils.isEmpty(youtubeUrl)) {
            return;
        }

        if (track == null || track.getTrack() == null) {
            return;
        }

        final long trackId = track.getTrack().getTrackId();
        final MxmApplication app = MxmApplication.getAppInstance();
        if (app == null) return;

        // Runs on the application's network executor. A missing or empty video list leaves the URL
        // unset and the preview state unchanged.
        app.getNetworkExecutor().execute(new Runnable() {
            @Override
            public void run() {
                TrackVideoList videos = MxmApplication.getApiService().getTrackVideos(
                        app, trackId, new MXMTurkey(RequestPriority.FOREGROUND));
                MXMCoreTrackVideo model = videos != null ? videos.getBestEmbeddableVideo() : null;

                if (model != null) {
                    setYoutubeUrl(model.getVideoUrl());
                }
            }
        });
    }

    private void setYoutubeUrl(final String url) {
        // The field may be written from the network thread, while the refresh always runs on the
        // UI thread. Without an activity the URL is stored but not acted on.
        youtubeUrl = url;

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    refreshPreviewState();
                }
            });
        }
    }

    // ***** ***** ***** ***** ***** MEDIA ***** ***** ***** ***** *****

    private void openSpotify() {
        Intent intent = new Intent();
        final String spotifyId = track.getTrack().getSpotifyId();
        // With a Spotify id the track is played directly when the streaming manager can play, and
        // opened as a web link otherwise.
        if (!TextUtils.isEmpty(spotifyId)) {
            if (StreamingManager.getInstance().canPlay(1, getActivity())) {
                SpotifyHelper.playUri(getActivity(), "spotify:track:" + spotifyId);
                return;
            } else {
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://open.spotify.com/track/" + spotifyId));
            }
        } else {
            String searchQuery = null;

            // Without an id a play-from-search intent is built from the local names, for example
            // artist "A" and track "B" give "A B". A blank query only shows a toast.
            if (track != null && track.getTrack() != null && !TextUtils.isEmpty(track.getTrack().getTrackLocalName())) {
                searchQuery = track.getTrack().getArtistLocalName() + " " + track.getTrack().getTrackLocalName();
            }

            if (StringHelper.isBlank(searchQuery)) {
                Toast.makeText(getActivity(), R.string.error_use_no_track, Toast.LENGTH_SHORT).show();
            } else {
                intent.setAction(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH);
                intent.putExtra(SearchManager.QUERY, searchQuery);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }

        // Only an intent that got an action is launched, and only toward the Spotify package name
        // currently in use.
        if (!TextUtils.isEmpty(intent.getAction())) {
            intent.setPackage(MusicPlayer.SPOTIFY.getPackageNameInUse());
            startActivity(intent);
        }
    }

    /**
     * Downloads the preview to a local file and then plays it from there.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    class PreviewDownloader extends Thread {
        /**
         * Copies the preview URL into filePath in 4096-byte chunks. When it finishes without being
         * interrupted, it posts startPreview with the local path to the UI thread; that path does
         * not start with "http", so it goes to the MediaPlayer branch.
         */
        private String url = null;
        String filePath = null;

        PreviewDownloader(String url, final String filePath) {
            super("Thread - " + PreviewDownloader.class.getName());
            this.url = url;
            this.filePath = filePath;
        }

        public void downloadPreview() {
            try {
                int count;
                AppLogger.debug("MediaDownloader", "Fallback -> downloading preview on disk..");
                final URL url = new URL(this.url);
                final URLConnection connection = url.openConnection();
                connection.connect();
                final InputStream input = new BufferedInputStream(connection.getInputStream());
                try {
                    final File f = new File(filePath);
                    final OutputStream output = new FileOutputStream(f);
                    try {
                        final byte data[] = new byte[4096];

                        while ((count = input.read(data)) != -1) {
                            // Interruption is checked between chunks; the partial file is closed
                            // and deleted so it is never played.
                            if (isInterrupted()) {
                                output.flush();
                                output.close();
                                f.delete();
                                return;
                            }
                            output.write(data, 0, count);
                        }

                        output.flush();
                    } finally {
                        output.close();
                    }
                } finally {
                    input.close();
                }
                // Playback is posted only if the thread was not interrupted after the last chunk
                // and the fragment is still attached.
                if (!isInterrupted() && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startPreview(filePath);
                        }
                    });
                }
            } catch (Exception e) {
                // Any network or file failure is printed, and nothing is posted, so the footer
                // stays in state 1.
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            downloadPreview();
        }
    }

    /**
     * Keeps lyricsService in step with the bound service and holds the fragment only weakly.
     */
    static class LyricsServiceConnection implements ServiceConnection {
        private WeakReference<XLBLFragment> fragmentRef;

        private LyricsServiceConnection(final XLBLFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder obj) {
            final XLBLFragment fragment = fragmentRef == null ? null : fragmentRef.get();
            if (fragment == null) {
                return;
            }

            fragment.lyricsService = IMediaPlaybackService.Stub.asInterface(obj);
            // When SpotifyHelper exposes a different service, that service is used for pausing and
            // resuming instead of the bound one.
            if (fragment.lyricsService != SpotifyHelper.getService() && SpotifyHelper.getService() != null) {
                fragment.lyricsService = SpotifyHelper.getService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            final XLBLFragment fragment = fragmentRef == null ? null : fragmentRef.get();
            if (fragment == null) {
                return;
            }

            fragment.lyricsService = null;
        }
    }

    /**
     * Sets the toolbar title on tablets, from the fingerprint when there is no core track, and
     * hands the track to the child. Title and artist are taken from this.track, or from the
     * fingerprint when it has no core track.
     */
    public void updateTrackDisplay(final ModelTrack track) {
        final MXMCoreTrack coreTrack = track.getTrack();

        if (MxmApplication.isTablet(getActivity()) && fingerprint != null && coreTrack == null) {
            ToolbarUtils.setTitle(getHostActivity(), fingerprint.getTrackName());
        }

        if (coreTrack != null) {
            if (!TextUtils.isEmpty(coreTrack.getTrackLocalName()) && MxmApplication.isTablet(getActivity())) {
                ToolbarUtils.setTitle(getHostActivity(), coreTrack.getTrackLocalName());
            }
        }

        try {
            LyricsFragment fragment = getLyricsFragment();
            if (fragment != null) {
                fragment.setTrack(track);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        try {
            // A missing child raises a NullPointerException here, which is swallowed so the rest
            // of the display update is unaffected.
            if (this.track != null && this.track.getTrack() != null) {
                getLyricsFragment().updateTitleAndArtist(this.track.getTrack().getTrackLocalName(), this.track.getTrack().getArtistLocalName());
            } else if (fingerprint != null) {
                getLyricsFragment().updateTitleAndArtist(fingerprint.getTrackName(), fingerprint.getArtistName());
            }
        } catch (NullPointerException ignored) {

        }


    }

    /**
     * Unlike updateTrackDisplay, this does not touch title and artist. Any failure, including a
     * missing child, is printed.
     */
    protected void applyTrack(ModelTrack track) {
        try {
            MXMCoreTrack coreTrack = track.getTrack();

            if (coreTrack != null) {
                if (!TextUtils.isEmpty(coreTrack.getTrackLocalName()) && MxmApplication.isTablet(getActivity())) {
                    ToolbarUtils.setTitle(getHostActivity(), coreTrack.getTrackLocalName());
                }
            }

            getLyricsFragment().setTrack(track);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With resume false, playing outside music is paused and wasPlaying is set. With resume true,
     * it is restarted only if wasPlaying is set. Example: preview starts (pause, wasPlaying true),
     * preview pauses (play, wasPlaying false).
     */
    protected void updatePlaybackService(boolean resume) {
        if (lyricsService == null) return;
        try {
            // Remote failures and a service that has died are ignored; wasPlaying keeps its last
            // value.
            if ((lyricsService.isPlayingNow()) && !resume) {
                wasPlaying = true;
                lyricsService.pauseMusic();
            } else if (!(lyricsService.isPlayingNow()) && resume && wasPlaying) {
                lyricsService.play();
                wasPlaying = false;
            }
        } catch (RemoteException | NullPointerException ignored) {
        }

        if (getActivity() != null) {
            ComponentName spotifyPlayer = new ComponentName(getActivity(), MediaPlaybackService.class);
            final Intent playback = new Intent(MediaPlaybackService.PLAYBACK_ACTION);
            playback.setComponent(spotifyPlayer);
        }
    }

    private void startPreview(final String url) {
        // A null URL or a detached fragment marks the preview unavailable.
        if (url == null || getActivity() == null) {
            setPreviewState(3);
            return;
        }

        // Resets the start flags so onPrepared and onBufferingUpdate must both see the new player
        // before playback begins.
        previewPlaying = false;
        try {
            bufferPercent = 0;
            previewPrepared = false;

            final boolean http = url.startsWith("http");
            // On low-RAM devices an http URL is first downloaded to a file by PreviewDownloader,
            // after interrupting any earlier download. Every other URL is streamed directly.
            if (ShareUtils.isLowRamDevice(getActivity()) && http) {
                if (downloadThread != null && downloadThread.isAlive()) {
                    downloadThread.interrupt();
                }

                if (previewFilePath == null) {
                    // Sets the previewFilePath variable
                    previewFilePath = ContextCompat.getExternalCacheDirs(getActivity())[0].getAbsolutePath() + "/.preview.nomedia";
                }

                downloadThread = new PreviewDownloader(url, previewFilePath);
                downloadThread.start();
            } else {
                previewPlayer = new MediaPlayer();
                previewPlayer.reset();
                previewPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                if (previewListener == null) {
                    previewListener = new PreviewPlayerListener(this);
                }
                previewPlayer.setOnBufferingUpdateListener(previewListener);
                previewPlayer.setOnCompletionListener(previewListener);
                previewPlayer.setOnPreparedListener(previewListener);
                previewPlayer.setOnErrorListener(previewListener);
                previewPlayer.setOnInfoListener(previewListener);
                previewPlayer.setDataSource(url);

                System.out.println("PREVIEW_STATE url: " + url);

                // A local file counts as fully buffered, so onPrepared starts playback at once
                // instead of waiting for a buffering update above 10.
                if (!http) bufferPercent = 100;
                previewPlayer.prepareAsync();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The loading state is set after either branch, including when setup threw.
        setPreviewState(1);
    }

    private void stopPreview() {
        // A player that exists but is not playing is detached from the listener and released. When
        // it is still playing, or when there is none, the footer goes to state 2 and
        // stopOnComplete tells onCompletion to finish the job.
        if (previewPlayer != null && !previewPlayer.isPlaying()) {
            previewPlayer.setOnBufferingUpdateListener(null);
            previewPlayer.setOnCompletionListener(null);
            previewPlayer.setOnPreparedListener(null);
            previewPlayer.setOnErrorListener(null);
            previewPlayer.setOnInfoListener(null);
            previewPlayer.release();
            previewPlayer = null;
            stopOnComplete = false;
            previewPlaying = false;
        } else {
            setPreviewState(2);
            stopOnComplete = true;
        }

        // A pending download is interrupted, and the temporary file is deleted whether or not a
        // download ran.
        if (downloadThread != null && downloadThread.isAlive()) {
            downloadThread.interrupt();
        }

        downloadThread = null;

        if (previewFilePath != null) {
            final File preview = new File(previewFilePath);
            preview.delete();
        }
    }

    /**
     * Updates the preview background when the lyrics theme changes. It holds the fragment weakly
     * because LyricsThemeManager keeps its listeners.
     */
    static class PlayPauseIconListener extends LyricsThemeManager.ThemeChangeListener {
        private WeakReference<XLBLFragment> fragmentRef;

        private PlayPauseIconListener(final XLBLFragment fragment) {
            super();
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onThemeChanged(LyricsThemeManager.LyricsTheme oldTheme,
                                   LyricsThemeManager.LyricsTheme newTheme) {
            final XLBLFragment fragment = fragmentRef == null ? null : fragmentRef.get();
            if (fragment == null) return;
            fragment.updatePlayPauseIcon();
        }
    }

    /**
     * Drives the preview footer from MediaPlayer callbacks, all through a weak reference to the
     * fragment.
     */
    static class PreviewPlayerListener implements MediaPlayer.OnBufferingUpdateListener,
            MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {

        private WeakReference<XLBLFragment> fragmentRef;

        private PreviewPlayerListener(final XLBLFragment fragment) {
            super();
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onPrepared(final MediaPlayer mp) {
            final XLBLFragment fragment = fragmentRef == null ? null : fragmentRef.get();
            if (fragment == null) return;

            fragment.previewPrepared = true;

            // Starts only when enough has buffered: for a local file (100) at once; for a stream
            // prepared at 5 percent, onBufferingUpdate starts it later once the value passes 10.
            if (fragment.bufferPercent > 10) {
                fragment.previewPlaying = true;
                mp.start();

                try {
                    fragment.setPreviewState(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            final XLBLFragment fragment = fragmentRef == null ? null : fragmentRef.get();
            if (fragment == null) return;

            try {
                // Completion returns the footer to the play icon, and releases the player only if
                // stopPreview asked for it.
                fragment.setPreviewState(2);
                if (fragment.stopOnComplete) {
                    fragment.stopPreview();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onBufferingUpdate(MediaPlayer mediaPlayer, int i) {
            final XLBLFragment fragment = fragmentRef == null ? null : fragmentRef.get();
            if (fragment == null) return;

            fragment.bufferPercent = i;

            // Starts a prepared but idle player at the first update above 10 percent;
            // previewPlaying keeps this from starting it twice.
            if (i > 10 && !fragment.previewPlaying && fragment.previewPrepared) {
                fragment.previewPlaying = true;
                mediaPlayer.start();

                try {
                    fragment.setPreviewState(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
            final XLBLFragment fragment = fragmentRef == null ? null : fragmentRef.get();
            if (fragment == null) return false;

            // Only a server-died error is handled: the footer is marked unavailable and a random
            // timeout message is shown. Other errors return false, and MediaPlayer then calls
            // onCompletion.
            switch (i) {
                case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                    try {
                        fragment.setPreviewState(3);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Toast.makeText(fragment.getActivity(), ConfigManager.getRandomStringItem(fragment.getActivity(), R.array.mxm_error_service_timeout), Toast.LENGTH_SHORT).show();
                    fragment.previewPlaying = false;
                    return true;
            }

            return false;
        }

        @Override
        public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
            final XLBLFragment fragment = fragmentRef == null ? null : fragmentRef.get();
            if (fragment == null) return false;

            // Buffering pauses show the spinner (state 1), and the end of buffering shows the
            // pause icon (state 0).
            switch (what) {
                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    fragment.setPreviewState(1);
                    return true;
                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    fragment.setPreviewState(0);
                    return true;
            }

            return false;
        }
    }

    // ***** ***** ***** ***** ***** LISTENER ***** ***** ***** ***** *****

    class ClickListener implements View.OnClickListener {

        private ClickListener() {
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Both the preview button and its loading spinner lead to onPreviewClicked.
            if (id == R.id.fragment_xlbl_preview || id == R.id.fragment_xlbl_preview_loading) {
                onPreviewClicked();
            }
        }
    }

    /**
     * Fetches the track's store lists, by id when one was given and otherwise by names, and hands
     * them to the current track. It holds the fragment weakly.
     */
    static class LyricsFetchTask extends AsyncTask<Long, Void, ModelTrack> {
        private WeakReference<XLBLFragment> fragmentRef;

        private long mxmTrackId = -1L;
        private String trackName = null;
        private String artistName = null;
        private String albumName = null;
        private HashMap<String, List<MXMCoreStoreElement>> fetchedStores = null;

        LyricsFetchTask(final XLBLFragment fragment, final long mxmTrackId) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.mxmTrackId = mxmTrackId;
        }

        LyricsFetchTask(final XLBLFragment fragment, final String trackName,
                        final String artistName, final String albumName) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.trackName = trackName;
            this.artistName = artistName;
            this.albumName = albumName;
        }

        protected ModelTrack doInBackgroundLoad(Long... params) {
            Thread.currentThread().setName("AsyncTask - " + this.getClass().getName());

            final XLBLFragment fragment = fragmentRef == null ? null : fragmentRef.get();
            if (fragment == null) return null;

            HashMap<String, List<MXMCoreStoreElement>> storeMap;

            // A positive id selects the lookup by id; the name constructor leaves it at -1, so
            // names are used.
            if (mxmTrackId > 0L) {
                storeMap = MxmApplication.getApiService().getTrackStores(
                        fragment.getActivity(), mxmTrackId,
                        new MXMTurkey("playing", RequestPriority.FOREGROUND)
                ).getStores();
            } else {
                storeMap = MxmApplication.getApiService().getTrackStoresByQuery(
                        fragment.getActivity(), trackName, artistName, albumName,
                        new MXMTurkey("playing", RequestPriority.FOREGROUND)
                ).getStores();
            }

            // The store elements are kept here and attached to the fragment's current track on the
            // UI thread by onLyricsFetched, which then re-evaluates the preview state.
            if (fragment.track != null && storeMap != null) {
                // The stores are kept on the task, and the fragment's track is returned only as a
                // signal. A null return means that nothing is attached in onLyricsFetched.
                fetchedStores = storeMap;
                return fragment.track;
            }

            return null;
        }

        @Override
        protected ModelTrack doInBackground(Long... params) {
            return doInBackgroundLoad(params);
        }

        @Override
        protected void onPostExecute(ModelTrack params) {
            onLyricsFetched(params);
        }

        /**
         * On the UI thread the stores are attached and refreshPreviewState rebuilds previewHandle
         * from them, which may enable the preview button.
         */
        protected void onLyricsFetched(ModelTrack track) {
            if (track == null) return;
            final XLBLFragment fragment = fragmentRef == null ? null : fragmentRef.get();
            if (fragment == null) return;
            if (fragment.track != null && fetchedStores != null) {
                fragment.track.setStoreElements(fetchedStores);
            }
            fragment.refreshPreviewState();
        }
    }

    class RefreshReceiver extends BroadcastReceiver {

        private RefreshReceiver() {
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Broadcasts without an action are ignored.
            if (intent == null || TextUtils.isEmpty(intent.getAction())) return;

            try {
                if ("RefreshService.RESULT_REFRESH_TRACK".equals(intent.getAction())) {
                    final ModelTrack newTrack = intent.getParcelableExtra("ModelTrackParam");
                    // A refresh is merged only when it succeeded and carries the same track id as
                    // the current track; copyFrom updates the existing model in place.
                    if (track != null && track.getTrack() != null && newTrack != null && newTrack.getTrack() != null &&
                            newTrack.getTrack().getStatusCode().isSuccess() && newTrack.getTrack().getTrackId() == track.getTrack().getTrackId()) {
                        track.copyFrom(newTrack);
                        updateTrackDisplay(track);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs retryLoad whenever the child lyrics fragment creates its view, which resets the lyrics
     * and starts another track load.
     */
    class FragmentCallback extends FragmentLifecycleCallbacks {

        private FragmentCallback() {
        }

        @Override
        public void onCreateViewFragment(Fragment fragment) {
            retryLoad();
        }

        @Override
        public void onViewCreated(Fragment fragment, View rootView) {

        }
    }

    public static String getTAG() {
        return getTAG(null);
    }

    /**
     * Used as a fragment tag; a suffix is appended to the class name when one is given.
     */
    public static String getTAG(String suffix) {
        if (suffix != null) {
            return XLBLFragment.class.getName() + suffix;
        }

        return XLBLFragment.class.getName();
    }

    // ANIMATION

    static class LyricsTransition extends LyricsContainerActivity.FullscreenAnimationListener {
        /**
         * Captured when the animator is created: the footer's measured height and the container's
         * margins, which are the values at progress 0.
         */
        int maxHeight;
        int leftMargin;
        int topMargin;

        LyricsTransition(XLBLFragment fragment) {
            super(fragment);

            maxHeight = ViewUtils.measureViewHeight(fragment.footer);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) fragment.lyricsContainer.getLayoutParams();
            leftMargin = lp.leftMargin;
            topMargin = lp.topMargin;
        }

        @Override
        public void onFullscreenProgress(LyricsContainerFragment fragment, float progress) {
            applyTransition((XLBLFragment) fragment, progress);
        }

        public void applyTransition(XLBLFragment fragment, float progress) {
            super.onFullscreenProgress(fragment, progress);

            // Progress runs from 0 to 1. The lag value doubles it and stops at 1, so the footer
            // and action bar are fully faded at progress 0.5.
            float invertedProgress = 1.0f - progress;
            float lagProgress = 2.0f * progress;
            lagProgress = Math.min(lagProgress, 1.0f);
            float invertedLagProgress = 1.0f - lagProgress;

            fragment.footer.setAlpha(invertedLagProgress);
            fragment.getHostActivity().getMXMActionBar().setAlpha(invertedLagProgress);

            ViewGroup.LayoutParams lp = fragment.footer.getLayoutParams();
            // The footer height and the margins shrink linearly; for example, with maxHeight 120
            // at progress 0.25 the footer is 90 pixels high.
            lp.height = (int) (maxHeight * invertedProgress);

            int top = (int) (topMargin * invertedProgress);
            int left = (int) (leftMargin * invertedProgress);

            ViewGroup.MarginLayoutParams lp2 = (ViewGroup.MarginLayoutParams) fragment.lyricsContainer.getLayoutParams();
            lp2.topMargin = top;
            lp2.leftMargin = left;
            // The right margin follows the left one, keeping the container centred as it grows.
            lp2.rightMargin = left;
            fragment.getContentView().requestLayout();
            // The background darkens with progress: at 0.5 its alpha is (int) 127.5, which is 127.
            fragment.getContentView().setBackgroundColor(Color.argb((int) (255.0f * progress), 0, 0, 0));
        }
    }
}
