/*
 * Keeps every home-screen player widget in step with MediaPlaybackService through one shared
 * instance. The service calls init, then onBroadcast with the name of each change; onBroadcast
 * finds the active ids for each widget provider class and hands them to an update method, which
 * fills fresh RemoteViews through that class's cached PlayerAppWidget and pushes them via
 * AppWidgetManager. Sticky app-open and app-close broadcasts flip appInBackground. While the app
 * is in the background, startGetLyrics queues a fetch job whose lyrics go to a LyricsController,
 * and that controller's line changes trigger lyric redraws. A one-second Timer refreshes progress
 * while music plays, and destroy undoes init.
 */
package com.landalor.android.appwidget;

import app.ui.AppLogger;

import app.ui.R;
import app.ui.*;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.landalor.android.MediaPlaybackService;
import com.landalor.android.model.ModelTrack;
import com.landalor.android.util.lyrics.parser.LyricsLine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Updates the elements of all {@link PlayerAppWidget} instances.
 */
@SuppressLint("NewApi")
public class AppWidgetController
{

    /** The Constant ACTION_UPDATE_LYRICS. */
    /** The "command" of the player service broadcast that makes it redraw the widgets. */
    public static final String CMD_UPDATE = "appwidgetupdate";

    /**
     * The action strings carry this class's fully qualified name as a prefix; the three public
     * ones are passed to onBroadcast as the "what" value, next to the service's own change names,
     * to ask for lyric or full redraws.
     */
    public static final String ACTION_UPDATE_LYRICS = AppWidgetController.class
            .getName() + ".UPDATE_LYRICS_COMPAT";

    /** The Constant ACTION_CLEAR_LYRICS. */
    public static final String ACTION_CLEAR_LYRICS = AppWidgetController.class
            .getName() + ".CLEAR_LYRICS_COMPAT";

    /** The Constant ACTION_UPDATE_GENERAL. */
    public static final String ACTION_UPDATE_GENERAL = AppWidgetController.class
            .getName() + ".UPDATE_GENERAL";

    /** The Constant LOG_TAG. */
    private static final String LOG_TAG = "AppWidgetPlayerController";

    /** The Constant ACTION_APP_OPEN. */
    private static final String ACTION_APP_OPEN = AppWidgetController.class
            .getName() + ".ACTION_APP_OPEN";
    /**
     * Sent as a sticky broadcast by notifyAppBackground and handled by AppStatusReceiver, which
     * flips appInBackground to true only when it was false.
     */
    private static final String ACTION_APP_CLOSE = AppWidgetController.class
            .getName() + ".ACTION_APP_CLOSE";

    /** The instance. */
    private static AppWidgetController instance;

    /**
     * The widget provider classes handled here; every per-class loop (hasFeature,
     * getWidgetIdsByClass, ProgressRefreshTask) walks this array in this order.
     */
    private static final Class<?>[] WIDGET_CLASSES = new Class[] {
            PlayerAppWidget4x1.class,
            PlayerWidget4x2.class,
            PlayerAppWidget4x4.class };

    /** The player tag. */
    private String playerTag;

    /** The last track id. */
    private long lastTrackId;

    /** The context. */
    private Context context;

    /**
     * Item whose lyrics were last published by the fetch job; notifyTrackChanged reads it, and
     * resetData and destroy clear it.
     */
    private ModelTrack track;

    /**
     * Service passed in by init, updateService or onBroadcast; the listeners and the fetch job
     * test it for null to notice that destroy has run.
     */
    private MediaPlaybackService service;

    /** The status receiver. */
    private AppStatusReceiver statusReceiver = new AppStatusReceiver();

    /** Whether the app was in background or foreground. */
    private boolean appInBackground = true;

    /** The controllers. */
    private static final HashMap<Class<?>, PlayerAppWidget> controllers = new HashMap<Class<?>, PlayerAppWidget>();

    /** The update count. */
    public int updateCount = 0;

    /** The lyrics controller. */
    private LyricsController lyricsController;

    /**
     * Kept so releaseLyrics can remove exactly the listener that initLyrics added.
     */
    private AppWidgetLyricsSubscriber lyricsSubscriber;

    /** The m last task song id. */
    private long mLastTaskSongId = -1;

    /** The screen on handler. */
    private ScreenStatusHandler screenStatusHandler;

    /** The lyrics fletch. */
    private FletchJob lyricsTask;

    /** The lyrics lines. */
    private ArrayList<LyricsLine> lyricsLines;

    /** The current line. */
    private int currentLine;

    /** The progress timer. */
    private Timer progressTimer = new Timer("ProgressRefreshTimer");

    /** The progress task. */
    private TimerTask progressTask;

    /**
     * Gets the single instance.
     * 
     * @return the single instance
     */
    public static synchronized AppWidgetController getInstance()
    {

        // Lazy creation inside a synchronized method, so concurrent first callers, such as the
        // progress timer thread and the main thread, still share one instance.
        if (instance == null) {
            instance = new AppWidgetController();
        }

        return instance;
    }

    /**
     * Returns the correct {@link PlayerAppWidget} reflecting the supplied class
     * type.
     * 
     * @param clazz
     *            the specific {@link PlayerAppWidget} extended class
     * @return the controller used by the Application Widget to update its
     *         elements.
     */
    @SuppressWarnings("rawtypes")
    public static PlayerAppWidget getController(
            Class<? extends PlayerAppWidget> clazz)
    {

        // Each provider class gets one cached PlayerAppWidget; a failed creation returns null and
        // caches nothing, so the next call tries again.
        if (!controllers.containsKey(clazz)) {
            PlayerAppWidget controller = null;

            try {
                // Class.newInstance needs an accessible no-argument constructor; without one an
                // InstantiationException or IllegalAccessException ends up in the catch blocks
                // below.
                controller = clazz.newInstance();
            } catch (InstantiationException e) {
                AppLogger
                        .error(LOG_TAG, "getInstance():" + clazz.getCanonicalName()
                                + " doesn't have default constructor");
                return null;
            } catch (IllegalAccessException e) {
                AppLogger
                        .error(LOG_TAG,
                                "getInstance(): unexpected crash on the creation of an instanco of "
                                        + clazz.getCanonicalName());
                return null;
            }

            controllers.put(clazz, controller);
            return controller;

        } else
            return controllers.get(clazz);
    }

