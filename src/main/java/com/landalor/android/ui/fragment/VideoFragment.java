/*
 * Plays a track's video in an embedded YouTube player alongside synced lyrics, a dimmed cover-art
 * background and custom transport controls, and switches between a portrait page layout and a
 * landscape or tablet mode where the controls move into a lyrics dialog. onCreateView builds the
 * view tree in code. ensureContentView then reads the track and playlist from the activity intent,
 * wires the lyrics controller and asks VideoFetcherHelper for video data. That data arrives in
 * PlaylistTrackListener.onTrackUpdated, which either loads the video into the existing player or
 * initializes the player fragment. PlayerInitListener's callbacks, a half-second
 * ProgressUpdateThread and the seek bar keep the time texts, seek position and lyrics in step,
 * posting UI work through the shared static handler. Next, previous, end of video and the delayed
 * skip after a missing video all go through playAdjacentTrack, which indexes into the playlist and
 * reuses model tracks cached by index.
 */
package com.landalor.android.ui.fragment;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.landalor.android.core.api.config.StatusCode;
import com.landalor.android.model.MXMCoreTrack;
import com.landalor.android.model.ModelTrack;
import com.landalor.android.ui.fragment.mxm.MXMFragment;
import com.landalor.chromecast.model.ChromecastRemoteTrack;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import app.ui.R;
import app.ui.SpotifyHelper;
import app.ui.IMediaPlaybackService;
import app.ui.MxmApplication;
import app.ui.ConfigManager;
import app.ui.MusixmatchContract;
import app.ui.ShareManager;
import app.ui.UserAccountManager;
import app.ui.VideoLyricsDialog;
import app.ui.BottomSheetMenuFragment;
import app.ui.ArtistLyricsActivity;
import app.ui.VideoActivity;
import app.ui.StarkView;
import app.ui.AnalyticsHelper;
import app.ui.ToolbarUtils;
import app.ui.LoginActivity;
import app.ui.CrowdProfileHelper;
import app.ui.AppLogger;
import app.ui.TrackQueryCallbacks;
import app.ui.ViewUtils;
import app.ui.YouTubeHelper;
import app.ui.PlaybackController;
import app.ui.PlaybackProgressListener;
import app.ui.LyricsMaster;
import app.ui.LyricsController;
import app.ui.DefaultLyricsSource;
import app.ui.TrackListener;
import app.ui.VideoFetcherHelper;
import app.ui.ChromecastManager;
import app.ui.CastStatusListener;

/**
 * Views built in onCreateView are used by ensureContentView and by every later callback. The
 * handlers, caches, playlist listener, helpers and progress thread stay null until
 * ensureContentView creates them; castStatusListener and serviceConnection are the exceptions,
 * created with the instance. Most UI changes made from player, fetcher or thread callbacks are
 * posted through the static handler rather than run in place.
 */
public class VideoFragment extends MXMFragment {

    /**
     * Identifier of the video to play. It comes from the intent's EXTRA_VIDEO_ID extra, is
     * replaced by the model track's video identifier in onTrackUpdated, and is set to null there
     * when a track has no video. PlayerInitListener loads it as soon as the player is ready, so a
     * value set before initialization finishes still gets played.
     */
    private String                             videoId;

    private final String                       logTag                  = "VideoFragment";

    private View.OnClickListener               playClickListener;

    /**
     * Listener for seek bar interaction.
     */
    private SeekBar.OnSeekBarChangeListener    seekListener;

    /**
     * Receives video data from playlistManager. castStatusListener and onResume also call its
     * onTrackUpdated directly to re-apply currentModelTrack without a new fetch.
     */
    private PlaylistTrackListener              playlistListener;

    private FavoriteOperationListener          favoriteListener;

    /**
     * Remote playback service obtained through serviceConnection. It is null until
     * onServiceConnected and again after onServiceDisconnected, so playAdjacentTrack checks it
     * before pushing the new current track.
     */
    private IMediaPlaybackService              playbackService;

    private RelativeLayout                     rootLayout;

    /**
     * Shared and changed in place by onCreateView, both global-layout listeners,
     * onConfigurationChanged and setFullscreenMode. Each change only takes effect when the object
     * is passed back to videoContainer.setLayoutParams, which every one of those places does.
     */
    private RelativeLayout.LayoutParams        videoLayoutParams;

    /**
     * Bottom-anchored params that keep controlsLayout at the foot of the page, above the
     * navigation bar when there is one. setDialogMode(false) re-adds its rules and reattaches the
     * controls with them after they come back from the dialog.
     */
    private RelativeLayout.LayoutParams        controlsLayoutParams;

    private RelativeLayout.LayoutParams        additionalLayoutParams;

    private FrameLayout.LayoutParams           loadingLayoutParams;

    private LinearLayout.LayoutParams          missingImageParams;

    /**
     * prevParams, nextParams, favoriteParams, artistParams and playPauseParams are the buttons'
     * own LinearLayout params from the inflated controls layout. They are kept so
     * setFullscreenMode can switch each button's weight between 0 and 1 without looking the params
     * up again.
     */
    private LinearLayout.LayoutParams          prevParams;

    private LinearLayout.LayoutParams          nextParams;

    private LinearLayout.LayoutParams          favoriteParams;

    private LinearLayout.LayoutParams          artistParams;

    private LinearLayout.LayoutParams          missingTextParams;

    private LinearLayout.LayoutParams          playPauseParams;

    /**
     * Asynchronous content-resolver helper for favorite updates. Completion of the update started
     * in toggleFavorite is reported to favoriteListener.onUpdateComplete.
     */
    private TrackQueryCallbacks                favoriteQueryHandler;

    /**
     * Container that receives the YouTube player fragment.
     */
    private FrameLayout                        youtubeContainer;

    /**
     * Holds the YouTube container together with the loading and missing-video views.
     */
    private FrameLayout                        videoContainer;

    /**
     * Progress indicator shown while the video loads.
     */
    private ProgressBar                        loadingProgress;

    /**
     * Layout for the case where the video resource cannot be found.
     */
    private LinearLayout                       missingVideoLayout;

    private TextView                           missingVideoText;

    private ImageView                          missingVideoImage;

    /**
     * Hidden container spanning the area between the top margin and the controls.
     */
    private FrameLayout                        additionalContainer;

    /**
     * Main media controls layout; in dialog mode it is moved into the dialog's fullscreen
     * container.
     */
    private LinearLayout                       controlsLayout;

    /**
     * A sub-layout within the media container containing interactive elements (e.g. the play/pause,
     * next and prev buttons).
     */
    private LinearLayout                       controlButtonsLayout;

    /**
     * A sub-layout within the media container containing the progress elements.
     */
    private LinearLayout                       progressLayout;

    /**
     * TextView for the current time of the track.
     */
    private TextView                           currentTimeText;

    /**
     * TextView for the total time of the track.
     */
    private TextView                           totalTimeText;

    /**
     * View for the next video button in the controls.
     */
    private ImageView                          nextButton;

    /**
     * View for the previous video button in the controls.
     */
    private ImageView                          prevButton;

    /**
     * View for the favorite button.
     */
    private ImageView                          favoriteButton;

    /**
     * View for the artist info button.
     */
    private ImageView                          artistInfoButton;

    /**
     * Seekbar layout for controlling playback. It updates based on the video's position, and also
     * seeks when dragged.
     */
    private SeekBar                            seekBar;

    private ImageView                          playPauseButton;

    /**
     * Playlist from the intent extras. playAdjacentTrack moves through it by index, and its size
     * decides whether showMissingVideo skips ahead automatically.
     */
    private ArrayList<MXMCoreTrack>            playlist;

    /**
     * Full model for currentTrack (track, lyrics, video) once the fetcher delivers it. It is null
     * until the first onTrackUpdated, and onResume restarts polling and reloads only when it is
     * set.
     */
    private ModelTrack                         currentModelTrack;

    /**
     * Track currently selected in the playlist. Its starred flag is the value copied onto each
     * loaded model track and the one toggleFavorite flips.
     */
    private MXMCoreTrack                       currentTrack;

    /**
     * Cache of loaded model tracks keyed by playlist index, filled by onTracksLoaded. On a hit for
     * the new index, playAdjacentTrack hands the cached model straight to onTrackUpdated instead
     * of fetching the current video again.
     */
    private HashMap<Integer, ModelTrack>       trackMap;

    private Handler                            mainHandler;

    private Handler                            uiHandler;

    // background image
    private ImageView                          backgroundImage;

    private StarkView                          lyricsView;

    /**
     * Progress listener handed over by the lyrics controller through
     * LyricsPlayerListener.addListener. Seek-bar drags push positions into it, and it is null
     * after removeListener, which the drag callback checks first.
     */
    private PlaybackProgressListener           lyricsSyncer;

    private LyricsPlayerListener               lyricsPlayerListener;

    /**
     * Lyrics controller owned by VideoActivity. This fragment initializes it in ensureContentView
     * and disposes it in clearContentView.
     */
    private LyricsController                   lyricsManager;

    /**
     * Fetches video data for the current track and for the whole playlist. Results come back
     * through playlistListener, and cancel() drops a fetch in progress when the track changes.
     */
    private VideoFetcherHelper                 playlistManager;

    /**
     * Polls playback position every 500 ms. A Java Thread cannot be started twice, so
     * playAdjacentTrack and onResume stop the old instance and build a new one whenever polling
     * has to continue for another track.
     */
    private ProgressUpdateThread               progressThread;

