/*
 * Runs a music player over the lock screen: it shows the playing track's title, subtitle, artwork
 * and lyrics, offers play/pause, next and previous buttons, a seek bar revealed by long-pressing a
 * button, and an upward swipe on the unlock view that dismisses it. onCreate registers a broadcast
 * receiver and builds the view holder. Its layout is inflated on the first resume through
 * MessageHandler or when the playback service connects, after which bindTrack fills the views and
 * enqueues a LyricsUpdater that publishes lyrics on the UI thread. Button clicks start threads
 * running PlayerCommand, which calls the service one command at a time under serviceLock and posts
 * a follow-up message to the handler. Static methods keep a shared-preferences flag, set in
 * onCreate and cleared in onDestroy, that records whether the lock screen exists.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringSystem;
import com.landalor.android.MediaPlaybackService;
import com.landalor.android.model.ModelTrack;
import com.landalor.android.streaming.model.StreamingTrack;
import com.squareup.picasso.Picasso;

public class LockScreenActivity extends Activity {

    /**
     * Dispatches UI steps by code: view setup, finishing and play-button refresh. Worker threads
     * from PlayerCommand post their follow-ups here, and several lifecycle paths finish the
     * activity through it rather than calling finish directly.
     */
    private MessageHandler messageHandler = new MessageHandler();

    // Ads Controller
    private LockscreenAdsPresenter adsController;

    private ActionReceiver actionReceiver = new ActionReceiver();

    /**
     * Monitor held by each PlayerCommand while it talks to the service, so play/pause, next and
     * previous from concurrent click threads run one at a time.
     */
    private final Object serviceLock = new Object();

    /**
     * Lyrics display controller; created and initialized in onCreate, initialized again in every
     * onStart, released and nulled in onDestroy.
     */
    private LyricsControllerMedia screenController;

    /**
     * Token returned by binding in onStart; null means binding failed and the activity finishes.
     * It is handed back to unbind in onStop.
     */
    private SpotifyHelper.PlaybackBinding serviceConnectionToken;

    /**
     * Set once INIT_VIEWS and ATTACH_VIEWS are queued, so later onResume calls don't replace the
     * content view again.
     */
    private boolean viewsInitialized = false;

    // Views
    private ViewHolder mViewHolder;

    // Service
    protected IMediaPlaybackService mPlayerService;

    // Service connection
    protected PlayerServiceConnection mPlayerServiceConnection = new PlayerServiceConnection();

    // Control click listener
    private ControlClickListener mClickListener = new ControlClickListener();

    // Click time watch
    private long mLastNextClickTime = -1L;

    // Seek bar listener
    private SeekBarListener mSeekBarListener = new SeekBarListener();

    /**
     * Runs ProgressUpdater; the updater reposts itself here every 200 ms while the seek controls
     * are visible.
     */
    private WeakHandler progressHandler = new WeakHandler();

    private ProgressUpdater progressUpdater = new ProgressUpdater();

    /**
     * Fetch job built once in onCreate and reconfigured for each track in bindTrack.
     */
    private LyricsUpdater mLyricsUpdater;
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch.
     */
    private boolean seeking;
    /**
     * elapsedRealtime of the last seek sent while dragging; reset to 0 at touch start so the first
     * change is sent at once.
     */
    private long lastSeekTime;
    /**
     * SharedPreferences file and key that hold the "lock screen exists" flag read by
     * isLockscreenCreated.
     */
    private final static String LOCKSCREEN_PREFS = "Lockscreen";
    private static final String LOCKSCREEN_CREATED_STATE = "created";

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        ViewUtils.setStatusBarTranslucent(this, getWindow(), true);
        ViewUtils.setNavigationBarTranslucent(this, getWindow(), !ViewUtils.isLandscape(getApplicationContext()));
        AppLogger.info("LockScreenActivity", "onCreate");
        getWindow().setBackgroundDrawableResource(R.color.mxm_bg);
        // The window shows over the keyguard only before Lollipop or when the keyguard is secure;
        // FLAG_DISMISS_KEYGUARD is added in every case.
        if (ViewUtils.isPreLollipop() || isKeyguardSecure())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        // Marked here and cleared in onDestroy, so the flag spans the activity's whole life.
        setLockscreenCreated(this, true);
        // The receiver acts only on META_CHANGED and PLAYSTATE_CHANGED; screen-on broadcasts are
        // only logged. It stays registered until onDestroy.
        IntentFilter f = new IntentFilter();
        f.addAction(MediaPlaybackService.PLAYSTATE_CHANGED);
        f.addAction(MediaPlaybackService.META_CHANGED);
        f.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(actionReceiver, new IntentFilter(f));

        // Create views
        mViewHolder = new ViewHolder(this);

        // Create lyrics controller
        screenController = new LyricsControllerMedia(this);
        screenController.initialize();

        // This local shadows the field. If a service already runs it is told at once that the lock
        // screen client started, while the field mPlayerService stays null until
        // onServiceConnected.
        IMediaPlaybackService mPlayerService = SpotifyHelper.getService();
        if (mPlayerService != null) {
            try {
                mPlayerService.notifyClientStarted(PlaybackController.ActivityType.LOCKSCREEN_ACTIVITY.getValue());
            } catch (RemoteException e) {
                AppLogger.errorWithThrowable("DEBUG", e.getMessage(), e);
            }
        }

        mLyricsUpdater = new LyricsUpdater(this);
        // A restored state brings back the just-created flag and both track ids; a fresh start
        // uses true and -1, meaning no track yet.
        if (state != null) {
            mJustCreated = state.getBoolean(LOCKSCREEN_JUST_CREATED);
            mLastTrackId = state.getLong(LOCKSCREEN_LAST_TRACK_ID);
            mCurrentTrackId = state.getLong(LOCKSCREEN_CURRENT_TRACK_ID);
        } else {
            mJustCreated = true;
            mLastTrackId = -1L;
            mCurrentTrackId = -1L;
        }
        // Only large screens may rotate; all others are held in portrait.
        if (!ViewUtils.isLargeScreen(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onStart() {
        AppLogger.info("LockScreenActivity", "onStart");
        super.onStart();
        AnalyticsHelper.logLockscreenState(this, InappHelper.isBillingAvailable());
        // The controller is initialized on every start, not only on create.
        screenController.initialize();
        // Bind to service
        serviceConnectionToken = SpotifyHelper.bindToService(this, mPlayerServiceConnection);
        // Finish if the service can't be bound
        if (serviceConnectionToken == null) {
            // Finishing goes through the handler, so it runs after onStart has returned.
            messageHandler.sendEmptyMessage(MessageHandler.FINISH);
        }
        // Pageview: main lockscreen
        AnalyticsHelper.trackView("view.lockscreen.player.showed");

        // Pageview: main lockscreen secured
        if (isKeyguardSecure()) {
            AnalyticsHelper.trackView("view.lockscreen.player.showed.secure");
        }
    }

    private WeakHandler resumeHandler = new WeakHandler();
    /**
     * True between onResume and onPause; the delayed ad load and trackLyricsShown both check it.
     */
    private boolean resumed = false;

    @Override
    protected void onResume() {
        resumed = true;
        AppLogger.info("LockScreenActivity", "onResume");
        super.onResume();
        // First resume only: INIT_VIEWS sets the holder's still-empty FrameLayout as the content
        // view, then ATTACH_VIEWS inflates the layout into it and hooks the lyrics view to the
        // controller. Queue order keeps those two steps in sequence.
        if (!viewsInitialized) {
            try {
                messageHandler.sendEmptyMessage(MessageHandler.INIT_VIEWS);
                messageHandler.sendEmptyMessage(MessageHandler.ATTACH_VIEWS);
                viewsInitialized = true;
            } catch (Exception e) {
                messageHandler.sendEmptyMessage(MessageHandler.FINISH);
                return;
            }


        }

        // After at least one onStop, coming back with a known track logs the lyrics-shown event
        // again, forced past the duplicate check.
        if (!mJustCreated && mCurrentTrackId != -1)
            trackLyricsShown(mCurrentTrackId, true);

        // Clearing pending callbacks keeps quick pause/resume cycles from stacking several ad
        // loads; the 500 ms runnable re-checks resumed, so a pause inside that window cancels the
        // load.
        resumeHandler.removeCallbacksAndMessages(null);
        resumeHandler.postDelayedWeakly(new Runnable() {
            @Override
            public void run() {
                // Load ads only if it's resumed
                if (adsController != null && resumed) {
                    adsController.loadAds(AdPlacement.LOCKSCREEN);
                }
            }
        }, 500L);
    }


    @Override
    protected void onPause() {

        // Ads
        resumed = false;

        AppLogger.info("LockScreenActivity", "onPause");
        // Before Ice Cream Sandwich, pausing the lock screen also stops the playback service if it
        // is running.
        if (ViewUtils.isPreIceCreamSandwich()) {
            if (SpotifyHelper.isServiceRunning(this)) {
                SpotifyHelper.stopService(this);
            }
        }
        // Ad refresh stops and the container is hidden; the delayed load in onResume brings ads
        // back.
        if (adsController != null) {
            adsController.stopAutoRefresh();
            if (adsController.getViews() != null && adsController.getViews().getContainer() != null)
                adsController.getViews().getContainer().setVisibility(View.GONE);
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        AppLogger.info("LockScreenActivity", "onStop");
        super.onStop();
        AnalyticsHelper.stopTracking(this);

        // Again a local; tells a running service the lock screen client stopped, mirroring
        // notifyClientStarted.
        IMediaPlaybackService mPlayerService = SpotifyHelper.getService();
        if (mPlayerService != null) {
            try {
                mPlayerService.notifyClientStopped(PlaybackController.ActivityType.LOCKSCREEN_ACTIVITY.getValue());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // Clearing the flag after the first stop lets bindTrack stop suppressing lyrics tracking
        // and lets onResume log lyrics shown.
        if (mJustCreated) {
            mJustCreated = false;
        }
        // Unbind service
        SpotifyHelper.unbind(serviceConnectionToken);
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        // Saved so a recreated activity keeps its tracking state; the keys are the constants
        // further down.
        state.putBoolean(LOCKSCREEN_JUST_CREATED, mJustCreated);
        state.putLong(LOCKSCREEN_LAST_TRACK_ID, mLastTrackId);
        state.putLong(LOCKSCREEN_CURRENT_TRACK_ID, mCurrentTrackId);
        super.onSaveInstanceState(state);
    }

    @Override
    protected void onUserLeaveHint() {
        AppLogger.info("LockScreenActivity", "onUserLeaveHint");
        super.onUserLeaveHint();
        // Leaving by the user's own choice, such as pressing Home, ends the lock screen instead of
        // keeping it in the background.
        messageHandler.sendEmptyMessage(MessageHandler.FINISH);
    }

    @Override
    protected void onDestroy() {
        AppLogger.info("LockScreenActivity", "onDestroy");
        super.onDestroy();

        // Set lockscreen goes off
        setLockscreenCreated(this, false);

        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(actionReceiver);

        // After release, the controller and the holder are nulled; from then on getViewHolder
        // throws ProfileException, which the handler, receiver, swipe helpers and service
        // connection catch and then skip their work.
        screenController.release();

        screenController = null;

        // Destroy ads controller
        if (adsController != null) {
            adsController.destroy();
            adsController = null;
        }

        // Destroy view holder
        mViewHolder = null;
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent keyEvent) {
        // Home is swallowed. Volume and media keys return false so they reach default handling;
        // every other key, back included, is consumed here without calling super.
        if (keyCode == KeyEvent.KEYCODE_HOME) return true;
        return keyCode != KeyEvent.KEYCODE_VOLUME_DOWN
                && keyCode != KeyEvent.KEYCODE_VOLUME_UP
                && keyCode != KeyEvent.KEYCODE_MEDIA_PLAY
                && keyCode != KeyEvent.KEYCODE_MEDIA_PAUSE
                && keyCode != KeyEvent.KEYCODE_MEDIA_NEXT
                && keyCode != KeyEvent.KEYCODE_MEDIA_PREVIOUS
                && keyCode != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private boolean isKeyguardSecure() {
        final KeyguardManager km;
        // isKeyguardSecure exists only from Jelly Bean; older devices count as not secure, and
        // onCreate's pre-Lollipop check still shows the window over the keyguard there.
        if (ViewUtils.isApiAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
            km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            return km != null && km.isKeyguardSecure();
        }
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        // Volume keys go to the cast manager singleton first; only when it declines does normal
        // dispatch, and with it onKeyDown, run.
        return ChromecastManager.getInstance().handleVolumeKey(event)
                || super.dispatchKeyEvent(event);
    }

    /**
     * Starts the periodic progress updates.
     */
    public void startProgressUpdates() {
        // A single post; ProgressUpdater keeps itself going while the controls are visible.
        progressHandler.postWeakly(progressUpdater);
    }

    /**
     * ViewHolder class.
     */
    class ViewHolder extends BaseHolder<LockScreenActivity> {

        private ImageButton pauseButton;
        private ImageButton prevButton;
        private ImageButton nextButton;
        private SeekBar seekBar;
        private ViewGroup buttonsLayout;
        private TextView titleText;
        private TextView artistText;
        private ImageView backgroundImage;
        private TextView remainingTimeText;
        private TextView elapsedTimeText;
        private RelativeLayout seekBarLayout;
        private LinearLayout textLayout;
        private FrameLayout innerContainer;
        private boolean controlsVisible;
        private StarkView starkView;
        private View lockButton;
        private View unlockButton;
        private View topLayout;

        /**
         * The root is a bare FrameLayout; the real layout is inflated into it later by
         * inflateLayout, called from ATTACH_VIEWS and from the service connection.
         */
        public ViewHolder(LockScreenActivity context) {
            super(context, new FrameLayout(context));
        }

        public LockScreenActivity getOwner() {
            return getContext();
        }

        public void inflateLayout() {
            try {
                ViewGroup viewGroup = (ViewGroup) getRoot();
                // A root that already has children means the layout is in place, so a second call
                // from ATTACH_VIEWS or onServiceConnected returns without inflating twice.
                if (viewGroup.getChildCount() != 0)
                    return;
                getLayoutInflater().inflate(R.layout.lockscreen_v2, viewGroup, true);

                // Adjust status placeholder
                View statusHolder = viewGroup.findViewById(R.id.status_bar_placeholder);
                // Placeholders take the status bar and navigation bar heights so content clears
                // translucent bars; the navigation one only in portrait.
                if (statusHolder != null && ViewUtils.supportsTranslucentStatusBar(getOwner())) {
                    statusHolder.getLayoutParams().height = ViewUtils.getStatusBarHeight(getOwner());
                }

                // Adjust navigation placeholder
                View navigationHolder = viewGroup.findViewById(R.id.navigation_bar_placeholder);
                if (navigationHolder != null && ViewUtils.shouldDrawUnderNavBar(getOwner()) && !ViewUtils.isLandscape(getContext())) {
                    navigationHolder.getLayoutParams().height = ViewUtils.getNavigationBarHeight(getOwner());
                }

                // Background layout
                topLayout = viewGroup.findViewById(R.id.lockscreen_top_layout);

                // Background image
                backgroundImage = (ImageView) viewGroup.findViewById(R.id.lockscreen_back_image);

                // Title and artist texts
                titleText = (TextView) viewGroup.findViewById(android.R.id.text1);
                titleText.setTypeface(TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(getOwner()));
                artistText = (TextView) viewGroup.findViewById(android.R.id.text2);
                artistText.setTypeface(TypefaceHelper.FontAsset.ROBOTO_LIGHT.getTypeface(getOwner()));

                // Lyrics view
                starkView = (StarkView) viewGroup.findViewById(R.id.lockscreen_starkview);

                // Text layout
                textLayout = (LinearLayout) viewGroup.findViewById(R.id.lockscreen_text_layout);

                // Seekbar layout
                seekBarLayout = (RelativeLayout) viewGroup.findViewById(R.id.lockscreen_seekbar_layout);

                final View rootView = viewGroup;
                // After the first layout pass the inner container copies the text layout's width
                // and height; the listener removes itself, so this happens once. Skipped below
                // Honeycomb.
                if (textLayout != null && ViewUtils.isApiAtLeast(Build.VERSION_CODES.HONEYCOMB)) {
                    textLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            ViewUtils.removeGlobalLayoutListener(textLayout, this);
                            int w = textLayout.getWidth();
                            int h = textLayout.getHeight();
                            innerContainer = (FrameLayout) rootView.findViewById(R.id.lockscreen_inner_container);
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) innerContainer.getLayoutParams();
                            params.width = w;
                            params.height = h;
                        }
                    });
                }
                // Long click toggles the seek controls
                View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // Below Honeycomb long clicks are not consumed and the seek controls can't
                        // be toggled.
                        try {
                            if (ViewUtils.isApiAtLeast(Build.VERSION_CODES.HONEYCOMB)) {
                                setControlsVisible(!mViewHolder.controlsVisible);
                                trackLockscreenClick();
                                return true;
                            }
                            return false;
                        } catch (Exception e) {
                            AppLogger.errorWithThrowable("LockScreenActivity", e.getMessage(), e);
                        }
                        return false;
                    }
                };

                // Buttons layout
                buttonsLayout = (ViewGroup) viewGroup.findViewById(R.id.lockscreen_buttons_layout);
                // The three control buttons share one click listener, which tells them apart by
                // id, and one long-click listener that toggles the seek controls.
                pauseButton = (ImageButton) buttonsLayout.findViewById(R.id.lockscreen_player_controller_pause);
                pauseButton.setOnClickListener(mClickListener);
                pauseButton.setOnLongClickListener(longClickListener);
                nextButton = (ImageButton) buttonsLayout.findViewById(R.id.lockscreen_player_controller_next);
                nextButton.setOnClickListener(mClickListener);
                nextButton.setOnLongClickListener(longClickListener);
                prevButton = (ImageButton) buttonsLayout.findViewById(R.id.lockscreen_player_controller_prev);
                prevButton.setOnClickListener(mClickListener);
                prevButton.setOnLongClickListener(longClickListener);

                // Seekbar
                seekBar = (SeekBar) viewGroup.findViewById(R.id.lockscreen_seekbar);
                // Drag changes go to SeekBarListener, which turns progress in thousandths into a
                // position in ms.
                if (seekBar != null)
                    seekBar.setOnSeekBarChangeListener(mSeekBarListener);
                elapsedTimeText = (TextView) viewGroup.findViewById(R.id.lockscreen_elapsed_time);
                remainingTimeText = (TextView) viewGroup.findViewById(R.id.lockscreen_remaining_time);

                // On tablets with a navigation bar the ad container's bottom margin grows by the
                // bar height, e.g. a 24 px margin and a 144 px bar give 168 px.
                if (ViewUtils.hasNavigationBar(LockScreenActivity.this) && ViewUtils.isTabletLayout(LockScreenActivity.this)) {
                    int bottomBarHeight = ViewUtils.getNavigationBarHeight(LockScreenActivity.this);
                    FrameLayout adsParentLayout = (FrameLayout) viewGroup.findViewById(R.id.lockscreen_parent_ads_container);
                    ViewGroup.MarginLayoutParams adsLayoutParams = (ViewGroup.MarginLayoutParams) adsParentLayout.getLayoutParams();
                    adsLayoutParams.setMargins(adsLayoutParams.leftMargin, adsLayoutParams.topMargin,
                            adsLayoutParams.rightMargin, adsLayoutParams.bottomMargin + bottomBarHeight);
                }

                // If ads are enabled
                if (MxmApplication.isAdsEnabled()) {
                    // Find stub ad view
                    ViewStub stubAds = (ViewStub) viewGroup.findViewById(R.id.lockscreen_content_ads_container);
                    // Create presenter
                    adsController = new LockscreenAdsPresenter(LockScreenActivity.this, stubAds, isKeyguardSecure());
                }

                // Dragging upward on this view drives the swipe-to-dismiss gesture.
                unlockButton = viewGroup.findViewById(R.id.lockscreen_unlock);
                unlockButton.setOnTouchListener(new SlideTouchListener());

                // Half alpha is the resting look that setButtonPressed(false) returns to.
                lockButton = viewGroup.findViewById(R.id.lockscreen_lock);
                lockButton.setAlpha(0.5f);
            } catch (Exception e) {
                // Failures are only logged; views found before the failure stay assigned and later
                // fields stay null.
                AppLogger.errorWithThrowable("LockScreenActivity", e.getMessage(), e);
            }
        }

        private void showSongSubtitle(IMediaPlaybackService service) throws RemoteException {
            // Only streaming tracks get a badge. The three leading spaces give a first character
            // for the ImageSpan to replace; the drawable is square, its side read from a dimension
            // resource.
            if (service == null || !service.isStreaming()) return;
            SpannableString span = new SpannableString("   " + artistText.getText());
            Drawable drawable = null;
            try {
                drawable = ResourcesCompat.getDrawable(getResources(), service.getStreamingBadge(), getTheme());
            } catch (Exception e) {
                e.printStackTrace();
                ScrobbleLogger.logException(e);
            }
            // If the badge can't be loaded, the artist text stays as already set.
            if (drawable != null) {
                int verticalOffset = getResources().getDimensionPixelSize(R.dimen.fragment_nowplaying_badge_subtitle_size);
                drawable.setBounds(0, 0, verticalOffset, verticalOffset);
                span.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                artistText.setText(span);
            }
        }

        public void bindTrack() {
            if (getOwner() == null)
                return;
            IMediaPlaybackService service = getOwner().mPlayerService;
            try {
                // No service, or a current audio id that LongValues rejects, leaves the views
                // unchanged.
                if (service == null || !LongValues.isValid(service.getCurrentAudioId()))
                    return;
                // Stored for SeekBarListener, which converts progress into a position with it.
                getOwner().mTrackDuration = service.duration();
                String artistName = service.getTrackName();
                String albumName = service.getArtistName();
                if ("<unknown>".equals(albumName))
                    albumName = getOwner().getString(R.string.unknown_artist_name);
                String trackName = service.getAlbumName();
                // When getAlbumName() is empty, the title is getTrackName() and the second line
                // getArtistName() plus the streaming badge; otherwise the title joins those two
                // with " - " and the second line shows getAlbumName(). A getArtistName() of
                // "<unknown>" is first replaced by a localized string.
                if (TextUtils.isEmpty(trackName)) {
                    titleText.setText(artistName);
                    artistText.setText(albumName);
                    showSongSubtitle(service);
                } else {
                    titleText.setText(artistName + " - " + albumName);
                    artistText.setText(trackName);

                }

                Uri albumArt = null;
                // Streaming tracks take their artwork URL from the streaming track record; local
                // ones get a URI from AlbumArtLoader, passing -1 as the first argument.
                if (service.isStreaming()) {
                    StreamingTrack track = service.getStreamingTrack(service.getStreamingId());
                    if (track != null) {
                        albumArt = Uri.parse(track.getArtworkUrl());
                    }
                } else {
                    AlbumArtLoader loader = AlbumArtLoader.getAlbumArtLoader();
                    albumArt = loader.getAlbumArtUri(-1L, service.getAlbumId());
                }

                // Set album art
                if (albumArt != null) {
                    // Below Honeycomb the URI loads directly and a solid color covers a failed
                    // load; from Honeycomb on, Picasso fits the image into the view, with the same
                    // color as placeholder and error image.
                    if (ViewUtils.isPreHoneycomb()) {
                        backgroundImage.setImageURI(albumArt);
                        if (backgroundImage.getDrawable() == null) {
                            backgroundImage.setBackgroundResource(R.color.lyrics_solid_background);
                        }
                    } else {
                        Picasso.with(getOwner())
                                .load(albumArt)
                                .error(R.color.lyrics_solid_background)
                                .placeholder(R.color.lyrics_solid_background)
                                .fit()
                                .centerInside()
                                .into(backgroundImage);
                    }
                } else {
                    backgroundImage.setImageDrawable(null);
                    backgroundImage.setBackgroundResource(R.color.lyrics_solid_background);
                }
                try {
                    // Lyrics are fetched only in portrait, from Honeycomb on, for non-streaming
                    // tracks. Tracking stays suppressed while mJustCreated is set, and the main
                    // fletcher is stopped before this job is enqueued.
                    if (!ViewUtils.isLandscape(getOwner()) && ViewUtils.isApiAtLeast(Build.VERSION_CODES.HONEYCOMB) && !mPlayerService.isStreaming()) {
                        mLyricsUpdater.setSuppressed(mJustCreated);
                        mLyricsUpdater.configure(null, mPlayerService.getCurrentAudioId(),
                                mPlayerService.getCurrentArtistId(), mPlayerService.getAlbumId(),
                                mPlayerService.duration(), mPlayerService.getTrackName(), mPlayerService.getArtistName(),
                                mPlayerService.getAlbumName(), mPlayerService.getStreamingId(), mPlayerService.getPath(), false,
                                RequestPriority.FOREGROUND);

                        LyricsFletcher.getInstance(LyricsFletcher.FletchOrigin.MAIN).stop();
                        LyricsFletcher.getInstance(LyricsFletcher.FletchOrigin.MAIN).enqueue(getOwner(), mLyricsUpdater);
                    }
                    // Progress is in thousandths of the duration: 90,000 ms into a 180,000 ms
                    // track gives 500. A zero duration throws ArithmeticException, caught and
                    // logged below.
                    long duration = mPlayerService.duration();
                    long pos = mPlayerService.position();
                    // Set progress
                    if (mViewHolder != null && mViewHolder.seekBar != null) {
                        mViewHolder.seekBar.setProgress((int) (1000L * pos / duration));
                    }
                } catch (Exception e) {
                    AppLogger.errorWithThrowable("LockScreenActivity", e.getMessage(), e);
                }
            } catch (RemoteException e) {
                AppLogger.errorWithThrowable("LockScreenActivity", e.getMessage(), e);
            }
        }

        public void updatePlayButton() {
            if (getOwner() == null)
                return;
            if (getOwner().mPlayerService != null) {
                try {
                    // Pause icon while playing, play icon otherwise.
                    if (getOwner().mPlayerService.isPlayingNow())
                        pauseButton.setImageResource(R.drawable.pause_white);
                    else
                        pauseButton.setImageResource(R.drawable.play_white);
                } catch (Exception e) {
                    AppLogger.errorWithThrowable("LockScreenActivity", e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Service connection class.
     */
    class PlayerServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Stub.asInterface turns the binder into the AIDL interface; this field is what the
            // click, seek, command and progress paths read.
            mPlayerService = IMediaPlaybackService.Stub.asInterface(service);
            try {
                mPlayerService.notifyClientStarted(PlaybackController.ActivityType.LOCKSCREEN_ACTIVITY.getValue());
            } catch (RemoteException e) {
                AppLogger.errorWithThrowable("DEBUG", e.getMessage(), e);
            }
            ViewHolder holder = null;
            try {
                // A destroyed activity has no holder and the connection stops here.
                holder = getViewHolder();
            } catch (ProfileException e) {
                return;
            }
            // inflateLayout returns early if ATTACH_VIEWS already inflated; then the track views
            // and the play button are filled from the new service.
            holder.inflateLayout();
            holder.bindTrack();
            holder.updatePlayButton();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // A null service makes clicks, seeks and PlayerCommand return early.
            mPlayerService = null;
        }
    }

    /**
     * Control click listener class.
     */
    private class ControlClickListener implements View.OnClickListener {

        @Override
        public void onClick(final View view) {
            // Clicks before the service connects are ignored.
            if (mPlayerService == null)
                return;
            try {
                // Check id
                int id = view.getId();
                if (id == R.id.lockscreen_player_controller_pause) {
                    // Check to see if pause button was clicked
                    // Track action
                    trackLockscreenClick();
                    if (mPlayerService.isPlayingNow()) {
                        // Each command runs on its own thread, so the remote calls happen off the
                        // UI thread; serviceLock in PlayerCommand puts them in order.
                        new Thread(
                                new PlayerCommand(PlayerCommand.PLAY_PAUSE),
                                "Thread - " + getClass().getName() + " ~ PLAY_PAUSE"
                        ).start();
                    } else {
                        new Thread(
                                new PlayerCommand(PlayerCommand.PLAY_PAUSE),
                                "Thread - " + getClass().getName() + " ~ PLAY_PAUSE"
                        ).start();
                    }
                } else if (id == R.id.lockscreen_player_controller_next) {
                    // Check to see if next button was clicked
                    // Track action
                    trackLockscreenClick();
                    // Next and previous share mLastNextClickTime, one 1000 ms window: next at
                    // 10,000 ms then previous at 10,600 ms drops the second. The initial -1 lets
                    // the first click through.
                    if (System.currentTimeMillis() - mLastNextClickTime >= 1000L) {
                        new Thread(
                                new PlayerCommand(PlayerCommand.NEXT),
                                "Thread - " + getClass().getName() + " ~ NEXT"
                        ).start();
                        mLastNextClickTime = System.currentTimeMillis();
                    }
                } else if (id == R.id.lockscreen_player_controller_prev) {
                    // Check to see if previous button was clicked
                    // Track action
                    trackLockscreenClick();
                    if (System.currentTimeMillis() - mLastNextClickTime >= 1000L) {
                        new Thread(
                                new PlayerCommand(PlayerCommand.PREVIOUS),
                                "Thread - " + getClass().getName() + " ~ PREV"
                        ).start();
                        mLastNextClickTime = System.currentTimeMillis();
                    }
                }
            } catch (Exception e) {
                AppLogger.errorWithThrowable("LockScreenActivity", e.getMessage(), e);
            }
        }
    }

    /**
     * Progress bar listener class.
     */
    private class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Zeroing lastSeekTime lets the first drag change seek at once.
            lastSeekTime = 0;
            seeking = true;
        }

        /**
         * Position sent by the last throttled seek; -1 when none is pending.
         */
        private long seekPosition = -1;

        @Override
        public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
            // Programmatic progress changes, such as ProgressUpdater's, and changes without a
            // service are ignored.
            if (!fromUser || mPlayerService == null) return;
            long now = SystemClock.elapsedRealtime();
            // Seeks are throttled to one per 250 ms. Changes inside that window are dropped,
            // and onStopTrackingTouch seeks to the final position of the drag.
            if (now - lastSeekTime > 250) {
                lastSeekTime = now;
                // A 200,000 ms track at progress 250 seeks to 50,000 ms.
                seekPosition = mTrackDuration * progress / 1000L;
                try {
                    mPlayerService.seekTo(seekPosition);
                } catch (Exception e) {
                    AppLogger.debugWithThrowable("LockScreenActivity", e.getMessage(), e);
                }
                if (!seeking) seekPosition = -1;
                // Each accepted seek restarts the 2 s timer that hides the seek controls.
                if (hideHandler != null) {
                    hideHandler.removeCallbacksAndMessages(null);
                    hideHandler.postDelayedWeakly(new Runnable() {
                        @Override
                        public void run() {
                            setControlsVisible(false);
                        }
                    }, HIDE_CONTROLS_TIME);
                }
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (mPlayerService != null) {
                try {
                    // Converted as during the drag; seekPosition and seeking are reset afterwards
                    // whether or not a service is bound.
                    mPlayerService.seekTo(mTrackDuration * seekBar.getProgress() / 1000L);
                } catch (Exception e) {
                    AppLogger.debugWithThrowable("LockScreenActivity", e.getMessage(), e);
                }
            }
            seekPosition = -1;
            seeking = false;
        }
    }

    /**
     * Command runnable class.
     */
    private class PlayerCommand implements Runnable {

        // Commands, also used as the follow-up message codes
        static final int PLAY_PAUSE = 0x00;

        /**
         * PLAY_PAUSE's 0 equals MessageHandler.UPDATE_PLAY_BUTTON, so a play/pause follow-up
         * refreshes the button; NEXT and PREVIOUS are no-op cases in the handler.
         */
        static final int NEXT = 0x02;

        static final int PREVIOUS = 0x03;

        private int command;

        /**
         * Creates the command.
         *
         * @param command
         * The command
         */
        public PlayerCommand(int command) {
            this.command = command;
        }

        private void scheduleFollowUp(int command) {
            // Pending messages with codes 0 to 3 are removed before the new one is sent, so a
            // burst of clicks leaves only the latest follow-up queued.
            Message followUp = messageHandler.obtainMessage(command);
            messageHandler.removeMessages(MessageHandler.UPDATE_PLAY_BUTTON);
            messageHandler.removeMessages(NEXT);
            messageHandler.removeMessages(PREVIOUS);
            messageHandler.removeMessages(MessageHandler.HIDE_EVALUATE_ICONS);
            messageHandler.sendMessage(followUp);
        }

        /**
         * Runs the command.
         */
        @Override
        public void run() {
            // Checked before and again inside the lock, since the connection can null the field
            // while this thread waited.
            if (mPlayerService == null)
                return;
            synchronized (serviceLock) {
                if (mPlayerService == null)
                    return;
                try {
                    switch (command) {
                        case PLAY_PAUSE: {
                            if (mPlayerService.isPlayingNow())
                                mPlayerService.pause();
                            else
                                mPlayerService.play();
                            scheduleFollowUp(command);
                            break;
                        }
                        case NEXT: {
                            mPlayerService.next();
                            scheduleFollowUp(command);
                            break;
                        }
                        case PREVIOUS: {
                            // Within the first 2 s previous goes to the prior track; later it
                            // restarts the current one: at 1,500 ms prev() runs, at 45,000 ms the
                            // track seeks to 0 and plays.
                            if (mPlayerService.position() < 2000L) {
                                mPlayerService.prev();
                            } else {
                                mPlayerService.seekTo(0L);
                                mPlayerService.play();
                            }
                            scheduleFollowUp(command);
                            break;
                        }
                    }
                } catch (Exception e) {
                    AppLogger.errorWithThrowable("LockScreenActivity", e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Message handler.
     */
    private class MessageHandler extends WeakHandler {

        // Message constants
        final static int FINISH = 0x05;

        final static int MUSIXMATCH_MODE = 0x0B;

        final static int INIT_VIEWS = 0x07;

        final static int ATTACH_VIEWS = 0x08;

        final static int UPDATE_PLAY_BUTTON = 0x00;

        final static int HIDE_EVALUATE_ICONS = 0x01;

        private final static int UPDATE_BIND_TRACK = 0x06;

        @Override
        public boolean handleMessage(final Message msg) {
            // Without a holder the activity is destroyed, and the message goes to the superclass
            // handler unprocessed.
            ViewHolder holder = null;
            try {
                holder = getViewHolder();
            } catch (ProfileException e) {
                return super.handleMessage(msg);
            }
            switch (msg.what) {
                case INIT_VIEWS: {
                    // Sets the holder's root, still empty on first resume, as content;
                    // ATTACH_VIEWS fills it next.
                    setContentView(mViewHolder.getRoot());
                    break;
                }
                case UPDATE_PLAY_BUTTON: {
                    if (holder != null)
                        holder.updatePlayButton();
                    break;
                }
                case FINISH: {
                    finish();
                    break;
                }
                // Opens MusicIdActivity with autostart false, reusing an instance already in the
                // task and clearing what sits above it, then falls into ATTACH_VIEWS.
                case MUSIXMATCH_MODE: {
                    Intent intent = new Intent(getApplicationContext(), MusicIdActivity.class);
                    intent.putExtra("com.landalor.android.lyrify.ui.fragment.autostart", false);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    // falls through to attach the lyrics view
                }
                case ATTACH_VIEWS: {
                    // inflateLayout returns early when already inflated; the lyrics view is then
                    // registered with the controller, which is null after onDestroy.
                    mViewHolder.inflateLayout();
                    if (mViewHolder.starkView != null && screenController != null) {
                        screenController.addListener(mViewHolder.starkView, true);
                    }
                    break;
                }
                // Follow-ups of NEXT and PREVIOUS, and UPDATE_BIND_TRACK, are consumed without
                // action; track views are refreshed by ActionReceiver on META_CHANGED instead.
                case PlayerCommand.NEXT:
                case PlayerCommand.PREVIOUS:
                case UPDATE_BIND_TRACK: {
                    break;
                }
                default:
                    return super.handleMessage(msg);
            }
            return true;
        }
    }

    /**
     * The registered intent receiver.
     */
    class ActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            AppLogger.info("LockScreenActivity", "action: " + intent.getAction());
            // The holder is null once the activity is destroyed, and then nothing is updated.
            ViewHolder holder = null;
            try {
                holder = getViewHolder();
            } catch (ProfileException e) {
                e.printStackTrace();
            }
            String action = intent.getAction();
            // A new track rebinds the views and reloads ads; a play-state change only swaps the
            // play/pause icon.
            if (action.equals(MediaPlaybackService.META_CHANGED) && holder != null) {
                holder.bindTrack();
                if (adsController != null)
                    adsController.loadAds(AdPlacement.LOCKSCREEN);
            } else if (action.equals(MediaPlaybackService.PLAYSTATE_CHANGED) && holder != null) {
                holder.updatePlayButton();
            }
        }
    }

    /**
     * Progress updater.
     */
    class ProgressUpdater implements Runnable {

        @Override
        public void run() {
            try {
                if (mViewHolder == null)
                    return;
                // Reposting every 200 ms happens only while the controls are visible, so hiding
                // them ends the loop after one more run. A null service or a zero duration throws
                // before the repost and also ends it.
                long duration = mPlayerService.duration();
                long position = mPlayerService.position();

                // Update seekbar
                mViewHolder.seekBar.setProgress((int) (1000L * position / duration));
                if (mViewHolder.controlsVisible)
                    progressHandler.postDelayedWeakly(this, 200L);

                // Calculate times
                String elapsedSeconds = String.valueOf((position / 1000L) % 60L);
                if (elapsedSeconds.length() == 1)
                    elapsedSeconds = "0" + elapsedSeconds;
                String elapsedMinutes = String.valueOf((position / 1000L) / 60L);
                if (elapsedMinutes.length() == 1)
                    elapsedMinutes = "0" + elapsedMinutes;
                String totalSeconds = String.valueOf((duration / 1000L) % 60L);
                if (totalSeconds.length() == 1)
                    totalSeconds = "0" + totalSeconds;
                String totalMinutes = String.valueOf((duration / 1000L) / 60L);
                if (totalMinutes.length() == 1)
                    totalMinutes = "0" + totalMinutes;

                // Set times
                mViewHolder.elapsedTimeText.setText(elapsedMinutes + ":" + elapsedSeconds);
                mViewHolder.remainingTimeText.setText(totalMinutes + ":" + totalSeconds);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    class LyricsUpdater extends FletchJob {

        /**
         * Used to post the result back to the UI thread.
         */
        private final Activity activity;
        /**
         * When set, the lyrics-shown event is not logged; the lyrics are still displayed.
         */
        private boolean suppressed;

        public LyricsUpdater(Activity activity) {
            super();
            this.activity = activity;
        }

        public void setSuppressed(boolean suppressed) {
            this.suppressed = suppressed;
        }

        @Override
        public void execute() {
            try {
                // Lyrics are shown only when the track has lyrics, they aren't restricted, the
                // status is OK and the fields are valid. A null track or lyrics throws and lands
                // in the outer catch, which hides the lyrics view.
                final ModelTrack track = getTrack();
                boolean hasLyrics = track.hasLyrics();
                boolean restricted = track.getLyrics().isRestricted();
                boolean isPartial = !track.initFields().isStatusOk();
                boolean lyricsReady = track.initFields() != null && track.initFields().isValid();
                if (!suppressed && mViewHolder != null && hasLyrics && !restricted && !isPartial && lyricsReady) {
                    // Unless suppressed, the track id is recorded and tracked before the UI
                    // update; trackLyricsShown still drops it if the activity isn't resumed.
                    mCurrentTrackId = track.initFields().getTrackId();
                    trackLyricsShown(mCurrentTrackId, false);
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mViewHolder != null) {
                            try {
                                if (hasLyrics && !restricted && !isPartial && lyricsReady) {
                                    int offset;

                                    // The offset is the subtitle length, or the track length when
                                    // the subtitle length is -1.
                                    if (track.getLyrics().getSubtitleLength() != -1) {
                                        offset = track.getLyrics().getSubtitleLength();
                                    } else {
                                        offset = track.initFields().getTrackLength();
                                    }
                                    // The controller is cleared before the whole lyrics body is
                                    // published in one call.
                                    screenController.reset();
                                    screenController.publishLine(track.getLyrics().getBody(),
                                            true, false, null, -1, offset);
                                    mViewHolder.starkView.setVisibility(View.VISIBLE);
                                } else if (mPlayerService != null) {
                                    mViewHolder.starkView.setVisibility(View.GONE);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            } catch (Exception e) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mViewHolder != null) {
                            mViewHolder.starkView.setVisibility(View.GONE);
                        }
                    }
                });
                AppLogger.errorWithThrowable("LyricsFletcherBundle", "Error showing lyrics on lockscreen", e);
            }
        }
    }

    /**
     * True on a fresh create until the first onStop; it suppresses tracking in LyricsUpdater and
     * blocks the forced tracking in onResume.
     */
    private boolean mJustCreated = false;

    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate.
     */
    private final static String LOCKSCREEN_JUST_CREATED = "LOCKSCREEN_JUST_CREATED";

    private final static String LOCKSCREEN_LAST_TRACK_ID = "LOCKSCREEN_LAST_TRACK_ID";

    private final static String LOCKSCREEN_CURRENT_TRACK_ID = "LOCKSCREEN_CURRENT_TRACK_ID";

    /**
     * Divided by 20 in resetControls, giving 200 ms snap-back animations.
     */
    private static final int CROSSFADE_ANIMATION_TIME = 4000;

    /**
     * 2000 ms before the seek controls hide again.
     */
    private final static int HIDE_CONTROLS_TIME = 1000 * 2;

    /**
     * mLastTrackId is the last id logged by trackLyricsShown, mCurrentTrackId the last track whose
     * lyrics were shown; -1 means none.
     */
    private long mLastTrackId = -1L, mCurrentTrackId = -1L;

    /**
     * Static, so it works without an activity instance.
     */
    public static boolean isLockscreenCreated(Context context) {
        // Synchronized on the class, like setLockscreenCreated; a null context reads as false.
        synchronized (LockScreenActivity.class) {
            if (context != null) {
                SharedPreferences sharedPreferences = context.getSharedPreferences(LOCKSCREEN_PREFS, ConfigManager.getPrefsMode());
                return sharedPreferences.getBoolean(LOCKSCREEN_CREATED_STATE, false);
            }
            return false;
        }
    }

    public static void setLockscreenCreated(Context context, boolean created) {
        synchronized (LockScreenActivity.class) {
            if (context != null) {
                SharedPreferences lockscreenPreferences = context.getSharedPreferences(LOCKSCREEN_PREFS, ConfigManager.getPrefsMode());
                SharedPreferences.Editor editor = lockscreenPreferences.edit();
                editor.putBoolean(LOCKSCREEN_CREATED_STATE, created);
                // commit writes synchronously, so the flag is stored when this returns.
                editor.commit();
            }
        }
    }

    /**
     * Track length in ms set by bindTrack; 0 until a track is bound, which makes every seek go to
     * 0.
     */
    private long mTrackDuration;

    // SlideTouchListener
    class SlideTouchListener implements View.OnTouchListener {

        /**
         * Y of the current drag's ACTION_DOWN; -1 after release or cancel so stray moves are
         * ignored.
         */
        float startY;
        /**
         * Last ratio computed in ACTION_MOVE, tested on ACTION_UP.
         */
        float lastRatio;

        /**
         * Drag distance in px for a full swipe; negative until the first touch computes it.
         */
        float threshold = -1;

        private void computeThreshold(Context context) {
            // 30% of the real screen height, capped at 300 dp converted by ViewUtils.dpToPx: a
            // 1920 px screen gives 576, kept whenever the converted 300 dp is larger.
            float screenHeight = ViewUtils.getRealScreenHeight(context);
            float t = screenHeight * 0.3f;
            float maxDp = 300;
            threshold = Math.min(t, ViewUtils.dpToPx(maxDp, context));
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (threshold < 0) {
                computeThreshold(v.getContext());
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // A new drag can't start while both snap-back animations from resetControls
                    // are running.
                    if (areAnimationsRunning())
                        return false;
                    startY = event.getY();
                    return true;
                }
                case MotionEvent.ACTION_MOVE: {
                    if (startY < 0)
                        return false;
                    // Only upward movement counts: start 1500, finger 1212 gives delta 288, and
                    // with threshold 576 the ratio is 0.5. The negative offset moves the lyrics
                    // view up.
                    float delta = Math.max(0, startY - event.getY());
                    float ratio = Math.min(1, Math.max(0, delta / threshold));
                    applySwipeOffset(ratio, -delta);

                    lastRatio = ratio;
                    return true;
                }
                case MotionEvent.ACTION_CANCEL: {
                    resetControls();
                    startY = -1;

                    return true;
                }
                case MotionEvent.ACTION_UP: {
                    startY = -1;
                    // Release past 80% completes the swipe at full offset and finishes; anything
                    // less snaps back.
                    if (lastRatio > 0.8) {
                        applySwipeOffset(1, -threshold);
                        messageHandler.sendEmptyMessage(MessageHandler.FINISH);
                    } else {
                        resetControls();
                    }
                    return true;
                }
                default:
                    break;
            }
            return false;
        }
    }

    /**
     * Set by resetControls and nulled when each animation ends or is cancelled.
     */
    ViewPropertyAnimator textAnimator, buttonAnimator;

    private boolean areAnimationsRunning() {
        // True only while both snap-back animations are in flight.
        return buttonAnimator != null && textAnimator != null;
    }

    private void setControlsVisible(boolean visible) {
        if (mViewHolder == null)
            return;
        // Showing makes the layout visible first so it can animate, arms the auto-hide and starts
        // the progress loop; hiding clears controlsVisible, which stops that loop.
        if (visible) {
            mViewHolder.seekBarLayout.setVisibility(View.VISIBLE);
            mViewHolder.controlsVisible = true;
            hideHandler.removeCallbacksAndMessages(null);
            hideHandler.postDelayedWeakly(new Runnable() {
                @Override
                public void run() {
                    setControlsVisible(false);
                }
            }, HIDE_CONTROLS_TIME);
            animateControlsVisibility(visible);
            startProgressUpdates();
        } else {
            animateControlsVisibility(false);
            mViewHolder.controlsVisible = false;

        }
    }

    /**
     * Holds the pending auto-hide; SeekBarListener reuses it to push the hide back during seeks.
     */
    private WeakHandler hideHandler = new WeakHandler();

    private void animateControlsVisibility(final boolean visible) {
        // These locals shadow the fields of the same names, so they don't count for
        // areAnimationsRunning. The text fades out as the seek bar fades in, and the reverse.
        ViewPropertyAnimator textAnimator = mViewHolder.textLayout.animate();
        textAnimator.alpha(visible ? 0 : 1);
        textAnimator.start();
        ViewPropertyAnimator buttonAnimator = mViewHolder.seekBarLayout.animate();
        buttonAnimator.alpha(visible ? 1 : 0);
        buttonAnimator.start();
        // A fresh spring per call drives the seek bar layout's scale, with the value when showing
        // and one minus it when hiding; at rest the scale snaps to 1 or 0 and visibility follows.
        SpringSystem springSystem = SpringSystem.create();
        Spring spring = springSystem.createSpring();
        spring.addListener(new SimpleSpringListener() {
                      @Override
                      public void onSpringUpdate(Spring spring) {
                          double value = spring.getCurrentValue();
                          float ratio = (float) value;
                          if (mViewHolder == null || mViewHolder.seekBarLayout == null)
                              return;
                          mViewHolder.seekBarLayout.setScaleX(visible ? ratio : 1 - ratio);
                          mViewHolder.seekBarLayout.setScaleY(visible ? ratio : 1 - ratio);
                          if (spring.isAtRest()) {
                              mViewHolder.seekBarLayout.setScaleX(visible ? 1 : 0);
                              mViewHolder.seekBarLayout.setScaleY(visible ? 1 : 0);
                              mViewHolder.seekBarLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
                          }
                      }
                  }
        );
        spring.setEndValue(visible ? 1 : 0);
    }

    private void applySwipeOffset(float ratio, float delta) {
        // Ratios outside 0 to 1 are ignored; SlideTouchListener already clamps to that range.
        if (ratio < 0 || ratio > 1)
            return;
        ViewHolder holder = null;
        try {
            holder = getViewHolder();
        } catch (ProfileException e) {
            e.printStackTrace();
            return;
        }
        // The top layout fades out over 70% of the swipe and the lyrics view over all of it, while
        // the top layout shrinks: at ratio 0.5 alpha is about 0.29, middle alpha 0.5, scale
        // 0.6875; at ratio 1 scale bottoms at 0.375. All three clamp to 0 to 1.
        float alpha = 1 - ratio * 100 / 70;
        float middleAlpha = 1 - ratio;

        float scale = 0.5f + 0.5f * (1 - ratio * 100 / 80);

        // The lyrics view moves 80% of the finger offset.
        float bgTransY = 0.8f * delta;

        alpha = Math.min(Math.max(alpha, 0), 1);
        middleAlpha = Math.min(Math.max(middleAlpha, 0), 1);
        scale = Math.min(Math.max(scale, 0), 1);

        holder.topLayout.setScaleY(scale);
        holder.topLayout.setScaleX(scale);
        holder.topLayout.setAlpha(alpha);

        holder.starkView.setAlpha(middleAlpha);
        holder.starkView.setTranslationY(bgTransY);
        // Past 30% of the swipe the lock button looks pressed.
        boolean makePressed = 1 - ratio < 0.7f;
        setButtonPressed(makePressed);
    }

    /**
     * Last state applied by setButtonPressed, so repeated calls with the same value start no
     * animation.
     */
    boolean pressed = false;


    private void setButtonPressed(boolean pressed) {
        if (this.pressed == pressed)
            return;
        ViewHolder holder = null;
        try {
            holder = getViewHolder();
        } catch (ProfileException e) {
            e.printStackTrace();
            return;
        }
        ViewPropertyAnimator butPropertyAnimator = holder.lockButton.animate();
        // Cancelling the running animation lets a quick reversal start from the current look.
        // Pivots sit at the center so the button grows around its middle: pressed animates in 100
        // ms to full alpha and 1.1 scale, released back to 0.5 alpha and scale 1.
        butPropertyAnimator.cancel();

        if (pressed) {
            holder.lockButton.setPivotX((float) (holder.lockButton.getWidth() * 0.5));
            holder.lockButton.setPivotY((float) (holder.lockButton.getHeight() * 0.5));
            butPropertyAnimator.setDuration(100);
            butPropertyAnimator.alpha(1);
            butPropertyAnimator.scaleY(1.1f);
            butPropertyAnimator.scaleX(1.1f);
        } else {
            holder.lockButton.setPivotX((float) (holder.lockButton.getWidth() * 0.5));
            holder.lockButton.setPivotY((float) (holder.lockButton.getHeight() * 0.5));
            butPropertyAnimator.setDuration(100);
            butPropertyAnimator.alpha(0.5f);
            butPropertyAnimator.scaleY(1);
            butPropertyAnimator.scaleX(1);
        }
        butPropertyAnimator.start();
        this.pressed = pressed;
    }

    private void resetControls() {
        ViewHolder holder = null;
        try {
            holder = getViewHolder();
        } catch (ProfileException e) {
            e.printStackTrace();
            return;
        }
        try {
            // Each reset cancels the previous one; the listeners null the fields so
            // areAnimationsRunning turns false once both finish.
            if (buttonAnimator != null)
                buttonAnimator.cancel();
            buttonAnimator = holder.topLayout.animate();
            buttonAnimator.alpha(1);
            buttonAnimator.scaleY(1);
            buttonAnimator.scaleX(1);

            buttonAnimator.setDuration(CROSSFADE_ANIMATION_TIME / 20);
            buttonAnimator.setInterpolator(new DecelerateInterpolator());
            buttonAnimator.setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    buttonAnimator = null;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                    buttonAnimator = null;
                }
            });
            buttonAnimator.start();
            if (textAnimator != null)
                textAnimator.cancel();
            textAnimator = holder.starkView.animate();
            textAnimator.alpha(1);
            textAnimator.translationY(0);
            textAnimator.setDuration(CROSSFADE_ANIMATION_TIME / 20);
            textAnimator.setInterpolator(new DecelerateInterpolator());
            textAnimator.setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    textAnimator = null;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                    textAnimator = null;
                }
            });
            textAnimator.start();
            // Also returns the lock button to its unpressed look.
            setButtonPressed(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void trackLyricsShown(long trackId, boolean force) {
        // Only positive ids are logged, and only while resumed; an id equal to the last logged is
        // skipped unless forced: after logging 42, a repeat 42 is dropped but a forced one is
        // logged.
        if (trackId > 0 && resumed && (force || trackId != mLastTrackId)) {
            mLastTrackId = trackId;

            // Track: lyrics showed
            AnalyticsHelper.logEvent(this, "i:lockscreen.lyrics.showed");
            String paramName = "version";
            String eventParamValue = "0";
            Bundle eventParams = new Bundle();
            eventParams.putString(paramName, eventParamValue);
            // The second analytics call sends a "version" parameter with value "0".
            AnalyticsHelper.trackEvent("lockscreen_lyrics_showed", eventParams);
        }
    }

    private void trackLockscreenClick() {
        AnalyticsHelper.logEvent(this, "i:lockscreen.click");
    }

    public ViewHolder getViewHolder() throws ProfileException {
        // Null before onCreate builds the holder and after onDestroy; callers catch the exception
        // and skip their work.
        if (mViewHolder == null) {
            throw new ProfileException();
        }
        return mViewHolder;
    }

}
