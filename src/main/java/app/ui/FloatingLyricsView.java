/*
 * Shows a track's title, artist and lyrics, taken from an Intent, in a view that the WindowManager
 * places over other apps. The view switches between a draggable bubble and a full-width lyrics
 * window. The constructor inflates the layout, reads settings and the intent and binds the text.
 * attachToWindow then adds the view, registers the dismiss receiver, requests ads and picks the
 * bubble or the window. updateFromIntent rebinds later intents, and dismissView tears everything
 * down. showBubble, expand and the drag handler all mutate the shared windowParams, and
 * updateWindow pushes those changes. The bubble position, window size and lyrics mode persist in a
 * private SharedPreferences file.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.NativeAd;
import com.landalor.android.model.MXMCoreLyrics;
import com.landalor.android.model.MXMCoreModelTrack;
import com.landalor.android.model.MXMCoreTrack;
import com.landalor.android.model.service.MXMServiceFloatingBubbles;
import com.landalor.android.util.lyrics.parser.LyricsLine;

/**
 * The floating lyrics window drawn over other apps (FloatingHelper.floatingWindow). It starts as a
 * draggable bubble; a tap opens the lyrics window with the track, its lyrics and the actions
 * (more menu, minimize, close). The track and lyrics come from the scrobbler's intent and follow
 * each updateFromIntent. The view is added to the WindowManager by attachToWindow and removed by
 * dismiss.
 */
@SuppressLint("ViewConstructor")
public class FloatingLyricsView extends FrameLayout implements FloatingMoreView.OnMoreItemListener {

    private static final String TAG = "FloatingLyricsView";
    /**
     * The bubble coordinates and display settings kept in this file survive the view being removed
     * and built again.
     */
    private static final String PREFS_NAME = "FloatingLyricsView_SHARED_PREFS";
    private static final String KEY_BUBBLE_X = "bubble_x";
    private static final String KEY_BUBBLE_Y = "bubble_y";
    private static final String KEY_FULL_SIZE = "full_size";
    private static final String KEY_LYRICS_COUNT = "lyrics_count";

    /** openWindow: the lyrics window, the more menu, the store. */
    public static final int WINDOW_LYRICS = 0;
    public static final int WINDOW_MENU = 1;
    public static final int WINDOW_STORE = 2;

    /**
     * The music ID feedback line of the window ("listening", "matching", ...).
     */
    public static class FeedbackView extends TextView {
        public FeedbackView(Context context) {
            super(context);
        }

        public boolean isVisible() {
            return getVisibility() == View.VISIBLE && isShown();
        }
    }

    /**
     * True while the lyrics window is shown, false for the bubble; the drag handler, collapse and
     * outside-touch handling all read it.
     */
    protected boolean isExpanded;
    protected boolean isAttached;

    private Intent intent;
    private MXMCoreTrack track;
    private MXMCoreLyrics lyrics;
    /**
     * Guards dismissView so teardown runs once; attachToWindow clears it after a successful add.
     */
    private boolean dismissed;
    /**
     * True while a music ID session is recording; pause moves a running session to paused, and
     * resumeRecording restarts it.
     */
    private boolean playing;
    private boolean paused;
    private boolean fullSize;
    private int lyricsCount;

    private WindowManager windowManager;
    private WindowManager.LayoutParams windowParams;
    private SharedPreferences preferences;
    private BroadcastReceiver dismissReceiver;

    private View bubbleLayout;
    private TextView bubbleMessage;
    private View windowLayout;
    private TextView titleView;
    private TextView artistView;
    private TextView lyricsView;
    private FeedbackView feedbackView;
    private FloatingActionsMenu menu;
    private FloatingAdsManager adsManager;
    private FooterAdsManager footerAdsManager;