    /**
     * Carries only the delayed skip posted by showMissingVideo. playAdjacentTrack clears it first,
     * so a manual skip made during the 3-second wait does not lead to a second skip.
     */
    private Handler                            delayHandler;

    private YouTubePlayerSupportFragment       youTubeFragment;

    /**
     * Initialization listener of the YouTube player fragment.
     */
    private PlayerInitListener                 playerInitListener;

    /**
     * The currently active player; can be null if it has not been initialized yet or has been
     * released.
     */
    private YouTubePlayer                      youTubePlayer;

    /**
     * Read from ConfigManager when the fragment instance is created, and passed to
     * youTubeFragment.initialize in onTrackUpdated.
     */
    private final String                       youtubeApiKey           = (String) ConfigManager
                                                                               .getValue("mxm_youtube_apikey");

    private final String                       youtubeApiKeyBackup     = youtubeApiKey;

    /**
     * videoWidth and videoHeight are -1 until the first global layout on a phone. They then hold
     * the measured size of youtubeContainer, which is copied into videoLayoutParams to pin the
     * video container to that size.
     */
    private int                                videoWidth              = -1;

    private int                                videoHeight             = -1;

    /**
     * Player position in milliseconds captured in onPause. The value -1 means nothing has been
     * captured yet.
     */
    private int                                savedPosition           = -1;

    /**
     * Distance from the top of the screen to the video, computed in onCreateView. It is -1 before
     * that, and onConfigurationChanged restores the portrait margins only when it is 0 or more.
     */
    private int                                topMarginPx             = -1;

    /**
     * Set once the first portrait layout on a tablet has loaded the cover art, so later rotations
     * do not load it again.
     */
    private boolean                            layoutDone;

    /**
     * Last visibility value seen by the system-UI listener. It lets the tablet dialog react only
     * when the bars change to visible, not when the same value is reported again.
     */
    private int                                lastSystemUiVisibility;

    private View.OnLayoutChangeListener        layoutChangeListener;

    private View.OnLayoutChangeListener        childLayoutListener;

    private boolean                            isTablet;

    /**
     * Read from the mxm_youtube_ads_hack config value in ensureContentView. onDestroy removes
     * layoutChangeListener from the player view only when this is true.
     */
    private boolean                            adsHackEnabled;

    // immersive fullscreen flags applied in landscape
    public static int                          uiVisibilityFlags       = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;

    /**
     * The lyrics dialog used in dialog mode.
     */
    private VideoLyricsDialog                  lyricsDialog;

    /**
     * Container handed over by the lyrics dialog that receives the controls in dialog mode.
     */
    private FrameLayout                        fullscreenContainer;

    /**
     * Connection object whose callbacks push the playlist and current track into the playback
     * service once it is bound.
     */
    private TrackServiceConnection             serviceConnection       = new TrackServiceConnection();

    /**
     * Shared handler created in onCreate on the main thread. Player callbacks, fetcher callbacks
     * and the progress thread post their UI work through it, so view changes run on the main
     * looper.
     */
    private static WeakFragmentHandler         handler;

    private final long                         hideDelayMillis         = 3000L;

    /**
     * Mirrors a cast session's events onto the local controls. Player state 2 is treated as
     * playing, both here and in the play/pause click handler.
     */
    private CastStatusListener                 castStatusListener      = new CastStatusListener() {

        @Override
        public void onTrackStarted() {
            // The remote track has started: enable the controls, show the pause icon, hide the
            // spinner and start polling so the time texts follow the cast device.
            setControlsEnabled(true);
            setPlayPauseIcon(true);
            loadingProgress.setVisibility(View.INVISIBLE);
            if (progressThread != null && !progressThread.isAlive()) {
                progressThread.start();
            }
            // The cast duration is cast to int for formatTime, which works in milliseconds. For
            // example, 215000 is shown as "03:35".
            int duration = (int) ChromecastManager.getInstance().getDuration();
            totalTimeText.setText(formatTime(duration));
        }

        @Override
        public void onTrackChanged(final ChromecastRemoteTrack track) {
            // A null remote track leaves the toolbar and background unchanged.
            if (track == null) {
                return;
            }
            setTitleAndArtist(track.getTitle(), track.getArtist());
            loadBackgroundImage(track.getCoverUrl());
        }

        @Override
        public void onPlayerStatusChanged(final int state) {
            setPlayPauseIcon(state == 2);
        }

        @Override
        public void onConnectionStatusChanged(final int state) {
            // State 0 re-applies the current model track locally and shows the lyrics and video
            // again. State 1 releases the local player and hides both. State 2 only re-applies the
            // track. Any other state is ignored.
            switch (state) {
                case 0:
                    playlistListener.onTrackUpdated(currentModelTrack);
                    if (lyricsView != null) {
                        lyricsView.setVisibility(View.VISIBLE);
                    }
                    if (youtubeContainer != null) {
                        youtubeContainer.setVisibility(View.VISIBLE);
                    }
                    break;
                case 1:
                    if (youTubePlayer != null) {
                        // Releasing and nulling the player means the next onTrackUpdated
                        // initializes a fresh one, because its load branch requires youTubePlayer
                        // to be set.
                        youTubePlayer.release();
                        youTubePlayer = null;
                    }
                    if (lyricsView != null) {
                        lyricsView.setVisibility(View.INVISIBLE);
                    }
                    if (youtubeContainer != null) {
                        youtubeContainer.setVisibility(View.INVISIBLE);
                    }
                    break;
                case 2:
                    playlistListener.onTrackUpdated(currentModelTrack);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Created here, before any view or callback that posts through it exists.
        handler = new WeakFragmentHandler(this);
    }

    /** {@inheritDoc} */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {

        // Everything is built in code. Children are added to this black RelativeLayout in the
        // order background image, additional container, video container, lyrics view, controls, so
        // each later view draws over the earlier ones.
        rootLayout = new RelativeLayout(getActivity());
        rootLayout.setBackgroundColor(getResources().getColor(R.color.black));
        rootLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));

        // youtube video container
        videoContainer = new FrameLayout(getActivity());
        videoContainer.setId(R.id.fragment_video_container);
        videoLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        videoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        videoLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        // Top offset is the extra margin plus the action bar height, plus the status bar height
        // when the status bar is transparent and content sits under it. For example, 16 + 56 + 24
        // gives 96 px.
        topMarginPx = getResources().getDimensionPixelSize(R.dimen.fragment_video_additional_top_margin)
                + ToolbarUtils.getActionBarSize(getHostActivity());
        if (getHostActivity().isStatusBarTransparent()) {
            topMarginPx += ViewUtils.getStatusBarHeight(getHostActivity());
        }
        videoLayoutParams.topMargin = topMarginPx;
        // The bottom margin spaces the lyrics view, which is laid out below the video container,
        // away from the video.
        videoLayoutParams.bottomMargin = getResources().getDimensionPixelSize(
                R.dimen.fragment_video_lyrics_view_top_margin);

        videoContainer.setLayoutParams(videoLayoutParams);

        loadingProgress = new ProgressBar(getActivity());
        loadingLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        loadingLayoutParams.gravity = Gravity.CENTER;
        loadingProgress.setLayoutParams(loadingLayoutParams);
        loadingProgress.setIndeterminate(true);

        // The spinner shows from the start and stays until onPlaying, onTrackStarted or
        // showMissingVideo hides it.
        showLoadingProgress();

        missingVideoLayout = new LinearLayout(getActivity());
        FrameLayout.LayoutParams missingParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        missingParams.gravity = Gravity.CENTER;
        missingVideoLayout.setLayoutParams(missingParams);
        missingVideoLayout.setOrientation(LinearLayout.VERTICAL);
        // Kept invisible until showMissingVideo shows it for a track without a playable video.
        missingVideoLayout.setVisibility(View.INVISIBLE);

        missingVideoText = new TextView(getActivity());
        missingTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        missingTextParams.gravity = Gravity.CENTER;
        missingTextParams.topMargin = getResources().getDimensionPixelSize(
                R.dimen.fragment_video_missing_video_text_top_margin);
        missingVideoText.setLayoutParams(missingTextParams);
        missingVideoText.setText(getString(R.string.fragment_video_missing_video));
        missingVideoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(
                R.dimen.fragment_video_missing_video_text_size));
        missingVideoText.setTextColor(getResources().getColor(R.color.mxm_text_main_d));

        missingVideoImage = new ImageView(getActivity());
        missingImageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        missingImageParams.gravity = Gravity.CENTER;
        missingVideoImage.setLayoutParams(missingImageParams);
        missingVideoImage.setImageDrawable(getResources().getDrawable(R.drawable.placeholder_no_video));
        missingVideoImage.setScaleType(ImageView.ScaleType.CENTER);

        missingVideoLayout.addView(missingVideoImage);
        missingVideoLayout.addView(missingVideoText);

        // additional container, initially hidden
        additionalContainer = new FrameLayout(getActivity());
        additionalContainer.setId(R.id.fragment_video_additional_container);
        additionalContainer.setVisibility(View.INVISIBLE);
        additionalLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        // Uses the same top margin as the video. Its bottom margin is filled in after the first
        // layout with the controls' height, so the container spans the area between the video top
        // and the controls.
        additionalLayoutParams.topMargin = topMarginPx;