    /**
     * Gets the widget ids by class.
     * 
     * @param context
     *            the context
     * @return a map between the specific {@link PlayerAppWidget} extended class
     *         and the active widgets ids array.
     */
    @SuppressWarnings("unchecked")
    private static HashMap<Class<? extends PlayerAppWidget>, int[]> getWidgetIdsByClass(
            Context context)
    {

        // Every class in WIDGET_CLASSES gets an entry, so callers can index the map by any of them
        // without a missing-key check.
        HashMap<Class<? extends PlayerAppWidget>, int[]> map = new HashMap<Class<? extends PlayerAppWidget>, int[]>();

        // With no context there is nothing to ask AppWidgetManager, so each class maps to an empty
        // array and the callers' length checks skip it.
        if (context == null) {
            for (Class<?> clazz : WIDGET_CLASSES) {
                map.put((Class<? extends PlayerAppWidget>) clazz, new int[0]);
            }
            return map;
        }

        for (Class<?> clazz : WIDGET_CLASSES) {
            map.put((Class<? extends PlayerAppWidget>) clazz,
                    getWidgetIds(context, clazz));
        }
        return map;
    }

    /**
     * Any failure, including a null class or context, yields an empty array rather than null, so
     * callers can test length alone.
     */
    private static int[] getWidgetIds(Context context, Class<?> clazz)
    {

        if (clazz == null || context == null) {
            return new int[0];
        }

        final AppWidgetManager widgetManager = AppWidgetManager
                .getInstance(context);
        try {
            int[] ids = widgetManager.getAppWidgetIds(new ComponentName(
                    context, clazz));
            return ids;
        } catch (Exception e) {
            return new int[0];
        }
    }

    /**
     * Checks for the presence of at least one widget instance with the required
     * feature enabled.
     * 
     * @param context
     *            the context
     * @param feature
     *            the feature
     * @return true, if any active widget supports the specified feature.
     */
    @SuppressWarnings("unchecked")
    private static boolean hasFeature(Context context, PlayerAppWidget.WidgetFeature feature)
    {

        // Lets startGetLyrics bail out quickly when there is no context or no feature to look for.
        if (context == null || feature == null) {
            return false;
        }

        HashMap<Class<? extends PlayerAppWidget>, int[]> map = getWidgetIdsByClass(context);

        for (Class<?> clazz : WIDGET_CLASSES) {

            final int[] ids = map
                    .get((Class<? extends PlayerAppWidget>) clazz);
            // Creates and caches the controller as a side effect if this class has not been used
            // before.
            final PlayerAppWidget controller = getController((Class<? extends PlayerAppWidget>) clazz);

            // A provider with no placed widgets does not count, even if its controller supports
            // the feature.
            if (ids == null || ids.length <= 0 || controller == null) {
                continue;
            }

            // Stops at the first mounted class whose controller enables the feature; the rest are
            // not checked.
            if (controller.isFeatureEnabled(feature)) {
                return true;
            }

        }

        return false;
    }