    public FloatingLyricsView(Context context, Intent intent) {
        super(context);
        this.intent = intent;
        // With a null context the window manager and preferences stay null, so attachToWindow
        // returns without adding anything.
        if (context == null) {
            return;
        }
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        preferences = context.getSharedPreferences(PREFS_NAME, ConfigManager.getPrefsMode());
        LayoutInflater.from(context).inflate(R.layout.floating_lyrics_view, this, true);
        bubbleLayout = findViewById(R.id.floating_bubble);
        bubbleMessage = (TextView) findViewById(R.id.floating_bubble_message);
        windowLayout = findViewById(R.id.floating_window);
        titleView = (TextView) findViewById(R.id.floating_window_title);
        artistView = (TextView) findViewById(R.id.floating_window_artist);
        lyricsView = (TextView) findViewById(R.id.floating_window_lyrics);
        ((ImageView) findViewById(R.id.floating_bubble_icon)).setImageResource(R.drawable.notification_icon);
        ((ImageView) findViewById(R.id.floating_window_close)).setImageResource(R.drawable.notification_action_close);
        ((ImageView) findViewById(R.id.floating_window_more)).setImageResource(R.drawable.notification_action_settings);
        ((ImageView) findViewById(R.id.floating_window_musicid)).setImageResource(R.drawable.notification_action_musicid);
        feedbackView = new FeedbackView(context);
        feedbackView.setVisibility(View.GONE);
        ((ViewGroup) findViewById(R.id.floating_window_feedback_container)).addView(feedbackView);
        // The ad managers exist only when ads may be shown; requestAds and dismissView check
        // adsManager before using either manager.
        if (canShowAds()) {
            setupAds(context);
        }

        applySettings();
        setupListeners();
        setupTouch();
        // readIntent must run before bindTrack, which reads the track and lyrics it sets.
        readIntent(intent);
        bindTrack();
    }

    // ---- settings, listeners, receivers

    /** Reads the window's display settings (size and lyrics mode) and the theme. */
    protected synchronized void applySettings() {
        fullSize = preferences.getBoolean(KEY_FULL_SIZE, false);
        // With nothing stored, 2 means full mode with all lyric lines.
        lyricsCount = preferences.getInt(KEY_LYRICS_COUNT, 2);
        FloatingTheme theme = FloatingHelper.UserPrefs.getTheme(getContext());
        if (theme != null && windowLayout != null) {
            windowLayout.setBackground(theme.getBackground());
            titleView.setTextColor(theme.getTitleColor());
            artistView.setTextColor(theme.getTitleColor());
            // The lyrics colour is a resource id resolved through ColorUtils, while the title
            // colours are used as given.
            lyricsView.setTextColor(ColorUtils.getColor(getContext(), theme.getLyricsColor()));
        }
        setKeepScreenOn(FloatingHelper.UserPrefs.isKeepScreen(getContext()));
        if (windowLayout != null) {
            // Compact mode (count 1) clamps the lyrics to one line; any other count leaves them
            // unlimited.
            lyricsView.setMaxLines(lyricsCount == 1 ? 1 : Integer.MAX_VALUE);
        }
    }