        // These views will receive the YouTube video
        youtubeContainer = new FrameLayout(getActivity());
        FrameLayout.LayoutParams youtubeContainerParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        youtubeContainer.setLayoutParams(youtubeContainerParams);
        youtubeContainer.setId(R.id.fragment_youtube_container);
        // Stays invisible until onPlaying reports playback, so the spinner is visible while the
        // video loads.
        youtubeContainer.setVisibility(View.INVISIBLE);

        // A FrameLayout stacks children in add order, so the player container sits above the
        // loading spinner, which sits above the missing-video layout.
        videoContainer.addView(missingVideoLayout);
        videoContainer.addView(loadingProgress);
        videoContainer.addView(youtubeContainer);

        // view receiving the background image
        backgroundImage = new ImageView(getActivity());
        backgroundImage.setId(R.id.fragment_video_background_image);

        // these will receive the lyrics layout
        lyricsView = (StarkView) inflater.inflate(R.layout.fragment_video_lyrics_layout, rootLayout,
                false);
        // The lyrics view is inflated without attaching it to rootLayout, so that
        // rootLayout.addView below can give it its own relative rules.
        lyricsView.clearHeaderContent();
        lyricsView.setFadingEdgeLength(30);
        final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) lyricsView.getLayoutParams();
        lyricsView.setLayoutParams(lp);

        // control panel setup, and layout parameters to set
        // pos; bottom center in Portrait mode
        controlsLayout = (LinearLayout) inflater.inflate(R.layout.fragment_video_controls_layout,
                rootLayout, false);
        controlsLayout.setId(R.id.fragment_video_controls_layout);
        controlButtonsLayout = (LinearLayout) controlsLayout
                .findViewById(R.id.fragment_video_control_buttons_layout);
        progressLayout = (LinearLayout) controlsLayout
                .findViewById(R.id.fragment_video_control_progress_layout);

        RelativeLayout.LayoutParams lyricsViewParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lyricsViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        progressParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        progressParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        controlsLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        controlsLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        controlsLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Keeps the controls above the on-screen navigation bar when the device has one.
        if (ViewUtils.hasNavigationBar(getActivity())) {
            controlsLayoutParams.bottomMargin = ViewUtils.getNavigationBarHeight(getHostActivity());
        }

        RelativeLayout.LayoutParams playerParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Places the lyrics view between the video container and the controls. Both referenced
        // views must have their ids set before these rules can resolve against them.
        playerParams.addRule(RelativeLayout.ABOVE, controlsLayout.getId());
        playerParams.addRule(RelativeLayout.BELOW, videoContainer.getId());
        playerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        playPauseButton = (ImageView) controlsLayout
                .findViewById(R.id.fragment_video_player_controller_play_pause);
        playPauseButton.setOnClickListener(playClickListener = new View.OnClickListener() {

            @Override
            public void onClick(final View arg0) {

                // The icon is chosen from the state before toggling: a playing video gets the play
                // icon as it is paused, and a paused one gets the pause icon as it resumes.
                // PlayerInitListener's onPaused and onPlaying later set the icon again from real
                // events.
                if (isCastActive()) {
                    setPlayPauseIcon(ChromecastManager.getInstance().getRemotePlayerStatus() != 2);
                    if (ChromecastManager.getInstance().getRemotePlayerStatus() == 2) {
                        ChromecastManager.getInstance().pause();
                    } else {
                        ChromecastManager.getInstance().play();
                    }
                } else if (youTubePlayer != null) {
                    setPlayPauseIcon(!youTubePlayer.isPlaying());
                    if (youTubePlayer.isPlaying()) {
                        youTubePlayer.pause();
                    } else {
                        youTubePlayer.play();
                    }
                }

            }
        });
        playPauseParams = (LinearLayout.LayoutParams) playPauseButton.getLayoutParams();

        prevButton = (ImageView) controlsLayout.findViewById(R.id.fragment_video_player_controller_prev);

        prevButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View arg0) {
                playAdjacentTrack(false);
            }
        });
        prevParams = (LinearLayout.LayoutParams) prevButton.getLayoutParams();

        nextButton = (ImageView) controlsLayout.findViewById(R.id.fragment_video_player_controller_next);

        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View arg0) {
                playAdjacentTrack(true);
            }
        });
        nextParams = (LinearLayout.LayoutParams) nextButton.getLayoutParams();

        favoriteButton = (ImageView) controlsLayout.findViewById(R.id.fragment_favorites_button);

        favoriteButton.setImageResource(R.drawable.favorite_not_active_empty);
        favoriteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                toggleFavorite();
            }
        });
        favoriteParams = (LinearLayout.LayoutParams) favoriteButton.getLayoutParams();

        artistInfoButton = (ImageView) controlsLayout
                .findViewById(R.id.fragment_video_artist_info_button);

        artistInfoButton.setImageResource(R.drawable.more);
        artistInfoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                showBottomSheet();
            }
        });
        artistParams = (LinearLayout.LayoutParams) artistInfoButton.getLayoutParams();

        // seek bar supporting 1000 discrete positions
        seekBar = (SeekBar) controlsLayout.findViewById(R.id.fragment_video_player_controller_seek);
        // Positions are stored in thousandths of the duration. For example, progress 250 on a
        // 240000 ms video means 60000 ms.
        seekBar.setMax(1000);
        seekBar.setProgress(0);

        seekBar.setOnSeekBarChangeListener(seekListener = new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
                // no-op
            }

            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                // Only user drags are handled here. Programmatic setProgress calls from the
                // progress thread also reach this callback, with fromUser false, and must not move
                // the lyrics.
                if (!fromUser || lyricsSyncer == null) {
                    return;
                }

                if (youTubePlayer != null && seekBar != null) {
                    // During a drag the lyrics are paused and moved to the dragged position as a
                    // preview. The player itself seeks only once, in onStopTrackingTouch.
                    lyricsSyncer.onPause();

                    long trackProgress = Math.max(
                            youTubePlayer.getDurationMillis() * seekBar.getProgress() / 1000, 0);

                    lyricsSyncer.onProgress(trackProgress);
                }
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                if (isCastActive()) {
                    // Same thousandths mapping as the local case. For example, progress 500 on a
                    // 180000 ms remote track seeks to 90000 ms.
                    long trackProgress = Math.max(
                            ChromecastManager.getInstance().getDuration() * seekBar.getProgress() / 1000L, 0L);
                    ChromecastManager.getInstance().seekToMillis(trackProgress);
                } else if (youTubePlayer != null) {
                    // The (long) cast makes the multiplication 64-bit before dividing by 1000.
                    // With progress 1000 on a 3000000 ms video the product is 3000000000, which
                    // exceeds the int range.
                    int trackProgress = (int) Math.max(
                            youTubePlayer.getDurationMillis() * (long) seekBar.getProgress() / 1000L, 0L);
                    // The lyrics are moved to the target position before the player seeks, so both
                    // resume from the same point.
                    if (lyricsSyncer != null) {
                        lyricsSyncer.onProgress(trackProgress);
                    }
                    youTubePlayer.seekToMillis(trackProgress);
                }

            }
        });

        totalTimeText = (TextView) controlsLayout
                .findViewById(R.id.fragment_video_player_controller_total_time);
        // Both time texts start at "00:00", the same text formatTime returns for one second or
        // less.
        totalTimeText.setText("00:00");

        currentTimeText = (TextView) controlsLayout
                .findViewById(R.id.fragment_video_player_controller_current_time);
        currentTimeText.setText("00:00");

        // Start adding all the views and their layouts
        rootLayout.addView(backgroundImage, lyricsViewParams);
        rootLayout.addView(additionalContainer, additionalLayoutParams);
        rootLayout.addView(videoContainer, videoLayoutParams);
        rootLayout.addView(lyricsView, playerParams);

        rootLayout.addView(controlsLayout, controlsLayoutParams);

        // Recorded once here. onConfigurationChanged uses it to decide whether the first portrait
        // layout should load the cover art.
        if (ViewUtils.isTabletLayout(getActivity())) {
            isTablet = true;
        }
        // The built rootLayout is handed to MXMFragment's builder, which produces the view the
        // fragment actually returns.
        return new MXMFragment.Builder().withContentView(rootLayout).build(getActivity(), container);
    }

    /**
     * Shows the spinner and, when isCastActive() reports a cast session, also tells the cast
     * manager that loading has begun.
     */
    private void showLoadingProgress() {
        loadingProgress.setVisibility(View.VISIBLE);

        if (isCastActive()) {
            ChromecastManager.getInstance().startLoading();
        }
    }

    /**
     * Runs after the view tree exists. It creates the handlers, caches, listeners and helpers,
     * wires the lyrics controller, reads the track from the intent and places the player fragment.
     * The controls start disabled and are enabled by onPlaying or onTrackStarted.
     */
    @Override
    public void ensureContentView() {
        super.ensureContentView();
        adsHackEnabled = (Boolean) ConfigManager.getValue("mxm_youtube_ads_hack");
        playlistListener = new PlaylistTrackListener();
        delayHandler = new Handler();
        mainHandler = new Handler();
        uiHandler = new Handler();
        trackMap = new HashMap<Integer, ModelTrack>();
        progressThread = new ProgressUpdateThread();

        // favoriteListener is assigned in the same expression, so the query handler and the field
        // refer to the same listener instance.
        favoriteQueryHandler = new TrackQueryCallbacks(getActivity().getContentResolver(), favoriteListener = new FavoriteOperationListener());
        setControlsEnabled(false);

        // The controller gets LyricsPlayerListener as its player view and lyricsView as a
        // listener, and is then registered with the activity's master source. clearContentView
        // later disposes it.
        lyricsManager = ((VideoActivity) getActivity()).getLyricsController();
        lyricsManager.initialize();
        lyricsManager.setPlayer(lyricsPlayerListener = new LyricsPlayerListener());
        lyricsManager.addListener(lyricsView, true);
        LyricsController.register(((VideoActivity) getActivity()).getMasterSourceForController(), lyricsManager);

        youTubeFragment = new YouTubePlayerSupportFragment();

        playlistManager = new VideoFetcherHelper();

        // Without EXTRA_VIDEO_ID, the current track and playlist are handed to playlistManager. It
        // fetches the current track's video first and then the rest of the playlist, reporting
        // both through playlistListener. With the extra set, the track and playlist are only
        // stored.
        Bundle args = getActivity().getIntent().getExtras();
        if (args.containsKey("VideoActivity.EXTRA_VIDEO_ID")) {
            videoId = args.getString("VideoActivity.EXTRA_VIDEO_ID");
        }
        if (videoId == null) {
            currentTrack = (MXMCoreTrack) args.getSerializable("VideoActivity.EXTRA_MODEL_TRACK");
            playlist = (ArrayList<MXMCoreTrack>) args.getSerializable("VideoActivity.EXTRA_VIDEO_PLAYLIST");

            playlistManager.setListener(playlistListener);
            playlistManager.setCurrentTrackId(currentTrack.getTrackId());
            playlistManager.setTracks(playlist);
            playlistManager.fetchCurrentVideo(getActivity());
            playlistManager.fetchPlaylist(getActivity());
        } else {
            currentTrack = (MXMCoreTrack) args.getSerializable("VideoActivity.EXTRA_MODEL_TRACK");
            playlist = (ArrayList<MXMCoreTrack>) args.getSerializable("VideoActivity.EXTRA_VIDEO_PLAYLIST");
        }

        // On phones the video container is pinned to its measured size after the first layout.
        // Tablets instead load the cover art from onConfigurationChanged, guarded by layoutDone.
        if (!ViewUtils.isTabletLayout(getActivity())) {
            getContentView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself first, so the sizing below runs only for the
                    // first layout pass.
                    getContentView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    videoWidth = youtubeContainer.getWidth();
                    videoHeight = youtubeContainer.getHeight();
                    videoLayoutParams.width = videoWidth;
                    videoLayoutParams.height = videoHeight;
                    videoContainer.setLayoutParams(videoLayoutParams);
                    // The additional container ends where the controls begin. For example,
                    // controls 200 px tall plus a 48 px navigation bar give a 248 px bottom
                    // margin.
                    additionalLayoutParams.bottomMargin = controlsLayout.getHeight();
                    if (ViewUtils.hasNavigationBar(getActivity())) {
                        additionalLayoutParams.bottomMargin +=
                                ViewUtils.getNavigationBarHeight(getActivity());
                    }
                    additionalContainer.setLayoutParams(additionalLayoutParams);
                    // Runs here because loadBackgroundImage returns without loading anything until
                    // the background view has a measured width and height.
                    loadCoverArt();
                }
            });
        }

        // The album placeholder is sized to the screen, so it can load before layout. The cover
        // art replaces it once the view has been measured.
        loadPlaceholderBackground();
        setTitleAndArtistFromTrack();
        ToolbarUtils.setTitle(getHostActivity(), currentTrack.getTrackLocalName());
        ToolbarUtils.setSubtitle(getHostActivity(), currentTrack.getArtistLocalName());

        // Only places the fragment inside youtubeContainer by its id. The player is initialized
        // later, in onTrackUpdated, once a video id is known.
        getFragmentManager().beginTransaction().replace(R.id.fragment_youtube_container, youTubeFragment).commit();
    }

    /** {@inheritDoc} */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape means fullscreen: the video fills the screen, the page controls and lyrics
        // hide, and the controls move into the lyrics dialog. Portrait restores the page layout.
        boolean fullscreen = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;

        if (!fullscreen) {
            if (getActivity() != null) {
                // Shows the system bars again while keeping a stable layout that extends behind
                // them.
                applyUiVisibility(getActivity().getWindow().getDecorView(), true);
            }
            // The portrait margins are restored after the next layout pass, because
            // setFullscreenMode below has just zeroed them for fullscreen.
            getContentView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    getContentView().getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    videoLayoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                    if (topMarginPx >= 0) {
                        videoLayoutParams.topMargin = topMarginPx;
                        videoLayoutParams.bottomMargin = getResources().getDimensionPixelSize(
                                R.dimen.fragment_video_lyrics_view_top_margin);
                    }
                    videoContainer.setLayoutParams(videoLayoutParams);

                    // On a tablet the first portrait layout is where the background finally has a
                    // size, so the cover art is loaded once here.
                    if (isTablet && !layoutDone) {
                        loadCoverArt();
                        layoutDone = true;
                    }
                }
            });
        } else {
            // Landscape hides both system bars through the immersive flags.
            getActivity().getWindow().getDecorView().setSystemUiVisibility(uiVisibilityFlags);
        }

        // setFullscreenMode runs first and hides the page controls. setDialogMode then moves them
        // into the dialog and makes them visible again there.
        setFullscreenMode(fullscreen);
        setDialogMode(fullscreen);
    }

    @Override
    public void onStop() {
        getActivity();
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Installs the listener that reapplies the system-UI flags whenever the bars change
        // visibility on the activity window.
        setSystemUiListener(getActivity().getWindow());

        // Tablets always use the dialog mode with the bars hidden. Phones return to the page
        // layout here and switch only on rotation.
        if (ViewUtils.isTabletLayout(getActivity())) {
            setFullscreenMode(true);
            setDialogMode(true);
            applyUiVisibility(getActivity().getWindow().getDecorView(), false);
        } else {
            setDialogMode(false);
        }

        // When returning with a loaded track, a new polling thread replaces the old one, since a
        // stopped Thread cannot run again, and the track is re-applied so the player reloads its
        // video.
        if (currentModelTrack != null) {
            if (progressThread != null) {
                progressThread.stopUpdates();
            }
            progressThread = new ProgressUpdateThread();
            progressThread.start();
            playlistListener.onTrackUpdated(currentModelTrack);
        }

    }

    @Override
    public void onPause() {
        DefaultLyricsSource.getInstance(getActivity()).resetDelayedPixel();
        setPlayPauseIcon(false);
        // Keeps the player position in savedPosition before the fragment leaves the foreground.
        if (youTubePlayer != null) {
            savedPosition = youTubePlayer.getCurrentTimeMillis();
        }

        // The dialog is dismissed and nulled, so a later setDialogMode(true) creates a fresh one.
        if (lyricsDialog != null) {
            lyricsDialog.dismiss();
            lyricsDialog = null;
        }
        // Detaches the controls from the dialog's container, so setDialogMode(false) sees no
        // parent and can add them back to rootLayout.
        if (fullscreenContainer != null) {
            fullscreenContainer.removeAllViews();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        getActivity();
        // All cleanup sits in one try block, so an exception is logged and super.onDestroy still
        // runs. Polling stops first so the thread no longer reads a released player.
        try {
            if (progressThread != null) {
                progressThread.stopUpdates();
                progressThread = null;
            }

            if (adsHackEnabled) {
                removeLayoutListener();
            }
            if (youTubePlayer != null) {
                youTubePlayer.release();
                youTubePlayer = null;
            }
            setPlayPauseIcon(false);
            if (getActivity() != null) {
                clearSystemUiListener(getActivity().getWindow());
            }
        } catch (Exception e) {
            AppLogger.errorWithThrowable(logTag, e.getMessage(), e);
        }
        super.onDestroy();
    }

    @Override
    public void clearContentView() {
        super.clearContentView();
        // Disposes the lyrics controller that ensureContentView initialized.
        lyricsManager.dispose();
    }

    @Override
    public boolean onBackPressed() {
        try {
            // Back is consumed only while a started initialization has not answered yet.
            if (playerInitListener != null && !playerInitListener.playerReady) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onBackPressed();
    }

    /**
     * Set the global view visibility for fullscreen (or landscape) mode.
     */
    private void setFullscreenMode(final boolean fullscreen) {
        // Fullscreen hides the page controls, background and lyrics. Each button's weight switches
        // between 0, where it no longer shares the row's spare width, and 1, where the buttons
        // share it evenly.
        controlsLayout.setVisibility(fullscreen ? View.GONE : View.VISIBLE);

        backgroundImage.setVisibility(fullscreen ? View.GONE : View.VISIBLE);

        setLyricsVisible(!fullscreen);

        playPauseParams.weight = fullscreen ? 0 : 1;
        playPauseButton.setLayoutParams(playPauseParams);

        prevParams.weight = fullscreen ? 0 : 1;
        prevButton.setLayoutParams(prevParams);

        nextParams.weight = fullscreen ? 0 : 1;
        nextButton.setLayoutParams(nextParams);

        favoriteParams.weight = fullscreen ? 0 : 1;
        favoriteButton.setLayoutParams(favoriteParams);
        favoriteButton.setVisibility(fullscreen ? View.GONE : View.VISIBLE);

        artistParams.weight = fullscreen ? 0 : 1;
        artistInfoButton.setLayoutParams(artistParams);
        artistInfoButton.setVisibility(fullscreen ? View.GONE : View.VISIBLE);

        // In fullscreen the video container fills the parent with no margins. Leaving fullscreen
        // restores the margins in onConfigurationChanged's layout listener.
        if (fullscreen) {
            videoLayoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            videoLayoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            videoLayoutParams.bottomMargin = videoLayoutParams.topMargin = 0;
            videoContainer.setLayoutParams(videoLayoutParams);
        }
    }

    /**
     * Move the controls between fullscreen contexts.
     */
    private void setDialogMode(final boolean dialog) {
        try {

            // Dialog mode shows VideoLyricsDialog and, once the dialog hands over its container,
            // moves controlsLayout into it in a horizontal arrangement. Leaving dialog mode puts
            // the controls back at the bottom of rootLayout in a vertical arrangement, dismisses
            // the dialog and restores the saved lyrics mode. Any failure is logged.
            if (dialog) {
                lyricsDialog = new VideoLyricsDialog();
                lyricsDialog.setListener(new VideoLyricsDialog.VideoDialogCallbacks() {

                    @Override
                    public void
                            onControlsReady(@SuppressWarnings("hiding") final FrameLayout fullscreenContainer) {
                        // The dialog's own window also gets the system-UI listener, so the bars
                        // are managed while the dialog has focus.
                        setSystemUiListener(lyricsDialog.getDialog().getWindow());
                        VideoFragment.this.fullscreenContainer = fullscreenContainer;
                        // Moved into a posted Runnable, so the reparenting runs on the handler's
                        // looper after this callback returns.
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                // A view can have only one parent, and addView throws when it
                                // already has one, so the controls are detached from wherever they
                                // currently sit.
                                if (controlsLayout.getParent() != null && controlsLayout.getParent() instanceof ViewGroup) {
                                    ((ViewGroup) controlsLayout.getParent()).removeView(controlsLayout);
                                }
                                controlsLayout.setVisibility(View.VISIBLE);
                                controlsLayout.setOrientation(LinearLayout.HORIZONTAL);
                                controlsLayout.setGravity(Gravity.CENTER_VERTICAL);
                                ViewGroup.MarginLayoutParams controlsLayoutParams = (ViewGroup.MarginLayoutParams) controlsLayout
                                        .getLayoutParams();
                                ViewGroup.MarginLayoutParams buttonsParams = (ViewGroup.MarginLayoutParams) controlButtonsLayout
                                        .getLayoutParams();
                                ViewGroup.MarginLayoutParams progressParams = (ViewGroup.MarginLayoutParams) progressLayout
                                        .getLayoutParams();
                                // Buttons take only their own width in the horizontal row, leaving
                                // the rest of the row for the progress layout.
                                buttonsParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;

                                buttonsParams.bottomMargin = progressParams.bottomMargin =
                                        getResources()
                                        .getDimensionPixelSize(
                                                R.dimen.fragment_video_controls_bottom_margin_landscape);
                                progressParams.topMargin = 0;
                                buttonsParams.topMargin = 0;

                                controlsLayout.setLayoutParams(controlsLayoutParams);
                                controlButtonsLayout.setLayoutParams(buttonsParams);
                                progressLayout.setLayoutParams(progressParams);

                                // The navigation bar sits at the bottom on tablets and at the side
                                // on phones in landscape, so the padding goes on the matching
                                // edge.
                                if (ViewUtils.hasNavigationBar(getActivity())) {
                                    if (ViewUtils.isTabletLayout(getActivity())) {
                                        controlsLayout.setPadding(0, 0, 0,
                                                ViewUtils.getNavigationBarHeight(getActivity()));
                                    } else {
                                        controlsLayout.
                                                setPadding(0, 0, ViewUtils.getNavigationBarHeight(getActivity()), 0);
                                    }
                                }

                                // Switches the lyrics controller to mode 1 while the dialog is up.
                                // The portrait branch restores the mode saved in preferences
                                // instead.
                                lyricsManager.notifyState(1);
                                try {
                                    VideoFragment.this.fullscreenContainer.addView(controlsLayout);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }

                    @Override
                    public void onDialogShown() {
                        if (lyricsDialog != null && lyricsManager != null) {
                            lyricsManager.addListener(lyricsDialog.getLyricsView(), true);
                        }
                    }
                });
                lyricsDialog.show(getFragmentManager(), "VideoLyricsDialogFragment");
                if (getHostActivity() != null) {
                    // The action bar is hidden for the dialog and shown again when dialog mode
                    // ends.
                    getHostActivity().getSupportActionBar().hide();
                }
            } else {
                if (fullscreenContainer != null) {
                    fullscreenContainer.removeAllViews();
                }

                // Restores the portrait arrangement: vertical, bottom-centred and without the
                // navigation bar padding.
                controlsLayout.setOrientation(LinearLayout.VERTICAL);
                controlsLayout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                controlsLayout.setPadding(0, 0, 0, 0);

                ViewGroup.MarginLayoutParams buttonsParams = (ViewGroup.MarginLayoutParams) controlButtonsLayout
                        .getLayoutParams();
                ViewGroup.MarginLayoutParams progressParams = (ViewGroup.MarginLayoutParams) progressLayout
                        .getLayoutParams();

                buttonsParams.bottomMargin = progressParams.bottomMargin = getResources().getDimensionPixelSize(
                        R.dimen.fragment_video_small_margin);
                buttonsParams.topMargin = getResources().getDimensionPixelSize(
                        R.dimen.fragment_video_controls_top_margin_portrait);
                buttonsParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                progressParams.topMargin = getResources().getDimensionPixelSize(
                        R.dimen.fragment_video_progress_bar_top_margin_portrait);

                controlButtonsLayout.setLayoutParams(buttonsParams);
                progressLayout.setLayoutParams(progressParams);

                controlsLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                controlsLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                controlsLayout.setLayoutParams(controlsLayoutParams);
                // The controls are re-added only when they have no parent. After onPause or the
                // dialog's removal they have been detached, while on a phone that never entered
                // dialog mode they are still in rootLayout.
                if (controlsLayout.getParent() == null) {
                    rootLayout.addView(controlsLayout);
                }
                rootLayout.invalidate();
                rootLayout.requestLayout();

                // The dialog's window listener is cleared before dismissing, so no visibility
                // callback runs against a dismissed dialog.
                if (lyricsDialog != null && lyricsDialog.isAdded()) {
                    clearSystemUiListener(lyricsDialog.getDialog().getWindow());
                    lyricsDialog.dismiss();
                    lyricsDialog = null;
                }

                // Restores the last saved lyrics view mode, falling back to mode 1 when the
                // preference is missing, which getInt reports as -1.
                final int previousNotifyState = getActivity()
                        .getSharedPreferences("VideoFragment", ConfigManager.getPrefsMode())
                        .getInt("VideoFragment.LAST_STARK_VIEW_MODE", -1);
                lyricsManager.notifyState(previousNotifyState > -1 ? previousNotifyState : 1);
                if (getHostActivity() != null) {
                    getHostActivity().getSupportActionBar().show();
                }
            }
        } catch (Exception e) {
            AppLogger.errorWithThrowable(logTag, e.getMessage(), e);
        }
    }

    /**
     * Moves one step forward or back in the playlist, resets the UI to its loading state, and then
     * either replays a cached model track or fetches the new track's video. Any exception is
     * logged, and the playlist position only changes after the range check passes.
     */
    private void playAdjacentTrack(final boolean next) {
        try {
            // indexOf compares with equals. When the serialized track is not found that way, the
            // loop falls back to matching by track id.
            Integer currentIndex = playlist.indexOf(currentTrack);
            if (currentIndex < 0) {
                for (MXMCoreTrack neighbourTrack : playlist) {
                    if (neighbourTrack.getTrackId() == currentTrack.getTrackId()) {
                        currentIndex = playlist.indexOf(neighbourTrack);
                        break;
                    }
                }
            }
            // If the track is still not found the index stays -1: next then goes to index 0 and
            // previous to -2, which the range check rejects. For example, with 3 tracks at index
            // 2, next gives 3 and returns without change.
            Integer newTrackIndex = currentIndex + (next ? 1 : -1);

            if (newTrackIndex < 0 || newTrackIndex >= playlist.size()) {
                return;
            }

            // Drops any pending auto-skip from showMissingVideo before changing the track.
            delayHandler.removeCallbacksAndMessages(null);
            missingVideoLayout.setVisibility(View.INVISIBLE);

            removeChildLayoutListener();

            // Controls stay disabled and the spinner shows until the new video reports onPlaying.
            setControlsEnabled(false);

            setPlayPauseIcon(false);
            setLyricsVisible(false);
            showLoadingProgress();
            youtubeContainer.setVisibility(View.INVISIBLE);
            if (youTubePlayer != null) {
                youTubePlayer.pause();
            }
            // Cancels a fetch still running for the old track, so its result cannot overwrite the
            // new one.
            playlistManager.cancel();

            currentTrack = playlist.get(newTrackIndex);
            try {
                // Keeps the bound playback service in step with the newly selected track.
                if (playbackService != null) {
                    playbackService.setCurrentTrack(currentTrack);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            setTitleAndArtistFromTrack();

            resetTimeTexts();
            loadCoverArt();

            // The running thread is stopped and a fresh, not yet started instance replaces it.
            // onPlaying starts it once the new video plays.
            if (progressThread != null) {
                progressThread.stopUpdates();
                progressThread = new ProgressUpdateThread();
            }

            // A cached model for the new index is re-applied directly. Otherwise the current video
            // is fetched by track id. The playlist fetch runs in both cases to load more entries.
            if (trackMap != null && trackMap.containsKey(newTrackIndex)) {
                ModelTrack modelTrack = trackMap.get(newTrackIndex);
                if (playlistListener != null) {
                    playlistListener.onTrackUpdated(modelTrack);
                }
            } else {
                playlistManager.setCurrentTrackId(currentTrack.getTrackId());
                playlistManager.fetchCurrentVideo(getActivity());
            }

            playlistManager.fetchPlaylist(getActivity());
        } catch (Exception e) {
            AppLogger.errorWithThrowable(logTag, "Error calculating next/prev video", e);
        }
    }

    private void setTitleAndArtistFromTrack() {
        setTitleAndArtist(currentTrack.getTrackLocalName(), currentTrack.getArtistLocalName());
    }

    /**
     * Skipped while the fragment is detached, since there is no toolbar to update.
     */
    private void setTitleAndArtist(final String title, final String artist) {
        if (getHostActivity() != null) {
            ToolbarUtils.setTitle(getHostActivity(), title);
            ToolbarUtils.setSubtitle(getHostActivity(), artist);
        }
    }

    private void loadCoverArt() {
        // Resolves currentTrack's cover art URL and loads it as the background.
        loadBackgroundImage(currentTrack.getCoverArt(getActivity(), 2));
    }

    private void loadBackgroundImage(final String url) {
        try {
            // The dimmed 0.1 alpha is applied even when the load is skipped. Picasso resizes to
            // the view's measured size, so nothing loads before the first layout. The
            // global-layout listener calls loadCoverArt again afterwards.
            ViewUtils.setAlphaCompat(backgroundImage, 0.1f);
            if (getActivity() == null || backgroundImage == null || backgroundImage.getWidth() <= 0
                    || backgroundImage.getHeight() <= 0) {
                return;
            }
            handler.post(new Runnable() {

                @Override
                public void run() {
                    Picasso.with(getActivity()).load(url)
                    .resize(backgroundImage.getWidth(), backgroundImage.getHeight()).centerCrop()
                    .into(backgroundImage);
                }
            });

        } catch (Exception e) {
            AppLogger.errorWithThrowable(logTag, e.getMessage(), e);
        }
    }

    private void loadPlaceholderBackground() {
        try {
            // The placeholder uses a lighter 0.3 alpha and the full real screen size, minus the
            // status bar when content does not extend beneath it.
            ViewUtils.setAlphaCompat(backgroundImage, 0.3f);
            int height = ViewUtils.getRealScreenHeight(getActivity());
            if (getHostActivity() != null && !getHostActivity().isStatusBarTransparent()) {
                height -= ViewUtils.getStatusBarHeight(getActivity());
            }

            Picasso
                    .with(getActivity())
                    .load(R.drawable.placeholder_album).centerCrop()
                    .resize(ViewUtils.getRealScreenWidth((Context) getActivity()), height)
                    .into(backgroundImage);
        } catch (Exception e) {
            AppLogger.errorWithThrowable(logTag, e.getMessage(), e);
        }
    }

    private void loadTrack(final ModelTrack track) {

        if (getActivity() == null || track == null) {
            return;
        }
        // Works on the main looper, because it changes views and the lyrics controller.
        handler.post(new Runnable() {

            @Override
            public void run() {

                // A track without lyrics, or with an empty lyrics body, only hides the lyrics
                // views.
                if (!track.hasLyrics() || (track.hasLyrics() && TextUtils.isEmpty(
                        track.getLyrics().getBody()))) {
                    setLyricsVisible(false);
                    return;
                }

                // Phones restore the last saved lyrics mode from preferences. Tablets always start
                // with mode 1.
                int lastState = -1;
                if (!ViewUtils.isTabletLayout(getActivity())) {
                    lastState = getActivity()
                            .getSharedPreferences("VideoFragment", ConfigManager.getPrefsMode())
                            .getInt("VideoFragment.LAST_STARK_VIEW_MODE", -1);
                }
                // Uses the subtitle length when the lyrics report one, that is when it is not -1,
                // and otherwise the track length.
                int lyricsFlag = track.getLyrics().getSubtitleLength() != -1 ?
                        track.getLyrics().getSubtitleLength() : track.getTrack().getTrackLength();
                // A new token is created before publishing, so the controller starts this track's
                // lyrics separately from the previous one.
                lyricsManager.createToken();

                lyricsManager.publishLine(track.getLyrics().getBody(),
                        track.getTrack().hasSubtitles(),
                        track.getTrack().isRestricted(), track.getLyrics().getCopyright(),
                        lastState > -1 ? lastState : 1, lyricsFlag);
                setLyricsVisible(true);
            }
        });
    }

    private void setLyricsVisible(final boolean visible) {
        try {
            // On a tablet with the dialog open, the dialog's lyrics view is the one on screen, so
            // it receives the visibility change. Otherwise the page's lyrics view does.
            if (ViewUtils.isTabletLayout(getActivity()) && lyricsDialog != null) {
                lyricsDialog.getLyricsView().setVisibility(visible ? View.VISIBLE : View.GONE);
            } else {
                lyricsView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        } catch (Exception e) {
            AppLogger.errorWithThrowable(logTag, e.getMessage(), e);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void applyUiVisibility(final View view, final boolean toggle) {
        if (view == null) {
            return;
        }
        if (toggle) {
            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } else {
            view.setSystemUiVisibility(uiVisibilityFlags);
        }
    }

    /**
     * Receives the fetcher's results. The current video goes to onTrackUpdated and playlist
     * entries go to onTracksLoaded.
     */
    class PlaylistTrackListener extends TrackListener {

        private PlaylistTrackListener() {
        }

        @Override
        public void onTrackUpdated(final ModelTrack track) {
            // The loaded model track does not carry the user's favorite state, so currentTrack's
            // starred flag is copied onto it with the current time.
            final boolean starred = currentTrack.isStarred();
            currentModelTrack = track;
            if (currentModelTrack != null && currentModelTrack.getTrack() != null)
                currentModelTrack.getTrack().setStarred(starred, System.currentTimeMillis());
            loadCoverArt();

            // A model without a track or video clears videoId and shows the missing-video state,
            // which may skip ahead after 3 seconds.
            if (currentModelTrack != null
                    && currentModelTrack.getTrack() != null
                    && currentModelTrack.getTrack().getVideo() != null) {
                videoId = currentModelTrack.getTrack().getVideo().getVideoIdentifier();
            } else {
                videoId = null;
                showMissingVideo();
                return;
            }

            if (getActivity() != null) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        setFavoriteIcon(starred);
                        // While a cast session is active, the local player is not loaded; only the
                        // favorite icon is updated.
                        if (isCastActive()) {
                            return;
                        }
                        loadTrack(currentModelTrack);
                        videoContainer.bringToFront();
                        youtubeContainer.bringToFront();
                        // && binds tighter than ||. The video loads into the existing player when
                        // both the player and the init listener are set, or when there is no
                        // fragment. Otherwise the fragment is initialized, and PlayerInitListener
                        // loads videoId once the player is ready.
                        if (youTubePlayer != null && playerInitListener != null || youTubeFragment == null) {
                            if (currentModelTrack != null && youTubePlayer != null) {
                                youTubePlayer.loadVideo(currentModelTrack.getTrack().getVideo().getVideoIdentifier());
                            }
                        } else {
                            // The new listener is kept in playerInitListener, so onBackPressed can
                            // tell that an initialization is in flight.
                            youTubeFragment.initialize(MxmApplication.isClickFree() ? youtubeApiKeyBackup : youtubeApiKey, playerInitListener = new PlayerInitListener());
                        }
                    }
                });
            }

        }

        @Override
        public void onTracksLoaded(final HashMap<Integer, ModelTrack> tracks) {
            // Merges rather than replaces, so entries from earlier fetches stay. A key that
            // appears again is overwritten with the newer track.
            for (Integer key : tracks.keySet()) {
                trackMap.put(key, tracks.get(key));
            }
        }
    }

    private void showMissingVideo() {
        if (getActivity() != null) {
            // The view changes are posted to the main looper. The delayed skip below is scheduled
            // even when the fragment is detached.
            handler.post(new Runnable() {

                @Override
                public void run() {

                    youtubeContainer.setVisibility(View.INVISIBLE);
                    loadingProgress.setVisibility(View.INVISIBLE);
                    missingVideoLayout.setVisibility(View.VISIBLE);
                    setPlayPauseIcon(false);
                    resetTimeTexts();
                }
            });
        }
        // After 3000 ms, a playlist with more than one track skips to the next entry. At the last
        // entry playAdjacentTrack finds no next index and does nothing.
        delayHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (playlist != null && playlist.size() > 1) {
                    missingVideoLayout.setVisibility(View.INVISIBLE);
                    playAdjacentTrack(true);
                }
            }
        }, 3000L);

    }

    /**
     * true shows the pause icon, used while playing, and false shows the play icon. Failures, for
     * example when the fragment is detached from its resources, are logged.
     */
    private void setPlayPauseIcon(final boolean pause) {
        try {
            if (pause) {
                playPauseButton
                .setImageDrawable(getResources().getDrawable(R.drawable.pause_button_white));
            } else {
                playPauseButton
                .setImageDrawable(getResources().getDrawable(R.drawable.play_button_white));
            }
        } catch (Exception e) {
            AppLogger.errorWithThrowable(logTag, e.getMessage(), e);
        }
    }

    /**
     * Only the update callback matters, because toggleFavorite starts only updates, with token 1
     * and the track as the cookie.
     */
    class FavoriteOperationListener implements TrackQueryCallbacks.Minimizer {

        private FavoriteOperationListener() {
        }

        @Override
        public void onQueryComplete(final int token, final Object cookie, final Cursor cursor) {
            // Ignored
        }

        @Override
        public void onInsertComplete(final int token, final Object cookie, final Uri uri) {
            // Ignored
        }

        @Override
        public void onUpdateComplete(final int token, final Object cookie, final int result) {
            // The cookie is the MXMCoreTrack passed to startUpdate. Anything else is logged and
            // ignored.
            if (cookie == null || !(cookie instanceof MXMCoreTrack)) {
                Log.d(logTag, "favorite failed");
                return;
            }
            final String trackName = ((MXMCoreTrack) cookie).getTrackLocalName();
            // toggleFavorite flips the track's starred flag before starting the update, so this
            // value is the new state. The toast and icon reflect it.
            final boolean starred = ((MXMCoreTrack) cookie).isStarred();
            if (getActivity() != null) {
                Toast.makeText(
                        getActivity(),
                        getString(
                                starred ? R.string.fragment_lyrics_lyrics_added_to_favorites
                                        : R.string.fragment_lyrics_lyrics_removed_from_favorites,
                                        trackName), Toast.LENGTH_SHORT).show();
                setFavoriteIcon(starred);
            } else {
                Log.d(logTag, "favorite failed");
            }
        }

        public void onDeleteComplete(final int token, final Object cookie, final int result) {
            // Ignored
        }
    }

    private void resetTimeTexts() {
        if (getActivity() != null) {
            // Posted, so callers on any thread can reset the texts, and skipped while the fragment
            // is detached.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    currentTimeText.setText("00:00");
                    totalTimeText.setText("00:00");
                }
            });
        }
    }

    /**
     * Polls the cast manager or the local player every 500 ms and posts the position to the time
     * text and seek bar. Each instance can run only once.
     */
    class ProgressUpdateThread extends Thread {

        /**
         * The loop keeps running while this flag is false. stopUpdates sets it to true, and
         * volatile makes the change visible to the polling thread, which ends after its current
         * sleep.
         */
        private volatile boolean running;

        ProgressUpdateThread() {
            super("Thread - " + ProgressUpdateThread.class.getName());
        }

        /**
         * Ask worker thread to stop updates when possible.
         */
        public void stopUpdates() {
            running = true;
        }

        @Override
        public void run() {
            while (!running) {
                try {
                    // A paused local player is not polled, so the texts and seek bar keep their
                    // last values until playback resumes.
                    if (isCastActive()) {
                        updateProgress((int) ChromecastManager.getInstance().getPosition(),
                                (int) ChromecastManager.getInstance().getDuration());
                    } else if (youTubePlayer != null && youTubePlayer.isPlaying()) {
                        updateProgress(youTubePlayer.getCurrentTimeMillis(), youTubePlayer.getDurationMillis());
                    }
                    Thread.sleep(500L);
                } catch (final InterruptedException e) {
                    // Both catches only log. An interruption does not end the loop; only
                    // stopUpdates does.
                    AppLogger.errorWithThrowable(logTag, e.getMessage(), e);
                } catch (final Exception e) {
                    AppLogger.errorWithThrowable(logTag, e.getMessage(), e);
                }
            }
        }

        // This needs to be done on the UI thread
        private void updateProgress(final int position, final int duration) {
            // Views may only be touched on the main thread, so the update is posted.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    currentTimeText.setText(formatTime(position));
                    if (position > 0) {
                        // Maps the position to thousandths of the duration. For example, 60000 of
                        // 240000 ms gives 250. A position of 0 leaves the bar unchanged.
                        seekBar.setProgress((int) (position * 1f / duration * 1000f));
                    }
                }
            });
        }
    }

    /**
     * The lyrics controller's view of the YouTube player. It reports the player's state and
     * position, and stores the controller's progress listener in lyricsSyncer for the seek bar to
     * feed.
     */
    class LyricsPlayerListener implements PlaybackController {

        private LyricsPlayerListener() {
        }

        @Override
        public void removeListener(final PlaybackProgressListener playbackProgressListener) {
            // Clears the field whatever listener is passed, so after this call the seek-bar
            // callbacks skip their lyrics updates.
            lyricsSyncer = null;
        }

        @Override
        public void addListener(final PlaybackProgressListener playbackProgressListener) {
            lyricsSyncer = playbackProgressListener;
        }

        @Override
        public LyricsMaster getPlaybackInfo() {
            return null;
        }

        @Override
        public boolean isPrepared() {
            // Reports prepared only while the player is actually playing, and false when there is
            // no player.
            if (youTubePlayer != null) {
                return youTubePlayer.isPlaying();
            }
            return false;
        }

        @Override
        public boolean isLoading() {
            // With a player, any non-playing state counts as loading. Without one, it reports
            // false.
            if (youTubePlayer != null) {
                return !youTubePlayer.isPlaying();
            }
            return false;
        }

        @Override
        public boolean isSeeking() {
            return false;
        }

        @Override
        public long getCurrentPositionMs() {
            if (youTubePlayer != null) {
                return youTubePlayer.getCurrentTimeMillis();
            }
            // With no player it returns 1 ms rather than a real position.
            return 1L;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void removeLayoutListener() {
        try {
            // Any failure to reach the player view through YouTubeHelper is printed, and the outer
            // catch logs anything else.
            if (youTubeFragment != null && layoutChangeListener != null) {
                try {
                    YouTubeHelper.getFragmentPlayerView(youTubeFragment).removeOnLayoutChangeListener(
                            layoutChangeListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            AppLogger.errorWithThrowable(logTag, e.getMessage(), e);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void removeChildLayoutListener() {
        try {
            // Guarded by layoutChangeListener being set. The listener is removed from the first
            // child of the player view, and any failure is printed.
            if (youTubeFragment != null && layoutChangeListener != null) {
                try {
                    ((ViewGroup) YouTubeHelper.getFragmentPlayerView(youTubeFragment))
                    .getChildAt(0).removeOnLayoutChangeListener(childLayoutListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            AppLogger.errorWithThrowable(logTag, e.getMessage(), e);
        }
    }

    /**
     * Sets the control bar visibility handler to the specified window.
     *
     * @param window The window the desired handler will be applied to.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setSystemUiListener(final Window window) {
        try {
            if (window != null && getActivity() != null) {
                window.getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                    @Override
                    public void onSystemUiVisibilityChange(final int visibility) {
                        // On a tablet with the dialog open, when the bars become visible again,
                        // the dialog's controls are shown at once and hidden again after 2000 ms.
                        if (ViewUtils.isTabletLayout(getActivity()) && lyricsDialog != null
                                && visibility == View.SYSTEM_UI_FLAG_VISIBLE && lastSystemUiVisibility != visibility) {
                            lyricsDialog.setControlsVisible(true, 0L, true);
                            lyricsDialog.setControlsVisible(false, 2000L, true);
                        }

                        // The activity window gets the layout-only flags when the bars are visible, and
                        // uiVisibilityFlags otherwise.
                        applyUiVisibility(getActivity().getWindow().getDecorView(),
                                visibility == View.SYSTEM_UI_FLAG_VISIBLE);

                        // Stored after handling, so the next callback can compare against it.
                        lastSystemUiVisibility = visibility;
                    }
                });
            }
        } catch (Exception e) {
            AppLogger.errorWithThrowable(logTag, e.getMessage(), e);
        }
    }

    /**
     * Clears the control bar visibility handler from the specified window.
     *
     * @param window The window to remove the handler from.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void clearSystemUiListener(final Window window) {
        // Removing the listener stops further flag changes for that window, for example the
        // dialog's window before it is dismissed.
        if (window != null && window.getDecorView() != null) {
            window.getDecorView().setOnSystemUiVisibilityChangeListener(null);
        }
    }

    private String formatTime(final int time) {
        // Converts milliseconds to mm:ss. Values up to 1000 give "00:00". For example, 125000
        // gives 125 s, which is 2 min 5 s, shown as "02:05". Minutes do not roll over into hours,
        // so 3725000 gives "62:05".
        if (time <= 1000) {
            return "00:00";
        }
        int normalTime = time / 1000;
        int s = normalTime % 60;
        int m = normalTime / 60;
        String sec, min;

        if (s < 10) {
            sec = "0" + s;
        } else {
            sec = "" + s;
        }
        if (m < 10) {
            min = "0" + m;
        } else {
            min = "" + m;
        }
        return min + ":" + sec;
    }

    /**
     * Builds the bottom sheet opened by the artist info button. It always returns true after
     * adding whichever items apply.
     */
    @Override
    public boolean onBottomSheetRequested(final int requestCode, final BottomSheetMenuFragment.Builder builder) {
        int color = getResources().getColor(R.color.mxm_bottom_sheet_icon);
        boolean hasInfo = currentModelTrack != null && currentModelTrack.getTrack() != null
                && currentModelTrack.hasLyrics()
                && StatusCode.isSuccess(currentModelTrack.getLyricsStatusCode());
        boolean isShareable = currentModelTrack != null && currentModelTrack.getTrack() != null
                && currentModelTrack.getTrack().isStatusOk();
        // Restricted lyrics are only detected when lyrics exist and loaded successfully. Share is
        // offered when the track status is OK and the lyrics are not restricted.
        boolean hasRestricted = hasInfo && currentModelTrack.getLyrics().isRestricted();

        if (!hasRestricted && getActivity() != null && isShareable) {
            builder.addItem(R.id.menu_share, R.string.menu_item_label_share, R.drawable.ic_bs_share, color);
        }

        // Go-to-artist appears when the track has a positive artist id or its artist data loaded
        // successfully.
        if (currentModelTrack != null && currentModelTrack.getTrack() != null
                && (currentModelTrack.getTrack().getArtistId() > 0L
                || currentModelTrack.getTrackArtist() != null && currentModelTrack
                        .getTrackArtist().isSuccessful())) {
            builder.addItem(R.id.menu_go_to_artist, R.string.context_menu_artist_go_to,
                    R.drawable.ic_bs_artist,
                    color);
        }
        return true;
    }

    @Override
    public void onBottomSheetResult(final int requestCode, final int resultId, final Parcelable payload) {
        // Every result is first passed to ShareManager.onShareResult, then matched against the
        // items added in onBottomSheetRequested.
        ShareManager.onShareResult(this, requestCode, resultId, payload);
        if (resultId == R.id.menu_share) {
            ShareManager.shareTrack(this, currentModelTrack);
        } else if (resultId == R.id.menu_go_to_artist) {
            // Opening the artist requires an OK track status and a positive artist id.
            if (currentModelTrack != null && currentModelTrack.getTrack() != null
                    && currentModelTrack.getTrack().isStatusOk()
                    && currentModelTrack.getTrack().getArtistId() > 0L) {
                ArtistLyricsActivity.launchWithId(getActivity(), currentModelTrack.getTrack().getArtistId());
            }
        } else if (resultId == R.id.menu_cancel) {
            // cancelling needs no action
        }
    }

    /**
     * Requires a signed-in account and otherwise starts the login flow. It flips the track's
     * favorite state, records it remotely and in analytics, updates the in-memory track, and
     * starts an asynchronous update of the local tracks table. The icon changes when
     * onUpdateComplete reports back.
     */
    public void toggleFavorite() {
        try {
            if (!UserAccountManager.hasSelectedAccount(getActivity())) {
                // Without an account, login is started with request code 3 and the "add_favorite"
                // source, and the favorite is not changed.
                LoginActivity.startLogin(getHostActivity(), null, LoginActivity.DialogType.LOG_IN,
                        3, "add_favorite");
                return;
            }
            if (currentTrack == null) {
                return;
            }
            boolean newStarred = !currentTrack.isStarred();
            final ContentValues values = new ContentValues();
            // Starring stores the current time as the timestamp. Unstarring stores 0.
            long timestamp = newStarred ? System.currentTimeMillis() : 0L;
            values.put("track_starred", Integer.valueOf(newStarred ? 1 : 0));
            values.put("track_starred_timestamp", Long.valueOf(timestamp));

            if (UserAccountManager.hasSelectedAccount(getActivity())) {
                if (newStarred) {
                    CrowdProfileHelper.addFavourite(getActivity(), currentTrack.getTrackId());
                } else {
                    CrowdProfileHelper.removeFavourite(getActivity(), currentTrack.getTrackId());
                }
            }

            if (getActivity() != null) {
                AnalyticsHelper.sendEvent(newStarred ? "view.lyrics.favorite.add"
                        : "view.lyrics.favorite.remove");
            }

            // The in-memory track is flipped before the update starts, since onUpdateComplete
            // reads the new state from this same object as its cookie.
            currentTrack.setStarred(newStarred, timestamp);
            favoriteQueryHandler.startUpdate(1, currentTrack,
                    MusixmatchContract.TracksTable.buildTrackUri(null, String.valueOf(currentTrack.getTrackId
                            ())), values, null, null);

        } catch (Exception e) {
            AppLogger.errorWithThrowable(getTAG(), e.getMessage(), e);
        }
    }

    /**
     * Does nothing while favoriteButton is still null, before onCreateView has run.
     */
    public void setFavoriteIcon(final boolean starred) {
        if (favoriteButton != null) {
            if (starred) {
                favoriteButton.setImageResource(R.drawable.favorite_active);
            } else {
                favoriteButton.setImageResource(R.drawable.favorite_not_active_empty);
            }
        }
    }

    /**
     * Completes player setup. It installs playback and state listeners that drive the controls,
     * stores the player and loads videoId if one is already known.
     */
    class PlayerInitListener implements YouTubePlayer.OnInitializedListener {

        /**
         * False until initialization succeeds. onBackPressed reads it to tell whether an
         * initialization is still pending.
         */
        public boolean playerReady = false;

        private PlayerInitListener() {
        }

        @Override
        public void onInitializationSuccess(final YouTubePlayer.Provider provider, final YouTubePlayer player,
                final boolean wasRestored) {
            player.setPlaybackEventListener(new YouTubePlayer.PlaybackEventListener() {

                @Override
                public void onPlaying() {
                    // Player callbacks post to the main looper before touching views.
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            // The first playback event enables the controls, reveals the video,
                            // hides the spinner, starts polling if the thread is not alive, and
                            // shows the total duration.
                            setControlsEnabled(true);
                            setPlayPauseIcon(true);
                            loadingProgress.setVisibility(View.INVISIBLE);
                            youtubeContainer.setVisibility(View.VISIBLE);
                            if (progressThread != null && !progressThread.isAlive()) {
                                progressThread.start();
                            }
                            totalTimeText.setText(formatTime(player.getDurationMillis()));
                        }
                    });
                }

                @Override
                public void onPaused() {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            setPlayPauseIcon(false);
                        }
                    });
                }

                @Override
                public void onStopped() {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            setPlayPauseIcon(false);
                        }
                    });
                }

                @Override
                public void onBuffering(final boolean isBuffering) {
                }

                @Override
                public void onSeekTo(final int newPositionMillis) {
                }
            });
            player.setPlayerStateChangeListener(new YouTubePlayer.PlayerStateChangeListener() {

                @Override
                public void onLoading() {
                }

                @Override
                public void onLoaded(final String loadedVideoId) {
                }

                @Override
                public void onAdStarted() {
                }

                @Override
                public void onVideoStarted() {
                }

                // When a video ends, it moves to the next playlist entry. At the last entry
                // nothing further plays.
                @Override
                public void onVideoEnded() {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            setPlayPauseIcon(false);
                            playAdjacentTrack(true);
                        }
                    });
                }

                @Override
                public void onError(final YouTubePlayer.ErrorReason errorReason) {
                    // Any player error is treated as a missing video, which can skip ahead after 3
                    // seconds.
                    showMissingVideo();
                }
            });
            // Stored before loading, so the play/pause handler and the polling thread can use the
            // player from now on.
            VideoFragment.this.youTubePlayer = player;
            playerReady = true;
            // Loads a video id that arrived before the player was ready, from the intent or from
            // onTrackUpdated.
            if (videoId != null) {
                player.loadVideo(videoId);
            }
        }

        @Override
        public void onInitializationFailure(final YouTubePlayer.Provider provider,
                final YouTubeInitializationResult youTubeInitializationResult) {
            // A failed initialization leaves youTubePlayer null and drops this listener, so
            // onBackPressed no longer waits for it.
            playerReady = false;
            playerInitListener = null;
        }
    }

    /**
     * Binds the playback service and immediately sends it the playlist and current track.
     */
    class TrackServiceConnection implements ServiceConnection {

        private TrackServiceConnection() {
        }

        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            playbackService = IMediaPlaybackService.Stub.asInterface(service);
            // When SpotifyHelper provides a service that differs from the bound one, that service
            // is used instead.
            if (playbackService != SpotifyHelper.getService() && SpotifyHelper.getService() != null) {
                playbackService = SpotifyHelper.getService();
            }
            try {
                // Errors from the remote calls are printed and do not interrupt the connection
                // callback.
                playbackService.setQueue(playlist);
                playbackService.setCurrentTrack(currentTrack);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName arg0) {
            playbackService = null;
        }
    }

    /**
     * Handler subclass that keeps only a weak reference to the fragment and adds no message
     * handling of its own. Runnables posted to it run on the looper of the thread that created it,
     * which here is the main thread in onCreate.
     */
    static class WeakFragmentHandler extends Handler {

        private WeakReference<VideoFragment> fragmentRef;

        public WeakFragmentHandler(final VideoFragment fragment) {
            fragmentRef = new WeakReference<VideoFragment>(fragment);
        }
    }

    /**
     * Disabled controls are dimmed to 0.3 alpha and enabled ones are fully opaque. The favorite
     * and artist info buttons are not affected.
     */
    private void setControlsEnabled(final boolean enabled) {
        nextButton.setEnabled(enabled);
        ViewUtils.setAlphaCompat(nextButton, enabled ? 1.0f : 0.3f);

        prevButton.setEnabled(enabled);
        ViewUtils.setAlphaCompat(prevButton, enabled ? 1.0f : 0.3f);

        seekBar.setEnabled(enabled);
        ViewUtils.setAlphaCompat(seekBar, enabled ? 1.0f : 0.3f);

        playPauseButton.setEnabled(enabled);
        ViewUtils.setAlphaCompat(playPauseButton, enabled ? 1.0f : 0.3f);
    }

    private boolean isCastActive() {
        ChromecastManager.getInstance().isDeviceConnected();
        return false;
    }
}