    /**
     * The sticky broadcast stays stored after delivery, so a receiver that registers later still
     * learns the app went to the background; AppStatusReceiver removes it once handled.
     */
    @SuppressLint("MissingPermission")
    public static void notifyAppBackground(Context context)
    {

        AppLogger.info(LOG_TAG,
                LOG_TAG + " - notifyAppBG");

        if (context == null) {
            return;
        }

        // An implicit intent carrying only the action, so it reaches the receiver whose filter
        // registerReceiver sets up with ACTION_APP_OPEN and ACTION_APP_CLOSE.
        Intent i = new Intent(ACTION_APP_CLOSE);
        try {
            context.sendStickyBroadcast(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counterpart of notifyAppBackground; the receiver switches to foreground mode and clears
     * widget lyrics.
     */
    @SuppressLint("MissingPermission")
    public static void notifyAppOpen(Context context)
    {

        AppLogger.info(LOG_TAG,
                LOG_TAG + " - notifyAppOpen");

        if (context == null) {
            return;
        }

        Intent i = new Intent(ACTION_APP_OPEN);
        try {
            context.sendStickyBroadcast(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Initializes the service reference and prepares the lyrics controller.
     * 
     * @param service
     *            the playback service
     */
    public void init(MediaPlaybackService service, boolean appInBackground)
    {

        AppLogger.info(LOG_TAG,
                "AppWidgetPlayer - INIT  **********************************************");

        AppLogger.info(LOG_TAG,
                "AppWidgetPlayer - INIT  isAppInBg: " + appInBackground);

        // Set before the receiver is registered, so a stored sticky broadcast delivered on
        // registration is compared against the state passed in here.
        this.appInBackground = appInBackground;

        // Order matters: updateService stores the service and, the first time, the application
        // context, which the lyrics listeners and the fetch job later use; initLyrics then builds
        // the lyrics controller, and registerReceiver uses the service as its context.
        updateService(service);
        initLyrics(service);
        registerReceiver(service);

        try {
            // Tag later passed with each trackEvent in notifyTrackChanged.
            playerTag = "t:lyrics.player";
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reverses init: the receiver is unregistered, the lyrics controller released, the progress
     * timer task cancelled and the per-track state reset, while the cached context and the widget
     * controllers remain.
     */
    public void destroy(MediaPlaybackService service)
    {

        AppLogger.info(LOG_TAG,
                "AppWidgetPlayer - DESTROY  **********************************************");

        unregisterReceiver(service);

        releaseLyrics();

        mLastTaskSongId = -1;
        lyricsTask = null;

        // Cancelling stops future runs of the task, and purge drops it from the timer queue; the
        // Timer thread itself keeps running for later tasks.
        if (progressTask != null) {
            progressTask.cancel();
            progressTimer.purge();
            progressTask = null;
        }

        track = null;
        currentLine = -1;
        this.service = null;
        if(lyricsLines != null) {
            lyricsLines.clear();
        }

    }

    /**
     * Saves the current service and application context reference.
     * 
     * @param service
     *            the current playback service.
     */
    public void updateService(MediaPlaybackService service)
    {

        // Replaces the stored service only when it differs, so repeated calls with the same
        // service do nothing but refresh the lyrics controller.
        if (this.service == null || !this.service.equals(service)) {
            this.service = service;
        }

        // Keeps the lyrics controller's player pointing at the newest service.
        if (lyricsController != null) {
            lyricsController.setPlayer(service);
        }

        // The context comes from the first service seen and is never replaced afterwards.
        if (context == null) {
            context = this.service.getApplicationContext();
        }

    }

    /**
     * Single entry point for redraws: a change name outside the seven handled ones is ignored, and
     * for each provider class with placed widgets exactly one update method runs for the change.
     */
    public void onBroadcast(MediaPlaybackService service, CharSequence what)
    {
        // Broadcasting a change in playback state.
        if (what.equals(MediaPlaybackService.META_CHANGED)
                || what.equals(MediaPlaybackService.PLAYSTATE_CHANGED)
                || what.equals(MediaPlaybackService.REPEATMODE_CHANGED)
                || what.equals(MediaPlaybackService.SHUFFLEMODE_CHANGED)
                || what.equals(ACTION_UPDATE_LYRICS)
                || what.equals(ACTION_CLEAR_LYRICS)
                || what.equals(ACTION_UPDATE_GENERAL)) {

            updateService(service);

            // The service serves as the context when looking up widget ids.
            HashMap<Class<? extends PlayerAppWidget>, int[]> map = getWidgetIdsByClass(service);

            // HashMap iteration order is unspecified, so the order in which provider classes are
            // redrawn is not fixed.
            for (Class<? extends PlayerAppWidget> clazz : map.keySet()) {

                int[] ids = map.get(clazz);

                if (ids == null || ids.length <= 0)
                    continue;

                if (what.equals(ACTION_UPDATE_GENERAL)
                        || what.equals(MediaPlaybackService.META_CHANGED)) {
                    final PlayerAppWidget controller = getController(clazz);

                    // Lyrics are fetched only while the app is in the background and this
                    // provider's controller enables COMPAT_LYRICS.
                    final boolean attemptLyricsFetch = isInBackground()
                            && controller
                                    .isFeatureEnabled(PlayerAppWidget.WidgetFeature.COMPAT_LYRICS);

                    if (attemptLyricsFetch) {
                        // Get the Lyrics if enabled and in background
                        AppLogger
                                .info(LOG_TAG,
                                        "AppWidgetPlayer: UPDATE_GENERAL/METACHANGED - startGetLyrics");
                        // startGetLyrics can itself call onBroadcast with ACTION_UPDATE_LYRICS, so
                        // a lyric redraw may run inside this loop before this class's full update
                        // below.
                        startGetLyrics();
                    } else {
                        AppLogger
                                .info(LOG_TAG,
                                        "AppWidgetPlayer: UPDATE_GENERAL/METACHANGED");
                    }

                    // When attemptLyricsFetch is true the full update also draws the stored lyric
                    // line and index, which may still hold values from before the fetch.
                    updateGeneral(service, ids, clazz, attemptLyricsFetch);

                    // Runs once for each mounted provider class on a general or metadata change,
                    // using the cached application context.
                    SpotifyHelper.refresh(context);

                } else if (what
                        .equals(MediaPlaybackService.PLAYSTATE_CHANGED)) {
                    AppLogger.info(LOG_TAG,
                            "AppWidgetPlayer: PLAYSTATE_CHANGED");
                    // Also starts or stops the shared progress timer, depending on whether music
                    // is playing.
                    updatePlayState(service, ids, clazz);
                } else if (what
                        .equals(MediaPlaybackService.REPEATMODE_CHANGED)) {
                    AppLogger.info(LOG_TAG,
                            "AppWidgetPlayer: REPEAT_CHANGED");
                    updateRepeat(service, ids, clazz);
                } else if (what
                        .equals(MediaPlaybackService.SHUFFLEMODE_CHANGED)) {
                    AppLogger.info(LOG_TAG,
                            "AppWidgetPlayer: SHUFFLE_CHANGED");
                    updateShuffle(service, ids, clazz);
                } else if (what
                        .equals(ACTION_UPDATE_LYRICS)) {
                    AppLogger.info(LOG_TAG,
                            "AppWidgetPlayer: UPDATE_LYRICS_COMPAT");
                    updateLyrics(service, ids, clazz);
                } else if (what.equals(ACTION_CLEAR_LYRICS)) {
                    AppLogger.info(LOG_TAG,
                            "AppWidgetPlayer: CLEAR_LYRICS_COMPAT");
                    clearLyrics(service, ids, clazz);
                }
            }
        }
    }

    /**
     * Draws the controller's initial text and the not-playing click targets, and pushes them as a
     * full update that replaces whatever the widgets showed.
     */
    public void refreshWidgets(Context context, int[] ids,
            Class<? extends PlayerAppWidget> clazz)
    {

        final PlayerAppWidget controller = getController(clazz);

        if (controller == null) {
            return;
        }

        final RemoteViews views = new RemoteViews(context.getPackageName(),
                controller.getLayoutId());

        controller.setInitialText(context, views);
        setClickIntents(context, views, false);

        pushUpdate(context, ids, views, false);

    }

    /**
     * Update the elements related to the shuffle mode.
     * 
     * @param service
     *            the playback service
     * @param ids
     *            the current widget ids
     */
    public void updateShuffle(MediaPlaybackService service, int[] ids,
            Class<? extends PlayerAppWidget> clazz)
    {

        // Shuffle changes skip providers whose layout has no shuffle feature.
        final PlayerAppWidget controller = getController(clazz);
        if (controller == null || !controller.isFeatureEnabled(PlayerAppWidget.WidgetFeature.SHUFFLE)) {
            return;
        }

        final RemoteViews views = new RemoteViews(service.getPackageName(),
                controller.getLayoutId());

        // Each partial update hides the error view, so a stale storage or empty-playlist message
        // goes away once a normal update arrives.
        controller.hideError(views);
        controller.updateShuffle(service, views);

        // Requests a partial update; pushUpdate decides whether it is actually applied partially.
        pushUpdate(service, ids, views, true);

    }

    /**
     * Update the elements related to the repeat mode.
     * 
     * @param service
     *            the playback service
     * @param ids
     *            the current widget ids
     */
    public void updateRepeat(MediaPlaybackService service, int[] ids,
            Class<? extends PlayerAppWidget> clazz)
    {

        final PlayerAppWidget controller = getController(clazz);
        // Like updateShuffle, but gated on the REPEAT feature.
        if (controller == null || !controller.isFeatureEnabled(PlayerAppWidget.WidgetFeature.REPEAT)) {
            return;
        }

        final RemoteViews views = new RemoteViews(service.getPackageName(),
                controller.getLayoutId());

        controller.hideError(views);
        controller.updateRepeat(service, views);

        pushUpdate(service, ids, views, true);

    }

    /**
     * Update the elements related to the current play state.
     * 
     * @param service
     *            the playback service
     * @param ids
     *            the current widget ids
     */
    public void updatePlayState(MediaPlaybackService service, int[] ids,
            Class<? extends PlayerAppWidget> clazz)
    {

        // Nothing is drawn without a track name; performGeneralUpdate handles that case by showing
        // the empty-playlist message instead.
        if (service == null || TextUtils.isEmpty(service.getTrackName())) {
            return;
        }

        final PlayerAppWidget controller = getController(clazz);

        if (controller == null) {
            return;
        }

        final RemoteViews views = new RemoteViews(service.getPackageName(),
                controller.getLayoutId());

        // The play state is read once and used for the button, the timer decision and the click
        // targets, so all three agree.
        final boolean playing = service.isMusicPlaying();
        controller.setPlayPause(views, playing);

        if (playing) {
            // Only one progress task exists at a time; it runs at once and then every 1000 ms. The
            // PROGRESS check applies to whichever provider class first reaches this while playing,
            // yet the task then refreshes every class.
            if (progressTask == null
                    && controller.isFeatureEnabled(PlayerAppWidget.WidgetFeature.PROGRESS)) {
                progressTask = new ProgressRefreshTask(service);
                progressTimer.schedule(progressTask, 0, 1000);

            }
        } else {
            // When paused, the task is cancelled and removed, so the next play state change
            // schedules a new one.
            if (progressTask != null) {
                progressTask.cancel();
                progressTimer.purge();
                progressTask = null;
            }
        }

        controller.hideError(views);
        // Click targets depend on the play state, so they are set again on every play state
        // change.
        setClickIntents(service, views, playing);

        pushUpdate(service, ids, views, true);

    }

    /**
     * Used to update the image elements to specific resources and not metadata
     * images.
     * 
     * @param context
     *            the context
     * @param resId
     *            the image id.
     * @param viewId
     *            the view id in the controllers layout id.
     */
    public void setWidgetImageResource(Context context, int resId, int viewId,
            Class<? extends PlayerAppWidget> clazz)
    {

        // Sets one image resource on the given view id and pushes it to every placed widget of
        // that provider class.
        final PlayerAppWidget controller = getController(clazz);

        if (controller == null)
            return;

        final RemoteViews views = new RemoteViews(context.getPackageName(),
                controller.getLayoutId());
        views.setImageViewResource(viewId, resId);
        // Ids are looked up fresh here, so widgets added since the last broadcast are included
        // too.
        pushUpdate(context, getWidgetIds(context, clazz), views, true);

    }

    /**
     * Used to update the image elements to specific resources and not metadata
     * bitmaps.
     * 
     * @param context
     *            the context
     * @param bmp
     *            the bitmap
     * @param viewId
     *            the view id in the controllers layout id.
     */
    public void setWidgetBitmap(Context context, Bitmap bmp, int viewId,
            Class<? extends PlayerAppWidget> clazz)
    {

        final PlayerAppWidget controller = getController(clazz);

        if (controller == null)
            return;

        final RemoteViews views = new RemoteViews(context.getPackageName(),
                controller.getLayoutId());
        // Same as setWidgetImageResource, but with a bitmap in place of a resource id.
        views.setImageViewBitmap(viewId, bmp);
        pushUpdate(context, getWidgetIds(context, clazz), views, true);

    }

    /**
     * Perform a complete update for the supplied widget ids.
     * 
     * @param service
     *            the playback service.
     * @param ids
     *            the currently mounted widget ids.
     */
    public void updateGeneral(MediaPlaybackService service, int[] ids,
            Class<? extends PlayerAppWidget> clazz, boolean withLyrics)
    {

        // Always asks for the first attempt, the one that includes controller.updateViews.
        performGeneralUpdate(service, ids, clazz, withLyrics, true);

    }

    /**
     * Full redraw; alloweUpdate marks the first attempt, which also runs updateViews and may retry
     * once without it if the push fails.
     */
    public void performGeneralUpdate(MediaPlaybackService service, int[] ids,
            Class<? extends PlayerAppWidget> clazz, boolean withLyrics,
            boolean alloweUpdate)
    {

        if (service == null || ids == null || ids.length == 0)
            return;

        // The log keeps only the simple name with its leading dot. For example,
        // "app.ui.PlayerAppWidget4x1" is logged as ".PlayerAppWidget4x1".
        AppLogger.info(LOG_TAG, "AppWidgetPlayer - permormGeneralUpdate: "
                + clazz
                        .getCanonicalName()
                        .substring(
                                clazz.getCanonicalName().lastIndexOf(".")));

        final PlayerAppWidget controller = getController(clazz);

        if (controller == null)
            return;

        final RemoteViews views = new RemoteViews(service.getPackageName(),
                controller.getLayoutId());

        // The track name serves as the path: with storage available and no track name the status
        // is the empty-playlist message, and with storage shared or unmounted the busy message
        // wins whatever the track.
        CharSequence errorMessage = getStatusText(service,
                service.getTrackName());

        final boolean isPlaying = service.isMusicPlaying();

        // When a status message exists, only the error and the click targets are pushed, and the
        // metadata, lyrics and controls keep their last drawn state.
        if (errorMessage != null) {
            controller.showError(views, errorMessage);

            setClickIntents(service, views, isPlaying);
            pushUpdate(service, ids, views, false);
            return;
        } else {
            controller.hideError(views);
            controller.updateMetadata(views, service);
            // The second attempt skips updateViews, so a failure caused by what it adds is not
            // repeated.
            if (alloweUpdate) {
                controller.updateViews(views, service);
            }
        }

        // Draws the stored lines and index; currentLine is -1 after a reset, and the controller
        // gets it unchanged.
        if (withLyrics) {
            controller.setLyricsLine(service, views, lyricsLines, currentLine);
        }

        controller.setPlayPause(views, isPlaying);
        controller.updateRepeat(service, views);
        controller.updateShuffle(service, views);

        controller.updateProgress(views, service);

        setClickIntents(service, views, isPlaying);
        // The recursion goes at most one level deep: the retry passes false, so its own failed
        // push cannot retry again.
        if (!pushUpdate(service, ids, views, false) && alloweUpdate) {
            performGeneralUpdate(service, ids, clazz, withLyrics, false);
        }
    }

    /**
     * Update the progress bar and labels
     * 
     * @param service
     *            the service
     * @param ids
     *            the ids
     */
    public void updateProgress(MediaPlaybackService service, int[] ids,
            Class<? extends PlayerAppWidget> clazz)
    {

        // Called every second by ProgressRefreshTask for each provider class; a class without
        // placed widgets or without PROGRESS returns before any views are built.
        if (service == null || ids == null || ids.length == 0)
            return;

        final PlayerAppWidget controller = getController(clazz);

        if (controller == null)
            return;

        if (!controller.isFeatureEnabled(PlayerAppWidget.WidgetFeature.PROGRESS)) {
            return;
        }

        final RemoteViews views = new RemoteViews(service.getPackageName(),
                controller.getLayoutId());

        controller.updateProgress(views, service);
        pushUpdate(service, ids, views, true);

    }

    /**
     * Pushes the current lyric line only when currentLine is 0 or greater; after resetData or
     * destroy it is -1 and nothing is sent.
     */
    public void updateLyrics(MediaPlaybackService service, int[] ids,
            Class<? extends PlayerAppWidget> clazz)
    {

        if (service == null || ids == null || ids.length == 0)
            return;

        final PlayerAppWidget controller = getController(clazz);

        if (controller == null)
            return;

        if (!controller.isFeatureEnabled(PlayerAppWidget.WidgetFeature.COMPAT_LYRICS)) {
            return;
        }

        if (currentLine >= 0) {
            final RemoteViews views = new RemoteViews(service.getPackageName(),
                    controller.getLayoutId());

            controller.setLyricsLine(service, views, lyricsLines, currentLine);
            pushUpdate(service, ids, views, true);
        }
    }

    /**
     * Clears lyrics on providers with COMPAT_LYRICS; AppStatusReceiver triggers this through
     * onBroadcast when the app comes to the foreground.
     */
    public void clearLyrics(MediaPlaybackService service, int[] ids,
            Class<? extends PlayerAppWidget> clazz)
    {

        if (service == null || ids == null || ids.length == 0)
            return;

        final PlayerAppWidget controller = getController(clazz);

        if (controller == null)
            return;

        if (!controller.isFeatureEnabled(PlayerAppWidget.WidgetFeature.COMPAT_LYRICS)) {
            return;
        }

        final RemoteViews views = new RemoteViews(service.getPackageName(),
                controller.getLayoutId());

        controller.clearLyrics(views);
        pushUpdate(service, ids, views, true);

    }

    /**
     * Pushes the views to the supplied widget ids, partially when requested.
     * 
     * @param context
     *            the context
     * @param ids
     *            the ids
     * @param views
     *            the views
     * @param isPartialUpdate
     *            the is partial update
     * @return true, if successful
     */
    private boolean pushUpdate(Context context, int[] ids, RemoteViews views,
            boolean isPartialUpdate)
    {

        // Returns false on any exception from AppWidgetManager, which lets performGeneralUpdate
        // retry; other callers ignore the result.
        final AppWidgetManager gm = AppWidgetManager.getInstance(context);
        try {
            // partiallyUpdateAppWidget merges the given views into what the widget shows, while
            // updateAppWidget replaces its whole RemoteViews; the partial path runs only when
            // partial is requested and ViewUtils.isPartialUpdateAllowed() returns false.
            if (!ViewUtils.isPartialUpdateAllowed() && isPartialUpdate) {
                gm.partiallyUpdateAppWidget(ids, views);
            } else {
                gm.updateAppWidget(ids, views);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Sets the click intents.
     * 
     * @param context
     *            the context
     * @param views
     *            the views
     */
    private void setClickIntents(Context context, RemoteViews views,
            boolean isPlaying)
    {

        // Explicit component used for the transport buttons below, so their intents go to
        // MediaPlaybackService.
        final ComponentName cn = new ComponentName(context,
                MediaPlaybackService.class);

        // While playing, the metadata and artwork open PlblActivity. Otherwise they open the
        // default activity with its fragment back stack cleared, and the error message becomes
        // clickable as well.
        if (isPlaying) {
            // While playing, the metadata area and the artwork both open PlblActivity.
            Intent i = new Intent(context, PlblActivity.class);
            PendingIntent pIntent = PendingIntent
                    .getActivity(context, 0, i, 0);

            views.setOnClickPendingIntent(
                    R.id.player_appwidget_meta_layout, pIntent);
            views.setOnClickPendingIntent(
                    R.id.player_appwidget_artwork, pIntent);

        } else {
            Intent i = new Intent(context, MxmApplication
                    .getDefaultActivityClass());
            // FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing instance of the
            // default activity, and the extra asks it to clear its fragment back stack too.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra(MxmActivity.EXTRA_CLEAR_FRAGMENT_BACK_STACK, true);
            PendingIntent pIntent = PendingIntent
                    .getActivity(context, 0, i, 0);

            views.setOnClickPendingIntent(
                    R.id.player_appwidget_meta_layout, pIntent);
            views.setOnClickPendingIntent(
                    R.id.player_appwidget_artwork, pIntent);
            views.setOnClickPendingIntent(
                    R.id.player_appwidget_error_message, pIntent);
        }

        // Defaults
        Intent i = new Intent(MediaPlaybackService.TOGGLE_PLAYBACK_ACTION);
        // Each button intent differs in its action, and PendingIntent matching compares actions,
        // so request code 0 for all of them still gives five distinct PendingIntents.
        i.setComponent(cn);

        PendingIntent pi = PendingIntent.getService(context, 0, i, 0);
        views.setOnClickPendingIntent(
                R.id.player_appwidget_play, pi);

        i = new Intent(MediaPlaybackService.NEXT_ACTION);
        i.setComponent(cn);
        pi = PendingIntent.getService(context, 0, i, 0);
        views.setOnClickPendingIntent(
                R.id.player_appwidget_next, pi);

        i = new Intent(MediaPlaybackService.PREVIOUS_ACTION);
        i.setComponent(cn);
        pi = PendingIntent.getService(context, 0, i, 0);
        views.setOnClickPendingIntent(
                R.id.player_appwidget_prev, pi);

        i = new Intent(MediaPlaybackService.SHUFFLE_ACTION);
        i.setComponent(cn);
        pi = PendingIntent.getService(context, 0, i, 0);
        views.setOnClickPendingIntent(
                R.id.player_appwidget_shuffle, pi);

        i = new Intent(MediaPlaybackService.REPEAT_ACTION);
        i.setComponent(cn);
        pi = PendingIntent.getService(context, 0, i, 0);
        views.setOnClickPendingIntent(
                R.id.player_appwidget_repeat, pi);
    }

    /**
     * Returns the status message for a busy or missing storage or an empty
     * playlist, or null if there is none.
     * 
     * @param context
     *            the context
     * @param path
     *            the path
     * @return the status text
     */
    private CharSequence getStatusText(Context context, CharSequence path)
    {

        // Storage state is checked before the path, so a busy or removed external storage hides
        // the empty-playlist case.
        CharSequence errorMessage = null;
        final Resources res = context.getResources();

        final String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_SHARED)
                || status.equals(Environment.MEDIA_UNMOUNTED)) {
            // Example: state MEDIA_SHARED with removable storage gives sdcard_busy_title; the same
            // state without removable storage gives sdcard_busy_title_nosdcard.
            errorMessage = SdCardUtils.isSdCardRemovable() ? res
                    .getText(R.string.sdcard_busy_title) : res
                    .getText(R.string.sdcard_busy_title_nosdcard);
        } else if (status.equals(Environment.MEDIA_REMOVED)) {
            errorMessage = SdCardUtils.isSdCardRemovable() ? res
                    .getText(R.string.sdcard_missing_title)
                    : res
                            .getText(R.string.sdcard_missing_title_nosdcard);
        } else if (path == null) {
            // Reached only when storage is in none of those three states and no track name exists;
            // otherwise the result stays null and the caller draws normally.
            errorMessage = res
                    .getText(R.string.emptyplaylist);
        }

        return errorMessage;
    }

    /**
     * Sets the update count.
     * 
     * @param count
     *            the new update count
     */
    public void setUpdateCount(int count)
    {

        // Only stored here; nothing in this class reads updateCount.
        updateCount = count;
    }

    /**
     * Checks if is in background.
     * 
     * @return true, if the main app is in background.
     */
    public boolean isInBackground()
    {

        // Read by onBroadcast, startGetLyrics and the lyrics listener to decide whether the
        // widgets should fetch and show lyrics.
        return appInBackground;
    }

    /**
     * Registers the background receiver.
     * 
     * @param context
     *            the current context.
     */
    public void registerReceiver(Context context)
    {

        // Exceptions are logged rather than rethrown, so init goes on even if registration fails.
        if (context == null)
            return;

        try {
            final IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_APP_OPEN);
            filter.addAction(ACTION_APP_CLOSE);
            // The same receiver instance is used for register and unregister, which is why it is
            // created once as a field.
            context.registerReceiver(statusReceiver, filter);
        } catch (Exception e) {
            AppLogger.errorWithThrowable(LOG_TAG, e.getMessage(), e);
        }
    }

    /**
     * Unregister the background receiver.
     * 
     * @param context
     *            the current context.
     */
    public void unregisterReceiver(Context context)
    {

        if (context == null)
            return;

        try {
            // Unregistering a receiver that was never registered throws; the catch logs it.
            context.unregisterReceiver(statusReceiver);
        } catch (Exception e) {
            AppLogger.errorWithThrowable(LOG_TAG, e.getMessage(), e);
        }
    }

    /**
     * The Class AppStatusReceiver is responsible of receiving the
     * ACTION_APP_CLOSE and ACTION_APP_OPEN
     */
    class AppStatusReceiver extends BroadcastReceiver
    {

        /**
         * Private constructor; the only instance is the statusReceiver field.
         */
        private AppStatusReceiver()
        {

        }

        /*
         * (non-Javadoc)
         * 
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {

            AppLogger.info(LOG_TAG, "AppStatusReciever - onReceive");

            if (intent == null)
                return;

            final String action = intent.getAction();

            if (action == null)
                return;

            // Only real transitions act: a close while already in the background, or an open while
            // already in the foreground, changes nothing but still removes the sticky broadcast
            // below.
            if (action.equals(ACTION_APP_CLOSE)
                    && appInBackground == false) // app in bg
            {

                AppLogger.info(LOG_TAG, "AppStatusReciever - ACTION_APP_BG");

                // Update widget lyrics
                appInBackground = true;

                // Uses the outer class's application context, not the receiver's context argument.
                SpotifyHelper.refresh(AppWidgetController.this.context);

                // Going to the background while playing starts a lyrics fetch; otherwise the
                // current stored line, if any, is redrawn.
                if (service != null && service.isMusicPlaying()) {
                    startGetLyrics();
                } else if (service != null)
                {
                    AppWidgetController.this
                            .onBroadcast(service, ACTION_UPDATE_LYRICS);
                }
            } else if (action.equals(ACTION_APP_OPEN)
                    && appInBackground == true) // app in foreground
            {
                AppLogger.info(LOG_TAG, "AppStatusReciever - ACTION_APP_OPEN");

                // Update widget
                appInBackground = false;
                // Returning to the foreground clears widget lyrics on every provider class that
                // supports them.
                if (service != null) {
                    AppWidgetController.this
                            .onBroadcast(service, ACTION_CLEAR_LYRICS);
                }

            }

            // Removes the stored sticky intent, so the same open or close is not delivered again
            // when a receiver next registers.
            context.removeStickyBroadcast(intent);
        }

    }

    /**
     * Called by startGetLyrics when the screen is off; the handler is created once and added to
     * ScreenStatusHelper so the fetch can resume later.
     */
    public void registerScreenStatusHandler(MediaPlaybackService service)
    {

        if (screenStatusHandler == null) {
            screenStatusHandler = new ScreenStatusHandler();
        }

        ScreenStatusHelper.addListener(service, screenStatusHandler);
    }

    class ScreenStatusHandler implements ScreenStatusHelper.ScreenStatusListener
    {

        private ScreenStatusHandler()
        {

        }

        @Override
        public void onScreenStatusChanged(boolean isOn)
        {

            AppLogger.info(LOG_TAG,
                    "onScreenStatusChange: " + isOn);

            // One-shot: on the first screen-on event the handler removes itself and clears the
            // field, so registerScreenStatusHandler can create a new one, then retries the fetch.
            if (isOn) {
                ScreenStatusHelper.removeListener(context, this);
                screenStatusHandler = null;
                startGetLyrics();
            }
        }

    }

    /**
     * Idempotent: once a controller exists, later calls only refresh the service reference through
     * updateService.
     */
    private void initLyrics(MediaPlaybackService service)
    {

        if (lyricsController != null) {
            updateService(service);
            return;
        }

        AppLogger.info(LOG_TAG,
                "initLyricsController - service: " + service);

        // Create lyrics controller for the current activity type.
        lyricsController = new LyricsController();
        lyricsController.initialize();
        lyricsController.setPlayer(service);
        // The subscriber is stored as it is added, so releaseLyrics can later remove that same
        // listener.
        lyricsController.addListener(lyricsSubscriber = new AppWidgetLyricsSubscriber(), true);

        // Register the lyrics controller for the app widget player
        LyricsController.register(PlaybackController.ActivityType.APPWIDGET_PLAYER, lyricsController);
    }

    /**
     * Detaches the player and listener and resets the controller before dropping both references,
     * so a later initLyrics builds a new pair.
     */
    private void releaseLyrics()
    {

        if (lyricsController == null) {
            return;
        }

        // Unset player, remove listeners, reset internal mechanisms
        lyricsController.setPlayer((PlaybackController) null);
        lyricsController.removeListener(lyricsSubscriber);
        lyricsController.reset();

        lyricsController = null;
        lyricsSubscriber = null;
    }

    /**
     * Getter for Lyrics controller, use this method to get Lyrics settings
     * and data
     * 
     * @return The lyrics controller object
     */
    public LyricsController getLyricsController()
    {

        return lyricsController;
    }

    /**
     * Records the current track once per track id while a home launcher is the
     * top running task.
     */
    public void notifyTrackChanged(Context context)
    {

        // Nothing happens until the fetch job has stored a track.
        if (track == null || track.getTrack() == null)
            return;

        // A track event is recorded once per track id: later line changes of the same track find
        // it equal and skip it.
        boolean equal = track.getTrack().getTrackId() == lastTrackId;

        // The event is recorded only while a home launcher is the top task, and lastTrackId
        // changes only when it is, so the same track can be recorded later.
        if (isLauncherForeground(context) && !equal) {
            DefaultLyricsSource
                    .getInstance(context)
                    .trackEvent(track, playerTag);
            lastTrackId = track.getTrack().getTrackId();
        }
    }

    /**
     * Stops any running fetch and clears all per-track state; lastTrackId becomes -1, so the next
     * track's event is never treated as a duplicate.
     */
    private void resetData()
    {

        // Cancel current task
        LyricsFletcher
                .getInstance(LyricsFletcher.FletchOrigin.MAIN).stop();

        lyricsTask = null;

        // Cleanup internal mechanisms
        if (getLyricsController() != null) {
            getLyricsController().reset();
        }

        AppLogger.info(LOG_TAG, "resetData");

        // Reset status variables
        lyricsLines = null;
        mLastTaskSongId = -1;
        currentLine = -1;
        track = null;
        lastTrackId = -1;
    }

    /**
     * Guards run in order: no service, no widget with COMPAT_LYRICS, this audio id already fetched
     * (only redraw), or a fetch for it already queued (nothing). Only after these is old state
     * reset, and the app must be in the background with the screen on before a new job is queued.
     */
    private void startGetLyrics()
    {

        AppLogger.info(LOG_TAG,
                "startGetLyrics - - - - - - - ");

        if (service == null) {
            return;
        }

        if (!hasFeature(service, PlayerAppWidget.WidgetFeature.COMPAT_LYRICS)) {
            return;
        }

        // mLastTaskSongId is set only by a finished job, so a match means this song's lyrics were
        // already handled and a redraw is enough.
        if (mLastTaskSongId == service.getAudioId()) {
            onBroadcast(service, ACTION_UPDATE_LYRICS);
            return;
        }

        // A job for this audio id is still queued or running, so a second one is not started.
        if (lyricsTask != null
                && lyricsTask.trackId == service.getAudioId()) {
            return;
        }

        AppLogger.info(LOG_TAG,
                "startGetLyrics mLastTaskSongId: " + mLastTaskSongId);
        AppLogger.info(LOG_TAG,
                "startGetLyrics service.getAudioId(): " + service.getAudioId());

        // Cancel current task
        resetData();

        // resetData resets the lyrics controller without releasing it, so this normally just
        // refreshes the service; it builds a new controller only after destroy has released the
        // old one.
        initLyrics(service);

        // In the foreground the fetch stops after the reset, leaving lyricsTask null and
        // mLastTaskSongId -1, so the next background call fetches again.
        if (!isInBackground()) {
            AppLogger
                    .info(LOG_TAG,
                            "startGetLyrics: NON SI FA LA CHIAMATA PERCHE' NON SIAMO IN BG");

            return;
        }
        // With the screen off, a screen-on listener is registered and the call ends; the listener
        // calls startGetLyrics again once the screen turns on.
        if (!ScreenStatusHelper.isScreenOn(service)) {
            AppLogger
                    .info(LOG_TAG,
                            "startGetLyrics: NON SI FA LA CHIAMATA PERCHE' LO SCHERMO E' SPENTO");
            registerScreenStatusHandler(service);
            return;
        }

        AppLogger.info(LOG_TAG,
                "startGetLyrics START ");

        // The job runs once the fetcher has its item; execute publishes the lyrics to the
        // controller, whose listener then updates lyricsLines and currentLine.
        lyricsTask = new FletchJob() {

            @Override
            public void execute() {

                context.getSharedPreferences("Music", ConfigManager.getPrefsMode());

                ModelTrack item = getTrack();

                // Lyrics are published only when the item has a lyrics body, neither the lyrics
                // nor the track is restricted, and the item reports itself available.
                boolean withLyrics = item != null && item.hasLyrics() && item.getLyrics() != null;
                boolean isRestricted = withLyrics && item.getLyrics().isRestricted();
                boolean isTrackRestricted = item != null && item.getTrack() != null && item.getTrack().isRestricted();
                boolean isTrackWithinCountry = item != null && item.getTrack() != null && item.isAvailable();

                if (withLyrics && !isRestricted && !isTrackRestricted && isTrackWithinCountry) {

                    AppLogger.info("LyricsFletcherBundle","getLyricsController().parseLyrics(");

                    // A token is created before publishing, for the lyrics controller's own use.
                    getLyricsController().createToken();

                    // The lyrics' own id wins; the track's lyrics id is used only when the former
                    // is -1. Example: lyrics id -1 and track lyrics id 57 give revisionId 57. Both
                    // are cast to int.
                    int revisionId = -1;
                    if (item.getLyrics().getLyricsId() != -1) {
                        revisionId = (int) item.getLyrics().getLyricsId();
                    } else {
                        revisionId = (int) item.getTrack().getLyricsId();
                    }

                    getLyricsController().publishLine(
                            item.getLyrics().getBody(),
                            true,
                            false,
                            item.getLyrics().getLanguage(),
                            -1,
                            revisionId);

                    // Sync immediately when the player is paused.
                    if (service != null) {
                        // While playing, the controller follows playback on its own; when paused
                        // it is moved once to the current position so the right line is picked.
                        if (!service.isMusicPlaying()) {
                            getLyricsController().seekTo(
                                    service.getCurrentPositionMs());
                        }
                    }

                    // Save track ref to active track
                    AppWidgetController.this.track = item;

                    // Save footprint
                    notifyTrackChanged(context);
                } else {
                    if (service != null) {
                        onBroadcast(service, ACTION_UPDATE_LYRICS);
                    }
                }
                // Set in both branches, so a later startGetLyrics for the same audio id only
                // redraws, even if no lyrics were found.
                mLastTaskSongId = trackId;
            }
        };

        // Prepare all the params
        // @formatter:off
        lyricsTask.configure(
                null,
                service.getAudioId(),
                service.getPlayingArtistId(),
                service.getAlbumId(),
                service.getTrackDurationMs(),
                service.getTrackName(),
                service.getArtistName(),
                service.getAlbumName(),
                service.getSpotifyTrackId(),
                service.getCurrentPath(),
                false,
                RequestPriority.FOREGROUND
        );
        // @formatter:on
        onBroadcast(service, ACTION_UPDATE_LYRICS);

        // Queued on the MAIN origin fetcher, the same one resetData stops when a new fetch begins.
        LyricsFletcher.getInstance(LyricsFletcher.FletchOrigin.MAIN)
                .enqueue(service, lyricsTask);
    }

    /**
     * Checks whether a home launcher is the top running task.
     */
    public boolean isLauncherForeground(Context context)
    {
        // Collects the package of every activity that answers the HOME intent.
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        final List<String> LAUNCHERS = new ArrayList<String>();
        for (ResolveInfo app : context.getPackageManager()
                .queryIntentActivities(intent, 0)) {
            LAUNCHERS.add(app.activityInfo.packageName);
        }
        final ActivityManager am = (ActivityManager)context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningTasks(1) returns at most the top task, so only the foreground task is compared
        // with the launcher packages.
        for (final ActivityManager.RunningTaskInfo task : am
                .getRunningTasks(1)) {
            // A task with no running activities or no base activity never counts as the launcher.
            if (task != null && task.numRunning > 0 && task.baseActivity != null
                    && LAUNCHERS.contains(task.baseActivity.getPackageName()))
                return true;
        }
        return false;
    }

    /**
     * Listener added to the lyrics controller; it stores parsed lines and the current index in the
     * outer fields that updateLyrics and performGeneralUpdate read.
     */
    class AppWidgetLyricsSubscriber implements LyricsLineListener
    {

        private AppWidgetLyricsSubscriber()
        {

        }

        /**
         * The service is null after destroy, so events arriving afterwards are dropped.
         */
        private boolean isServiceGone()
        {

            return service == null;
        }

        @Override
        public void onLyricsUpdated(ArrayList<LyricsLine> lines, LyricsLine currentLine, int currentLineIndex, boolean seekFlag) {

            if (isServiceGone())
                return;

            AppLogger.info(LOG_TAG,
                    "AppWidgetLyricsSubscriber - onLyricsTextParsed");

            // The list is kept as handed over; resetData later drops the reference by setting the
            // field to null.
            lyricsLines = lines;

        }

        @Override
        public void onLineChanged(int currentLineIndex, boolean seekFlag) {

            if (isServiceGone())
                return;

            AppLogger.info(LOG_TAG,
                    "AppWidgetLyricsSubscriber - currentLine: " + currentLineIndex);

            // The index is stored even with the screen off or the app in the foreground, so a
            // later redraw shows the right line.
            currentLine = currentLineIndex;

            // Redraws and records the track only while the screen is on and the app is in the
            // background, so foreground use and an off screen trigger no widget pushes.
            if (ScreenStatusHelper.isScreenOn(context)
                    && AppWidgetController.this.isInBackground()) {
                AppWidgetController.this.onBroadcast(service, ACTION_UPDATE_LYRICS);
                notifyTrackChanged(context);
            }

        }

        /**
         * Seek and mode events need no widget change here; both methods do nothing.
         */
        @Override
        public void onSeek(int playheadMs, boolean automatic) {

        }

        @Override
        public void onModeChanged(int mode) {

        }

    }

    /**
     * Static, so it keeps no outer reference; each run fetches the shared instance and redraws
     * progress for every provider class.
     */
    static class ProgressRefreshTask extends TimerTask
    {

        /** The service. */
        private MediaPlaybackService service;

        /**
         * The Constructor.
         * 
         * @param service
         *            the service
         */
        public ProgressRefreshTask(MediaPlaybackService service)
        {

            // Rejecting a null service makes any later null in run the result of cancel.
            if (service == null)
                throw new IllegalArgumentException();

            this.service = service;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.util.TimerTask#run()
         */
        @SuppressWarnings("unchecked")
        @Override
        public void run()
        {

            // run executes on the Timer's own thread, not the main thread; getInstance is
            // synchronized for such callers.
            AppWidgetController controller = getInstance();
            for (Class<?> clazz : WIDGET_CLASSES) {
                // Ids are looked up on every tick, so widgets added or removed while playing are
                // seen within a second.
                controller.updateProgress(this.service, getWidgetIds(service, clazz), (Class<? extends PlayerAppWidget>)clazz);
            }

        }

        /*
         * (non-Javadoc)
         * 
         * @see java.util.TimerTask#cancel()
         */
        @Override
        public boolean cancel()
        {

            // Clearing the service first means any tick still running after cancel gets empty ids
            // and a null service, and updateProgress returns without pushing.
            service = null;
            return super.cancel();
        }
    }

}
