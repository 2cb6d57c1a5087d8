/*
 * Tracks lyrics views in two stages on the main looper. trackEvent posts a track to the tzero
 * handler, which sends immediate analytics and translation events and then schedules a copy of the
 * message on the real handler after getDelayMs. Unless that copy is paused, reset or deduplicated,
 * the real handler sends the view events and loads the lyrics tracking pixel, either through
 * LockscreenTracker or a JavaScript-enabled WebView. pendingMessage keeps the scheduled copy, so
 * pauseDelayedPixel can drop the delivery and resumeDelayedPixel can restart its full delay.
 * Repeats are suppressed by the last "trackId#lyricsId" key each stage saw and by a per-track
 * uniqueness window measured from the in-memory time of the last real tracking.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.util.LongSparseArray;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.landalor.android.model.MXMCoreModelTrack;
import com.landalor.android.model.MXMTranslationsList;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class TrackingPixelManager {

    final private static String TAG = "TrackingPixelManager";

    /**
     * Shared instance, created on the first getInstance call that receives a non-null context.
     */
    public static TrackingPixelManager instance;

    /**
     * Message plumbing shared by both stages: sendTrack packs a track and its online state into a
     * Bundle, handleMessage unpacks and validates it, and subclasses act in onTrackMessage.
     */
    abstract class TrackingHandler extends Handler {
        /**
         * Both handlers prefix their keys with TzeroTrackingHandler's class name, so a message
         * copied from the tzero stage reads back unchanged in the real stage.
         */
        protected final String extraFrom = TzeroTrackingHandler.class.getName() + ".EXTRA_FROM";
        protected final String extraTrack = TzeroTrackingHandler.class.getName() + ".EXTRA_TRACK";
        protected final String extraIsOnline = TzeroTrackingHandler.class.getName() + ".EXTRA_IS_ONLINE";

        /**
         * Both handlers use what 0, and handleMessage drops any message with another what value.
         */
        protected int messageWhat = 0;


        public TrackingHandler(Looper looper) {
            super(looper);
        }

        public void sendTrack(MXMCoreModelTrack trackInfo, String from) {
            if (trackInfo == null) return;

            // obj is set so that handleMessage's non-null obj check passes; the track itself is
            // read back from the Bundle.
            Message msg = this.obtainMessage(messageWhat);
            msg.obj = trackInfo;

            final Bundle bundleMsgObj = new Bundle();
            bundleMsgObj.putParcelable(extraTrack, trackInfo);
            // The online state is sampled at send time, not when the pixel fires, and defaults to
            // true when the context is gone.
            bundleMsgObj.putBoolean(extraIsOnline, (contextRef != null && contextRef.get() != null) ? NetworkUtils.isNetworkConnected(contextRef.get()) : true);
            if (from != null) bundleMsgObj.putString(extraFrom, from);

            msg.setData(bundleMsgObj);

            this.sendMessage(msg);
        }

        /**
         * Builds a log label such as "Song - Artist", from:t:lyrics.player, reading only the
         * Bundle.
         */
        public String describeMessage(Message msg) {
            MXMCoreModelTrack trackInfo = msg.getData().getParcelable(extraTrack);
            String from = msg.getData().getString(extraFrom);

            if (trackInfo != null && trackInfo.getTrack() != null) {
                return "\"" + trackInfo.getTrack().getTrackName() + " - " + trackInfo.getTrack().getArtistName() + "\", from:" + from;
            }

            return "null model or track, from: " + from;
        }

        @Override
        public synchronized void handleMessage(Message msg) {
            // Drops messages with another what, a null obj, or a track missing its track or lyrics
            // part, so onTrackMessage can call getTrack and getLyrics without checks.
            if (msg.what != messageWhat || msg.obj == null) return;

            final MXMCoreModelTrack trackInfo = msg.getData().getParcelable(extraTrack);
            String from = msg.getData().getString(extraFrom);
            boolean isOnline = msg.getData().getBoolean(extraIsOnline);

            if (trackInfo == null || trackInfo.getTrack() == null || trackInfo.getLyrics() == null) return;

            onTrackMessage(msg, trackInfo, from, isOnline);
        }

        protected abstract void onTrackMessage(Message msg, MXMCoreModelTrack trackInfo, String from, boolean isOnline);
    }

    /**
     * Second stage, which runs when a delayed copy queued by TzeroTrackingHandler fires: it sends
     * view events, loads the pixel, then records the track as tracked.
     */
    class RealTrackingHandler extends TrackingHandler {
        public RealTrackingHandler(Looper looper) {
            super(looper);
        }

        @Override
        protected synchronized void onTrackMessage(Message msg, MXMCoreModelTrack trackInfo, String from, boolean isOnline) {
            // Without a live context nothing is sent and nothing is recorded, so the track stays
            // eligible.
            if (contextRef == null || contextRef.get() == null) return;

            AppLogger.debug(TAG, "----------REAL-------------");

            String newLyricsTrackedID = buildTrackKey(trackInfo.getTrack().getTrackId(), trackInfo.getLyrics().getLyricsId());

            // A key equal to the previous real tracking stops here, before the window check; the
            // key includes the lyrics id, so new lyrics for the same track get past this check.
            if (lastRealTrackedId != null && lastRealTrackedId.equals(newLyricsTrackedID)) {
                AppLogger.debug(TAG, "Real tracking: same of last song Exiting!");
                return;
            }

            AppLogger.debug(TAG, "Real tracking newLyricsTrackedID: " + newLyricsTrackedID);
            AppLogger.debug(TAG, "Real tracking from " + from + ": " + trackInfo.getTrack().getTrackName());

            // We track the show lyrics only if it's outside the uniqueness window.
            if (!isUniquenessWindowExpired(contextRef.get(), trackInfo)) {
                AppLogger.debug(TAG, "Already tracked (uniqueness window of " + getUniquenessWindowMs(TrackingContext.ALL) + " ms.), avoid enqueue tracking pixel");
                return;
            }

            // Tracking events go out only for the five known sources while the context is alive;
            // resolveEvent maps spotifyEvent to scrobblerEvent, so both count as scrobbler views.
            if (!TextUtils.isEmpty(from) &&
                    (from.equals(playerEvent) || from.equals(scrobblerEvent) || from.equals(spotifyEvent) || from.equals(videoEvent)|| from.equals(lockscreenEvent)) &&
                    contextRef != null &&
                    contextRef.get() != null) {
                AppLogger.debug(TAG, "Tracking t: event from: " + resolveEvent(from));
                // Because && binds tighter than ||, player views get extra params only when
                // isExtraTrackingEnabled, and spotifyEvent always asks for them; in this class
                // getExtraParams returns null.
                HashMap<String, String> tParams = (from.equals(playerEvent) && isExtraTrackingEnabled() || from.equals(spotifyEvent)) ? getExtraParams(contextRef.get()) : null;

                AnalyticsHelper2.sendTrackingEvent(contextRef.get(), resolveEvent(from), tParams);
            }

            // These two view events go out for any source, including unknown ones, which
            // resolveSource labels undefined; view_type comes from the online state captured in
            // sendTrack.
            final Bundle eventDataBundle = new Bundle();
            eventDataBundle.putString(contextKey, resolveSource(from));
            eventDataBundle.putString(viewTypeKey, isOnline ? onlineViewType : offlineViewType);
            AnalyticsHelper2.sendFacebookEvent(lyricsEventPrefix, eventDataBundle);
            AnalyticsHelper2.sendEvent(lyricsEventPrefix, resolveSource(from), isOnline ? onlineViewType : offlineViewType, null);

            // lockscreen
            if (TextUtils.equals(from, "t:lyrics.lockscreen")) {
                // Lockscreen views never use the WebView: only a non-blank pixel URL is passed to
                // LockscreenTracker, together with the track key.
                if (!StringHelper.isBlank(trackInfo.getLyrics().getPixelTrackingUrl())) {
                    LockscreenTracker.trackPixel(contextRef.get(), trackInfo.getLyrics().getPixelTrackingUrl(), newLyricsTrackedID);
                }
            } else {
                // The WebView can be null if an earlier creation failed or was skipped, so
                // creation is retried before each WebView pixel.
                ensureWebView();

                // Returning here leaves pendingMessage set and the track unmarked, so a later
                // resumeDelayedPixel or event can try again.
                if(trackingWebView == null) return;

                // The pixel URL takes precedence over the HTML URL; if both are blank nothing
                // loads, but the track is still marked below.
                if (!StringHelper.isBlank(trackInfo.getLyrics().getPixelTrackingUrl())) {
                    trackingWebView.loadUrl(trackInfo.getLyrics().getPixelTrackingUrl());
                } else if (!StringHelper.isBlank(trackInfo.getLyrics().getHtmlTrackingUrl())) {
                    // The HTML tracking URL itself is not loaded; buildLyricsHtml supplies the
                    // page, which is loaded under a fixed base URL.
                    trackingWebView.loadDataWithBaseURL("http://tracking.example/", trackInfo.buildLyricsHtml(), "text/html", "utf-8", null);
                }
            }

            // Clearing this means a later resumeDelayedPixel cannot fire the same pixel again.
            pendingMessage = null;

            // Starts the uniqueness window for this trackId and stores the key; both stages check
            // these before the next pixel.
            markTracked(contextRef.get(), trackInfo);
            lastRealTrackedId = newLyricsTrackedID;
        }
    }
    /**
     * Key of the last track seen by the tzero stage; it is set even when no pixel gets queued.
     */
    private String lastTrackedId = null;
    /**
     * Key of the last track whose real stage ran to completion.
     */
    private String lastRealTrackedId = null;
    /**
     * translationShown and lastLanguage let the tzero stage resend the translation event for a
     * repeated track when the app language changes or no event was handled yet.
     */
    private boolean translationShown;
    private String lastLanguage;


    /**
     * First stage, which runs for every trackEvent: it sends the immediate tzero and translation
     * events, then queues the delayed real stage.
     */
    class TzeroTrackingHandler extends TrackingHandler {

        public TzeroTrackingHandler(Looper looper) {
            super(looper);
        }

        protected void onTrackMessage(Message msg, MXMCoreModelTrack trackInfo, String from, boolean isOnline) {
            // Instrumental tracks also cancel any pixel still pending from an earlier track, and
            // leave lastTrackedId unchanged.
            if (trackInfo.getTrack().isInstrumental()) {
                AppLogger.debug(TAG, "----------TZERO------------");
                AppLogger.debug(TAG, "TZERO IGNORING tracking of song with trackId " + trackInfo.getTrack().getTrackId() + " bacause it's an INSTRUMENTAL SONG");
                resetDelayedPixel();
                return;
            }
            String newLyricsTrackedID = buildTrackKey(trackInfo.getTrack().getTrackId(), trackInfo.getLyrics().getLyricsId());

            String printOldId = lastTrackedId != null ? lastTrackedId : "null";
            // A repeated key sends no tzero events, only the translation event when the current
            // language differs from lastLanguage or none was shown; the pixel is still requeued
            // below if the window allows.
            if (lastTrackedId != null && lastTrackedId.equals(newLyricsTrackedID)) {
                AppLogger.debug(TAG, "TZERO Same of last song!");
                if (!TranslationsHelper.getCurrentLanguage(contextRef.get()).equals(lastLanguage) || !translationShown) {
                    AppLogger.debug(TAG, "TRANSLATIONS same song but different language, tracking");
                    sendTranslationEvent(trackInfo);
                }

            } else {
                AppLogger.debug(TAG, "----------TZERO------------");
                AppLogger.debug(TAG, "TZERO tracking oldId: " + printOldId);
                AppLogger.debug(TAG, "TZERO tracking newLyricsTrackedID: " + newLyricsTrackedID);
                AppLogger.debug(TAG, "TZERO tracking from " + from + ": " + trackInfo.getTrack().getTrackName());

                // An empty or null from skips both the tzero events and the translation event for
                // a new track.
                if (!TextUtils.isEmpty(from)) {
                    // Tracking events.
                    if ((from.equals(playerEvent) ||
                             from.equals(scrobblerEvent) ||
                             from.equals(spotifyEvent) ||
                             from.equals(videoEvent) ||
                             from.equals(lockscreenEvent)) &&
                            contextRef != null &&
                            contextRef.get() != null) {
                        AppLogger.debug(TAG, "TZERO tracking t: event from: " + resolveTzeroEvent(from));

                        HashMap<String, String> tParams = (
                                (from.equals(playerEvent) && isExtraTrackingEnabled()) ||
                                 from.equals(spotifyEvent)
                        ) ? getExtraParams(contextRef.get()) : null;

                        AnalyticsHelper2.sendTrackingEvent(contextRef.get(), resolveTzeroEvent(from), tParams);
                        Bundle params = new Bundle();
                        params.putString(contextKey, resolveSource(from));
                        // This bundle carries only the source context, while the real stage's
                        // event also adds view_type.
                        AnalyticsHelper2.sendFacebookEvent("t_lyrics_tzero", params);
                    }

                    // Translations event.
                    AppLogger.debug(TAG, "TRANSLATIONS different song, tracking");
                    sendTranslationEvent(trackInfo);
                }
            }

            // This is recorded before the window check, so a repeat within the window still counts
            // as seen.
            lastTrackedId = newLyricsTrackedID;

            if (contextRef != null && contextRef.get() != null) {
                // The window is checked here and again in the real stage, because markTracked can
                // run for this trackId in between.
                if (isUniquenessWindowExpired(contextRef.get(), trackInfo)) {
                    queueDelayedPixel(msg);
                    AppLogger.debug(TAG, "TZERO enqueued tracking pixel (triggers in " + getDelayMs(TrackingContext.ALL) + " ms.)");
                } else {
                    AppLogger.debug(TAG, "Already tracked (uniqueness window of " + getUniquenessWindowMs(TrackingContext.ALL) + " ms.), avoid enqueue tracking pixel");
                }
            }
        }

        /**
         * Locks on realHandler, as pause, resume and reset do, so pendingMessage and the real
         * queue change together.
         */
        private void queueDelayedPixel(Message msg) {
            synchronized (realHandler) {
                resetDelayedPixel();  // Scrap any currently pending pixel.

                // Two copies are needed: msg belongs to the message being handled and the sent one
                // is consumed by the looper, while pendingMessage must stay readable for resume.
                Message msgToSend = Message.obtain();
                msgToSend.copyFrom(msg);

                pendingMessage = Message.obtain();  // Keep a copy for resume.
                pendingMessage.copyFrom(msg);

                // Each queue restarts the full delay, so a newer track replaces an older pixel
                // that is still pending.
                realHandler.sendMessageDelayed(msgToSend, getDelayMs(TrackingContext.ALL));

                AppLogger.debug(TAG, "QUEUED pixel: " + describeMessage(pendingMessage));
            }
        }

        /**
         * Finds the translation whose toLanguage matches the current app language and, if one
         * matches, logs it to analytics; any exception is caught and only logged.
         */
        private void sendTranslationEvent(MXMCoreModelTrack trackInfo) {
            try {
                if (trackInfo.getTranslation() != null && trackInfo.getTranslation().hasTranslations()) {
                    MXMTranslationsList.Translation filteredTranslation = null;
                    // Presence is checked on trackInfo.getTranslation, while the candidates come
                    // from getTrack().getTranslations(); the first language match wins.
                    for (MXMTranslationsList.Translation translation : trackInfo.getTrack().getTranslations().getTranslations()) {
                        if (translation.toLanguage.equals(TranslationsHelper.getCurrentLanguage(contextRef.get()))) {
                            filteredTranslation = translation;
                            break;
                        }
                    }

                    if (filteredTranslation != null) {
                        AppLogger.debug(TAG, "TRANSLATIONS do tracking");
                        AnalyticsHelper2.logEvent(contextRef.get(), "i:translation.showed");
                        AnalyticsHelper2.sendEvent("translation", "showed", filteredTranslation.toLanguage, null);

                        /*
                         * Facebook tracking event
						 */
                        Bundle fbData = new Bundle();
                        fbData.putString("orig_lang", filteredTranslation.fromLanguage);
                        fbData.putString("translation_lang", filteredTranslation.toLanguage);
                        fbData.putFloat("translation_perc", filteredTranslation.percentage);
                        AnalyticsHelper2.sendFacebookEvent("translation_showed", fbData);
                    }

                    // These update even when no translation matched, so the repeat check in
                    // onTrackMessage then waits for a language change.
                    TrackingPixelManager.this.lastLanguage = TranslationsHelper.getCurrentLanguage(contextRef.get());
                    translationShown = true;
                }
            } catch (Exception e) {
                AppLogger.warn(TAG, "Failed to track the translation event");
            }
        }
    }


    /**
     * Last real-tracking time per trackId, held in memory only, so all windows start over when the
     * process restarts.
     */
    private LongSparseArray<Long> lastTrackedTimes = null;
    /**
     * WebView used only to load pixels; it is null in the lockscreen process or after a failed
     * init.
     */
    private WebView trackingWebView = null;
    /**
     * Copy of the last queued delayed message; non-null means a pixel is scheduled or paused and
     * has not been tracked yet.
     */
    private Message pendingMessage = null;
    private WeakReference<Context> contextRef = null;
    /**
     * Both handlers run on the main looper, and realHandler is also the lock that guards
     * pendingMessage.
     */
    private RealTrackingHandler realHandler = null;
    private TzeroTrackingHandler tzeroHandler = null;
    /**
     * Known from values; the constructor sets these and the derived event, source and key strings
     * once.
     */
    private String playerEvent;
    private String scrobblerEvent;
    private String spotifyEvent;
    private String videoEvent;
    private String lockscreenEvent;
    private String tzeroPlayerEvent;
    private String tzeroScrobblerEvent;
    private String tzeroVideoEvent;
    private String tzeroLockscreenEvent;
    private String lyricsEventPrefix;
    private String playerSource;
    private String scrobblerSource;
    private String videoSource;
    private String lockscreenSource;
    private String onlineViewType;
    private String offlineViewType;
    private String undefinedSource;
    private String contextKey;
    private String viewTypeKey;

    /**
     * Returns null for a null context; otherwise it creates the instance once from the application
     * context and reuses it, so contexts passed later are ignored.
     */
    public static TrackingPixelManager getInstance(Context context) {
        if (context == null) {
            return null;
        }

        if (instance == null) {
            instance = new TrackingPixelManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Subclasses can override isExtraTrackingEnabled, getExtraParams, getLastTrackedTime and
     * markTracked; the base versions keep times in memory and add no extra params.
     */
    protected TrackingPixelManager(Context context) {
        super();

        if (context == null) {
            throw new IllegalArgumentException();
        }

        contextRef = new WeakReference<Context>(context);
        lastTrackedTimes = new LongSparseArray<Long>();
        // Both handlers use the main looper, so both stages run on the UI thread in posting order.
        tzeroHandler = new TzeroTrackingHandler(Looper.getMainLooper());
        realHandler = new RealTrackingHandler(Looper.getMainLooper());

        // Runs before the strings below are set, which is fine because initWebView reads none of
        // them.
        initWebView(context);

        playerEvent = "t:lyrics.player";
        scrobblerEvent = "t:lyrics.scrobbler";
        spotifyEvent = "t:lyrics.scrobbler.spotify";
        videoEvent = "t:lyrics.video";
        lockscreenEvent = "t:lyrics.lockscreen";
        tzeroPlayerEvent = "t:lyrics.tzero.player";
        tzeroScrobblerEvent = "t:lyrics.tzero.scrobbler";
        tzeroVideoEvent = "t:lyrics.tzero.video";
        tzeroLockscreenEvent = "t:lyrics.tzero.lockscreen";
        lyricsEventPrefix = "t_lyrics";
        playerSource = "player";
        scrobblerSource = "scrobbler";
        videoSource = "video";
        lockscreenSource = "lockscreen";
        onlineViewType = "online_view";
        offlineViewType = "offline_view";
        undefinedSource = "undefined";
        contextKey = "context";
        viewTypeKey = "view_type";
    }

    /**
     * Main entry point method to be used by a client app to track events
     *
     * @param trackInfo Track model with all info needed to track
     * @param from Source of the tracking (player, scrobbler, etc.)
     */
    public void trackEvent(MXMCoreModelTrack trackInfo, String from) {
        // Tracks without lyrics are dropped early; a null from is allowed and is treated as an
        // unknown source.
        if (trackInfo == null || trackInfo.getLyrics() == null) return;

        tzeroHandler.sendTrack(trackInfo, from);
    }

    /**
     * Pause the execution of the delayed pixel.
     */
    public void pauseDelayedPixel() {
        // Removes the scheduled delivery but keeps pendingMessage, so resumeDelayedPixel can
        // schedule it again.
        synchronized (realHandler) {
            // Info log.
            AppLogger.debug(TAG, "PAUSE delayedPixelHandler. Pending tracking? " + ((pendingMessage != null) ? ("YES (" + realHandler.describeMessage(pendingMessage) + ")") : "NO"));
            // Nuke it.
            realHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Resume the execution of the delayed pixel.
     */
    public void resumeDelayedPixel() {
        synchronized (realHandler) {
            // Is a pending message found?
            if (pendingMessage != null) {
                AppLogger.debug(TAG, "RESUME delayedPixelHandler with a pending tracking pixel! (" + realHandler.describeMessage(pendingMessage) + ")");

                // Sends a fresh copy so pendingMessage stays intact for another pause; the delay
                // starts over instead of continuing where it stopped.
                final Message msg = Message.obtain();
                msg.copyFrom(pendingMessage);
                // Clear callbacks and messages.
                realHandler.removeCallbacksAndMessages(null);
                realHandler.sendMessageDelayed(msg, getDelayMs(TrackingContext.ALL));
            }
            // None?! Just exit...
            else {
                AppLogger.debug(TAG, "PAUSE delayedPixelHandler, nothing to resume");
            }
        }
    }

    /**
     * Reset the delayed pixel, stopping and removing any pending message and allowing for a new message to be
     * received
     */
    public void resetDelayedPixel() {
        // Unlike pauseDelayedPixel, this also forgets pendingMessage, so a later
        // resumeDelayedPixel does nothing.
        synchronized (realHandler) {
            // Info log.
            AppLogger.debug(TAG, "RESET delayedPixelHandler");
            // Nuke it.
            realHandler.removeCallbacksAndMessages(null);
            // Un-mark the pending message.
            pendingMessage = null;
        }
    }

    /**
     * A missing track counts as not expired, so nothing gets tracked for it.
     */
    private boolean isUniquenessWindowExpired(Context context, MXMCoreModelTrack trackInfo) {
        if (trackInfo != null && trackInfo.getTrack() != null) {
            return isWindowExpired(context, trackInfo.getTrack().getTrackId());
        }

        return false;
    }

    /**
     * Example: a track never tracked has lastTrackedTime 0, so the difference is the current epoch
     * time; a track tracked 1000 ms ago with a 60000 ms window gives 1000 > 60000, which is false.
     */
    protected boolean isWindowExpired(Context context, long trackId) {
        final long lastTrackedTime = getLastTrackedTime(context, trackId);
        final long now = System.currentTimeMillis();
        final long uniquenessWindow = getUniquenessWindowMs(TrackingContext.ALL);

        return (now - lastTrackedTime) > uniquenessWindow;
    }

    /**
     * Joins the two ids as "trackId#lyricsId", so 42 and 7 give "42#7"; both callers pass the
     * lyrics id as the second argument.
     */
    private String buildTrackKey(long trackId, long lyricsLang) {
        StringBuilder builder = new StringBuilder();
        builder.append(trackId)
        .append("#")
        .append(lyricsLang);

        return builder.toString();
    }

    /**
     * Forgets the last keys and translation state so the next event counts as new, but keeps
     * lastTrackedTimes and any pending pixel, so the uniqueness window still applies.
     */
    public void clearState() {
        AppLogger.debug(TAG, "RESET");
        lastTrackedId = null;
        lastRealTrackedId = null;
        lastLanguage = null;
        translationShown = false;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void initWebView(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }

        if (BaseApplication.isLockscreenProcess()) {
            return;
        }

        try {
            trackingWebView = new WebView(context);
            // The client only logs page loads and errors, and it calls super each time so the
            // default handling still applies.
            trackingWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    AppLogger.debug(TAG, "Tracking WebView finished " + url);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    AppLogger.debug(TAG, String.format("Tracking WebView onReceivedError '%s' URL '%s'", description, failingUrl));
                }

                @TargetApi(Build.VERSION_CODES.M)
                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    AppLogger.debug(TAG, String.format("Tracking WebView onReceivedError '%s' URL '%s'", error.getDescription(), request.getUrl()));
                }

                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    super.onReceivedHttpError(view, request, errorResponse);
                    AppLogger.debug(TAG, String.format("Tracking WebView onReceivedHttpError '%s' URL '%s'", errorResponse.getReasonPhrase(), request.getUrl()));
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    super.onReceivedSslError(view, handler, error);
                    AppLogger.debug(TAG, "Tracking WebView onReceivedSslError");
                }

                @Override
                public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
                    AppLogger.debug(TAG, "Tracking WebView onReceivedHttpAuthRequest");
                }

                @Override
                public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
                    super.onReceivedLoginRequest(view, realm, account, args);
                    AppLogger.debug(TAG, "Tracking WebView onReceivedLoginRequest");
                }
            });
            // With JavaScript on, the loaded pixel pages and lyrics HTML can run their scripts.
            trackingWebView.getSettings().setJavaScriptEnabled(true);

            // setLayerType exists only from API 11, hence the check and @TargetApi(Build.VERSION_CODES.HONEYCOMB).
            if (!UiUtils.isPreHoneycomb()) {
                trackingWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
            }

            AppLogger.info(TAG, "Tracking WebView init completed!");
        } catch (Throwable e) {
            AppLogger.errorWithThrowable(TAG, "Unable to instantiate tracking WebView!", e);
            trackingWebView = null;
        }
    }

    /**
     * The retry happens only while the context is alive; in the lockscreen process initWebView
     * still returns without creating a WebView.
     */
    private void ensureWebView() {
        // Recreate the tracking WebView if it is missing.
        if (trackingWebView == null) {
            AppLogger.info(TAG, "Tracking Wevbiew is missing, trying to create it now..");
            if (contextRef != null && contextRef.get() != null) {
                initWebView(contextRef.get());
            }
        }
    }

    /**
     * Maps a from value to the event name that gets sent; spotifyEvent reports as scrobblerEvent,
     * and unknown values give null.
     */
    private String resolveEvent(String from) {
        if (scrobblerEvent.equals(from) || spotifyEvent.equals(from)) {
            return scrobblerEvent;
        }
        else if (playerEvent.equals(from)) {
            return playerEvent;
        }
        else if (videoEvent.equals(from)) {
            return videoEvent;
        }
        else if (lockscreenEvent.equals(from)) {
            return lockscreenEvent;
        }
        else {
            return null;
        }
    }

    /**
     * Same mapping onto the tzero event names, so t:lyrics.player becomes t:lyrics.tzero.player.
     */
    private String resolveTzeroEvent(String from) {
        if (scrobblerEvent.equals(from) || spotifyEvent.equals(from)) {
            return tzeroScrobblerEvent;
        }
        else if (playerEvent.equals(from)) {
            return tzeroPlayerEvent;
        }
        else if (videoEvent.equals(from)) {
            return tzeroVideoEvent;
        }
        else if (lockscreenEvent.equals(from)) {
            return tzeroLockscreenEvent;
        }
        else {
            return null;
        }
    }

    /**
     * Both timing values come from ConfigManager per TrackingContext, and every caller in this
     * class passes ALL.
     */
    public long getDelayMs(TrackingContext context) {
        return ConfigManager.getTrackingDelay(context);
    }

    public long getUniquenessWindowMs(TrackingContext context) {
        return ConfigManager.getTrackingCacheTtl(context);
    }

    /**
     * Maps from to the context label used in view events; an empty, null or unknown value gives
     * undefined.
     */
    private String resolveSource(String from) {
        if (!TextUtils.isEmpty(from)) {
            if (from.equals(playerEvent)) {
                return playerSource;
            }
            else if (from.equals(scrobblerEvent) || from.equals(spotifyEvent)) {
                return scrobblerSource;
            }
            else if (from.equals(videoEvent)) {
                return videoSource;
            }
            else if (from.equals(lockscreenEvent)) {
                return lockscreenSource;
            }
        }
        return undefinedSource;
    }

    /**
     * The base version reads only lastTrackedTimes and returns 0 for tracks it has not seen.
     */
    protected long getLastTrackedTime(Context context, long trackId) {
        return lastTrackedTimes.get(trackId, 0L);
    }

    /**
     * Stamps the current time for the trackId; only the real stage calls it, after a pixel
     * attempt.
     */
    protected void markTracked(Context context, MXMCoreModelTrack trackInfo) {
        if (trackInfo == null || trackInfo.getTrack() == null) {
            return;
        }

        lastTrackedTimes.put(trackInfo.getTrack().getTrackId(), System.currentTimeMillis());
    }

    /**
     * The base version disables extra params for player views; spotifyEvent still asks
     * getExtraParams, which returns null here.
     */
    protected boolean isExtraTrackingEnabled() {
        return false;
    }

    protected HashMap<String, String> getExtraParams(Context context) {
        return null;
    }

}