    protected void setupListeners() {
        findViewById(R.id.floating_bubble).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onShowClicked();
            }
        });
        findViewById(R.id.floating_window_minimize).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                collapse();
            }
        });
        findViewById(R.id.floating_window_close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.logFloatingEvent("floating", "window", "close", null);
                // Closing goes through FloatingHelper.hide rather than calling dismiss here
                // directly.
                FloatingHelper.hide(getContext());
            }
        });
        findViewById(R.id.floating_window_more).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openWindow(WINDOW_MENU);
            }
        });
        findViewById(R.id.floating_window_musicid).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openMusicId();
            }
        });
    }

    private float downRawX, downRawY;
    private int downX, downY;
    private boolean dragging;

    /** Makes the bubble draggable: it follows the finger and keeps its place. */
    public void setupTouch() {
        // Movement smaller than the touch slop still counts as a tap on the bubble.
        final int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        bubbleLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Dragging works only while the bubble is shown and attachToWindow has created
                // windowParams.
                if (!isDraggable() || windowParams == null || isExpanded) return false;
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downRawX = event.getRawX();
                        downRawY = event.getRawY();
                        downX = windowParams.x;
                        downY = windowParams.y;
                        dragging = false;
                        // Returning false on DOWN lets the bubble's click listener still get a
                        // tap; the handler takes over only once a drag starts.
                        return false;
                    case MotionEvent.ACTION_MOVE:
                        float dx = event.getRawX() - downRawX;
                        float dy = event.getRawY() - downRawY;
                        // Example: with a 16 px slop, a move of 10,10 gives about 14.1 px and is
                        // no drag yet; 12,12 gives about 17 px, and the window then jumps the
                        // whole offset from the down point.
                        if (!dragging && Math.hypot(dx, dy) > touchSlop) dragging = true;
                        if (dragging) {
                            // Raw screen coordinates are used because the view itself moves; the
                            // new position is the window position at DOWN plus the finger's
                            // offset.
                            windowParams.x = downX + (int) dx;
                            windowParams.y = downY + (int) dy;
                            updateWindow();
                            return true;
                        }
                        return false;
                    case MotionEvent.ACTION_UP:
                        if (dragging) {
                            dragging = false;
                            // The position is saved only when a drag ends; showBubble and
                            // attachToWindow read it back.
                            preferences.edit().putInt(KEY_BUBBLE_X, windowParams.x).putInt(KEY_BUBBLE_Y, windowParams.y).apply();
                            return true;
                        }
                        return false;
                    default:
                        return false;
                }
            }
        });
    }

    /** Listens for the request to close the floating lyrics (notification close action). */
    protected void registerReceivers() {
        // Keeps at most one receiver; a second call does nothing.
        if (dismissReceiver != null) return;
        dismissReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                FloatingHelper.hide(context);
            }
        };
        try {
            getContext().registerReceiver(dismissReceiver, new IntentFilter("scrobbler_dismiss_floating_now"));
        } catch (Exception e) {
            AppLogger.errorWithThrowable(TAG, "Cannot register the dismiss receiver", e);
            // Reset to null on failure so unregisterReceivers skips it and a later call can try
            // again.
            dismissReceiver = null;
        }
    }

    private void unregisterReceivers() {
        if (dismissReceiver != null) {
            try {
                getContext().unregisterReceiver(dismissReceiver);
            } catch (Exception e) {
                AppLogger.warn(TAG, "Dismiss receiver was not registered");
            }
            // Cleared even if unregistering threw, so registerReceivers can register a fresh
            // receiver.
            dismissReceiver = null;
        }
    }

    protected boolean isDraggable() {
        return true;
    }

    // ---- window

    /** Adds the view to the window, as bubble or (reopened minimized or not) as window. */
    public void attachToWindow() {
        if (isAttached || windowManager == null) return;
        // From API 26 overlays from apps must use TYPE_APPLICATION_OVERLAY. NOT_FOCUSABLE leaves
        // key input with the app below, WATCH_OUTSIDE_TOUCH delivers the ACTION_OUTSIDE that
        // dispatchTouchEvent uses, and LAYOUT_NO_LIMITS lets the view extend past the screen
        // edges.
        windowParams = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        windowParams.gravity = Gravity.TOP | Gravity.LEFT;
        windowParams.x = preferences.getInt(KEY_BUBBLE_X, 0);
        // With no saved position the bubble starts at the left edge, a third of the way down; on a
        // 1920 px display, y is 640.
        windowParams.y = preferences.getInt(KEY_BUBBLE_Y, getScreenHeight() / 3);
        try {
            windowManager.addView(this, windowParams);
            isAttached = true;
            dismissed = false;
        } catch (Exception e) {
            AppLogger.errorWithThrowable(TAG, "Cannot add the floating lyrics to the window", e);
            // If the add throws, isAttached stays false and the view counts as dismissed, so no
            // receiver or ad request is set up.
            dismissed = true;
            return;
        }
        registerReceivers();
        requestAds();
        boolean minimized = intent != null && intent.getBooleanExtra("reopenMinimized", false);
        // Opens straight as the lyrics window only when the intent carries lyrics and does not ask
        // to reopen minimized.
        if (minimized || intent == null || intent.getParcelableExtra("MXMSDKLyrics.PARAM_NAME_OBJECT") == null) {
            showBubble();
        } else {
            expand();
        }
        sendTrackingPixel();
    }

    private void updateWindow() {
        // Does nothing until the view is attached; every position or size change reaches the
        // screen through here.
        if (isAttached && windowManager != null && windowParams != null) {
            try {
                windowManager.updateViewLayout(this, windowParams);
            } catch (Exception e) {
                AppLogger.errorWithThrowable(TAG, "Cannot update the floating window", e);
            }
        }
    }

    private void showBubble() {
        isExpanded = false;
        bubbleLayout.setVisibility(View.VISIBLE);
        windowLayout.setVisibility(View.GONE);
        if (windowParams != null) {
            windowParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            windowParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // The bubble stays not focusable. expand leaves the flags untouched, so the window
            // keeps the flags set here and in attachToWindow.
            windowParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            // Restores the last dragged position, falling back to the current coordinates when
            // none was saved.
            windowParams.x = preferences.getInt(KEY_BUBBLE_X, windowParams.x);
            windowParams.y = preferences.getInt(KEY_BUBBLE_Y, windowParams.y);
            updateWindow();
        }
    }

    private void expand() {
        isExpanded = true;
        bubbleLayout.setVisibility(View.GONE);
        windowLayout.setVisibility(View.VISIBLE);
        if (windowParams != null) {
            windowParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            // Full-size mode takes the whole screen; otherwise the window takes half the display,
            // 960 px on a 1920 px screen. It is pinned at 0,0, and the bubble's place is restored
            // from preferences on collapse.
            windowParams.height = fullSize ? ViewGroup.LayoutParams.MATCH_PARENT : getScreenHeight() / 2;
            windowParams.x = 0;
            windowParams.y = 0;
            updateWindow();
        }
    }

    /** A tap on the bubble opens the lyrics window. */
    protected void onShowClicked() {
        AnalyticsHelper.logFloatingEvent("floating", "bubble", "open", null);
        expand();
    }

    /** Back to the bubble. */
    public void collapse() {
        if (isExpanded) {
            showBubble();
        }
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    public boolean isFullSize() {
        return fullSize;
    }

    public void setFullSize(boolean fullSize) {
        this.fullSize = fullSize;
        preferences.edit().putBoolean(KEY_FULL_SIZE, fullSize).apply();
        // Calling expand again applies the new height at once.
        if (isExpanded) expand();
    }

    /** 1 in compact mode (one line of lyrics), 2 in full mode. */
    public int getLyricsCount() {
        return lyricsCount;
    }

    public void setLyricsCount(int count) {
        lyricsCount = count;
        preferences.edit().putInt(KEY_LYRICS_COUNT, count).apply();
        // applySettings reads the count back from preferences, which apply updates in memory at
        // once, and resets the lyrics' line limit.
        applySettings();
    }

    /** True while the window is on screen (not dismissed and not hidden). */
    public boolean isFloatingVisible() {
        return isAttached && !dismissed && getVisibility() == View.VISIBLE;
    }

    /**
     * Opens one of the window's parts: WINDOW_LYRICS, WINDOW_MENU (the more menu) or WINDOW_STORE
     * (the premium store, which takes the user out of the floating window).
     */
    public void openWindow(int which) {
        switch (which) {
            case WINDOW_MENU:
                // A new menu is built each time; the field keeps the last one so onItemSelected
                // can hide it. The favourite state is read only when the menu is built.
                menu = new FloatingActionsMenu(this, this);
                menu.setIsFavorited(track != null && track.isStarred());
                menu.show();
                break;
            case WINDOW_STORE:
                // Collapses first so the window does not cover the store. NEW_TASK is needed
                // because the view's context is not an activity.
                collapse();
                Intent store = new Intent(getContext(), StoreActivity.class);
                store.putExtra("fromFloating", true);
                store.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ViewUtils.startActivitySafely(getContext(), store);
                break;
            default:
                expand();
                break;
        }
    }

    /** Closes the window (and, with removeFromWindow, takes it off the screen). */
    public void dismiss(boolean removeFromWindow) {
        dismissView(removeFromWindow, false);
    }

    /**
     * Ends the window: stops a running music ID, unregisters its receivers and, when asked,
     * removes it from the WindowManager. keepAlive leaves the scrobbler's floating session open.
     */
    public void dismissView(boolean removeFromWindow, boolean keepAlive) {
        // Later calls return here until a successful attachToWindow clears the flag.
        if (dismissed) return;
        dismissed = true;
        // A running music ID session is stopped before the receivers are unregistered.
        if (playing) {
            stopMusicIdSession();
        }
        unregisterReceivers();
        if (adsManager != null) {
            adsManager.destroy();
            footerAdsManager.release();
        }
        // Without removeFromWindow the view stays in the WindowManager, but resetState still
        // clears isAttached because dismissed is now true.
        if (removeFromWindow && isAttached && windowManager != null) {
            try {
                windowManager.removeViewImmediate(this);
            } catch (Exception e) {
                AppLogger.warn(TAG, "Floating window was not attached");
            }
            isAttached = false;
        }
        if (!keepAlive) {
            FloatingHelper.ForegroundNotifier.setFloatingVisible(getContext(), true);
        }
        resetState();
    }

    public boolean isDismissed() {
        return dismissed;
    }

    public void resetState() {
        isExpanded = false;
        // When dismissed is true, as it always is when reached from dismissView, isAttached ends
        // false; otherwise it keeps its value.
        isAttached = isAttached && !dismissed;
        playing = false;
        paused = false;
    }

    public int getScreenWidth() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    public int getScreenHeight() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs expand again after a rotation so the half-screen height is recomputed from the new
        // display metrics.
        if (isExpanded) expand();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A touch outside an open window minimizes it.
        if (ev.getAction() == MotionEvent.ACTION_OUTSIDE && isExpanded
                && FloatingHelper.UserPrefs.isSmartMinimize(getContext())) {
            // This happens only when the smart-minimize preference is on; the event is consumed.
            collapse();
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    // ---- content

    private void readIntent(Intent intent) {
        // Without extras, the track and lyrics keep their previous values; with extras, a missing
        // or wrongly typed object sets the field to null.
        if (intent == null || intent.getExtras() == null) return;
        Parcelable t = intent.getParcelableExtra("MXMCoreTrack.PARAM_NAME_OBJECT");
        track = t instanceof MXMCoreTrack ? (MXMCoreTrack) t : null;
        Parcelable l = intent.getParcelableExtra("MXMSDKLyrics.PARAM_NAME_OBJECT");
        lyrics = l instanceof MXMCoreLyrics ? (MXMCoreLyrics) l : null;
    }

    private void bindTrack() {
        if (titleView == null) return;
        // Without a track object, the plain trackName and artistName extras are used; an empty
        // result shows the unknown-name strings.
        String title = track != null ? track.getTrackName() : intent != null ? intent.getStringExtra("trackName") : null;
        String artist = track != null ? track.getArtistName() : intent != null ? intent.getStringExtra("artistName") : null;
        titleView.setText(TextUtils.isEmpty(title) ? getContext().getString(R.string.unknown_track_name) : title);
        artistView.setText(TextUtils.isEmpty(artist) ? getContext().getString(R.string.unknown_artist_name) : artist);
        String body = lyrics != null ? lyrics.getBody() : null;
        // Synced lyrics come as the subtitle's timed lines: their texts, as the player parses them.
        LyricsParser parser = new LyricsParser();
        // Only tracks with subtitles are parsed. The length is the lyrics' subtitle length, or the
        // track length when that is -1. If parsing fails, the raw body is shown.
        if (body != null && track != null && track.hasSubtitles() && parser.parseLyrics(body,
                lyrics.getSubtitleLength() != -1 ? lyrics.getSubtitleLength() : track.getTrackLength(), false)) {
            StringBuilder lines = new StringBuilder();
            // Joins the line texts with newlines, with no leading separator.
            for (LyricsLine line : parser.getLines()) lines.append(lines.length() > 0 ? "\n" : "").append(line.text);
            body = lines.toString();
        }
        lyricsView.setText(body != null ? body : "");
        // The bubble shows the title, or nothing when there is none.
        bubbleMessage.setText(TextUtils.isEmpty(title) ? "" : title);
    }

    /** Shows the track and lyrics of a new scrobbler intent. */
    public void updateFromIntent(Intent intent) {
        this.intent = intent;
        readIntent(intent);
        bindTrack();
        // Every update sends the tracking pixel again and asks for new ads.
        sendTrackingPixel();
        requestAds();
    }

    /** Applies changed settings (FloatingHelper.UserPrefs) to the open window. */
    public void refresh() {
        if (titleView == null) return;
        applySettings();
        bindTrack();
    }

    /** Reports the shown lyrics to the tracking pixel, once per track. */
    protected synchronized void sendTrackingPixel() {
        // Needs both a track and lyrics; without either, nothing is sent.
        if (track == null || lyrics == null) return;
        MXMCoreModelTrack modelTrack = new MXMCoreModelTrack();
        modelTrack.setTrack(track);
        modelTrack.setLyrics(lyrics);
        TrackingPixelManager manager = TrackingPixelManager.getInstance(getContext());
        if (manager != null) {
            manager.trackEvent(modelTrack, "t:lyrics.scrobbler");
        }
    }

    /** The window opened on behalf of the Ultron notification rather than of a player. */
    public boolean isUltron() {
        return intent != null && "com.mxm.ultron".equals(intent.getStringExtra("app_package"));
    }

    public boolean canShowAds() {
        return InappHelper.shouldShowAds(getContext());
    }

    /**
     * The window's ads, with the floating bubbles config: the bubble's native ad
     * (FloatingAdsManager) above the lyrics, when its rules allow it, and the ad footer
     * (FooterAdsManager) below them. Without a fill neither shows anything.
     */
    private void setupAds(Context context) {
        MXMServiceFloatingBubbles config = ConfigManager.getFloatingBubblesConfig();
        final ViewGroup adLayout = (ViewGroup) findViewById(R.id.floating_window_ad);
        adsManager = new FloatingAdsManager(context, config, null);
        adsManager.setListener(new FloatingAdsManager.AdListener() {
            /** FloatingAdsManager hands a loaded ad on here (and a click to onAdLoaded). */
            @Override
            public void onAdClicked(Object ad) {
                // Each ad is checked against the synced state and the player package; when
                // shouldShowAd refuses or no view is built, the current ad layout stays as it was.
                boolean synced = track != null && track.hasSubtitles();
                String player = intent != null ? intent.getStringExtra("app_package") : null;
                View adView = adsManager.shouldShowAd(false, synced, 0, player) ? adsManager.createAdView(getContext(), (NativeAd) ad) : null;
                if (adView != null) {
                    // Replaces any earlier ad view before showing the new one.
                    adLayout.removeAllViews();
                    adLayout.addView(adView);
                    adLayout.setVisibility(View.VISIBLE);
                    adsManager.onAdShowed(ad);
                }
            }

            @Override
            public void onAdLoaded(Object ad) {
            }

            @Override
            public void onAdError(Object error, Object ad) {
                adLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAdClosed() {
                adLayout.setVisibility(View.GONE);
            }
        });
        // The footer ads live inside the window layout, in the footer_ads container.
        footerAdsManager = new FooterAdsManager(context, config, (ViewGroup) windowLayout, R.id.floating_window_footer_ads, -1, null, null);
    }

    /** Asks for the window's ads while the server's config turns the floating ads on. */
    private void requestAds() {
        // Both managers are asked together, only when the ads were set up and the config enables
        // bubble ads.
        if (adsManager != null && adsManager.isBubbleAdsEnabled()) {
            adsManager.requestAd();
            footerAdsManager.refresh();
        }
    }

    public void setMinimizedMessage(String message) {
        if (bubbleMessage != null) bubbleMessage.setText(message);
        // The feedback line takes the message only during a music ID session.
        if (feedbackView != null && playing) feedbackView.setText(message);
    }

    public FeedbackView getFeedbackView() {
        return feedbackView;
    }

    // ---- music ID

    /** True while a music ID session of the window is recording. */
    public boolean isPlaying() {
        return playing;
    }

    /** Starts identifying the song that plays (the app asks for the microphone if needed). */
    public void openMusicId() {
        // Without the microphone permission, the permission screen opens and playing is left
        // unchanged.
        if (!PermissionsHelper.hasPermission(getContext(), android.Manifest.permission.RECORD_AUDIO)) {
            Intent request = new Intent(getContext(), RecordAudioPermissionActivity.class);
            request.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ViewUtils.startActivitySafely(getContext(), request);
            return;
        }
        playing = true;
        paused = false;
        // Expands so the feedback line is visible.
        if (!isExpanded) expand();
        feedbackView.setText(R.string.appwidget_musicid_listening);
        feedbackView.setVisibility(View.VISIBLE);
        FloatingHelper.setMusicIdActive(getContext(), false);
    }

    /** Stops the window's music ID session (FloatingHelper ends the service side). */
    public void stopMusicIdSession() {
        playing = false;
        if (feedbackView != null) {
            feedbackView.setVisibility(View.GONE);
        }
    }

    /** The microphone request is on screen: recording waits. */
    public void pause() {
        paused = true;
        // Hands the session to FloatingHelper and clears playing; paused stays set so
        // resumeRecording calls openMusicId again.
        if (playing) {
            FloatingHelper.setMusicIdActive(getContext(), true);
            playing = false;
        }
    }

    /** Recording may go on (the permission screen is handled). */
    public void resumeRecording() {
        // Only a session that pause interrupted is restarted.
        if (paused) {
            paused = false;
            openMusicId();
        }
    }

    public void showPermissionDenied() {
        // Stops the session first, then shows the denial message, which stays visible.
        stopMusicIdSession();
        if (feedbackView != null) {
            feedbackView.setText(R.string.permission_denied_musicid_message);
            feedbackView.setVisibility(View.VISIBLE);
        }
    }

    // ---- actions

    public void share() {
        if (track == null) return;
        AnalyticsHelper.logFloatingEvent("floating", "menu", "share", null);
        // Collapses before sharing so the share screen is not covered.
        collapse();
        ShareManager.shareTrack(getContext(), "", track);
    }

    /**
     * Adds the track to the favourites or removes it; without an account past the free limit the
     * sign-in screen opens instead.
     */
    public void toggleFavourites() {
        if (track == null) return;
        AnalyticsHelper.logFloatingEvent("floating", "menu", "favourites", null);
        Context context = getContext();
        // Without a selected account, the sign-in screen opens and the track is left unchanged.
        if (!UserAccountManager.hasSelectedAccount(context)) {
            collapse();
            Intent login = new Intent(context, LoginActivity.class);
            login.putExtra("fromFloating", true);
            login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            ViewUtils.startActivitySafely(context, login);
            return;
        }
        // Flips the state, stamping the current time when starring and 0 when unstarring. The
        // in-memory track and the crowd profile are updated before the provider, so if the
        // provider write fails only a log entry records it, and the toast still shows.
        boolean star = !track.isStarred();
        long time = star ? System.currentTimeMillis() : 0;
        track.setStarred(star, time);
        if (star) {
            CrowdProfileHelper.addFavourite(context, track.getTrackId());
        } else {
            CrowdProfileHelper.removeFavourite(context, track.getTrackId());
        }
        ContentValues values = new ContentValues();
        values.put("track_starred", star ? 1 : 0);
        values.put("track_starred_timestamp", time);
        try {
            context.getContentResolver().update(MusixmatchContract.TracksTable.buildTrackUri(null, String.valueOf(track.getTrackId())), values, null, null);
        } catch (Exception e) {
            AppLogger.errorWithThrowable(TAG, "Cannot store the favourite", e);
        }
        Toast.makeText(context, star ? R.string.fragment_lyrics_lyrics_added_to_favorites : R.string.fragment_lyrics_lyrics_removed_from_favorites,
                Toast.LENGTH_SHORT).show();
    }

    /** The items of the more menu (FloatingMoreView). */
    @Override
    public void onItemSelected(int item) {
        // The menu is closed before any action runs.
        if (menu != null) {
            menu.hide();
        }
        // 0 opens the store, 2 toggles the favourite, 3 opens the track, 5 shares, 7 starts music
        // ID and 8 opens the settings; any other number, such as 1, 4 or 6, opens the track like
        // 3.
        switch (item) {
            case 0:
                openWindow(WINDOW_STORE);
                break;
            case 2:
                toggleFavourites();
                break;
            case 3:
                FloatingHelper.openTrack(getContext());
                break;
            case 5:
                share();
                break;
            case 7:
                openMusicId();
                break;
            case 8:
                collapse();
                Intent settings = new Intent(getContext(), FloatingLyricsOptionsActivity.class);
                settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ViewUtils.startActivitySafely(getContext(), settings);
                break;
            default:
                FloatingHelper.openTrack(getContext());
                break;
        }
    }
}
