/*
 * Drives a home-screen widget that starts audio recognition through MusicIdService and mirrors
 * that service's broadcasts as status messages, a rotating circle animation and a tappable result
 * with artwork. onReceive maps each broadcast action to edits on the shared static WidgetViews.
 * WidgetViews collects those edits in one RemoteViews batch until updateWidget pushes it to every
 * widget instance and discards it. AnimationHandler pushes its own batch for each frame, and
 * ArtworkTarget pushes the cover once Picasso finishes loading it. Broadcast handling and artwork
 * delivery both lock on the WidgetViews instance, so neither can push a batch the other is still
 * building.
 */
package com.landalor.android.appwidget;

import android.Manifest;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RemoteViews;

import com.landalor.android.model.MXMFingerprint;
import com.landalor.android.model.ModelTrack;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;

import app.ui.R;
import app.ui.ConfigManager;
import app.ui.FingerprintBroadcaster;
import app.ui.LyricsPaneActivity;
import com.squareup.picasso.Target;
import app.ui.MusicIdService;
import app.ui.PermissionsHelper;
import app.ui.RecognizerStatus;
import app.ui.RecordAudioPermissionActivity;
import app.ui.RoundedBitmapTransform;
import app.ui.StringHelper;
import app.ui.ViewUtils;

/**
 * Implementation of App Widget functionality.
 */
public class AppWidgetFingerprint extends AppWidgetProvider {

    /**
     * Read back in onReceive to choose MusicIdService.INTERRUPT over START; setStartAction sets it
     * true only while the animation runs.
     */
    private static final String BUNDLE_KEY_INTERRUPT = "AppWidgetFingerprint_interrupt";
    /**
     * Custom broadcast action carried by the widget's click PendingIntents; onReceive turns it
     * into either a permission request or a service start.
     */
    private static final String ACTION_START_MUSICID = "com.landalor.android.appwidget.AppWidgetFingerprint.START_MUSICID_PERMISSION_AWARE";

    /**
     * Set when lyrics arrive and cleared when the recognizer reports LISTENING; while it is true,
     * ENGINE_STOP leaves the shown result instead of going back to the start prompt.
     */
    private static boolean listening = false;
    /**
     * Cleared by resetInterrupted after each final outcome (errors, offline, results); no code in
     * this class sets it to true.
     */
    public static boolean interrupted = false;

    /**
     * Created lazily on the first onReceive, so its Handler is bound to the looper of the thread
     * that delivered that broadcast.
     */
    private static AnimationHandler animationHandler;
    /**
     * Single shared builder of pending widget edits, and also the lock object that onReceive and
     * ArtworkTarget synchronize on.
     */
    private static WidgetViews widgetViews;

    /**
     * Keeps the in-flight Picasso target strongly reachable until its load succeeds or fails,
     * after which the callback clears it.
     */
    private static ArtworkTarget pendingBitmapTarget;

    /**
     * Rebuilt on each LYRICS_FETCHED broadcast, replacing any earlier one.
     */
    public static Intent launchIntent;

    /**
     * Copies every extra of the given intent into a new FINGERPRINT_RESULT intent.
     */
    public static void prepareLaunchIntent(Intent intent) {
        launchIntent = new Intent(MusicIdService.FINGERPRINT_RESULT);
        launchIntent.putExtras(intent);
    }

    /**
     * Returns the ids of all placed instances of this provider; any exception from
     * AppWidgetManager yields an empty array, so callers push to no widgets instead of failing.
     */
    public static int[] getWidgetIds(Context context) {
        ComponentName provider = new ComponentName(context, AppWidgetFingerprint.class);
        int[] widgetIds;
        try {
          widgetIds = AppWidgetManager.getInstance( context ).getAppWidgetIds(provider);
        } catch ( Exception e ) {
          widgetIds = new int[0];
        }
        return widgetIds;
    }

    /**
     * Puts the idle prompt and a non-interrupting start action into a fresh batch and pushes it to
     * all instances; it creates widgetViews itself, so it can run before any broadcast has.
     */
    public static void showListeningState ( Context context ) {
        if ( widgetViews == null ) {
            widgetViews = new WidgetViews();
        }
        widgetViews.showMessage(context, context.getString(R.string.appwidget_musicid_start));
        widgetViews.setStartAction(context, false);
        widgetViews.updateWidget(context, getWidgetIds(context));
    }

    /**
     * Resets every instance to the idle start prompt. When reached through onReceive's fallback
     * branch, widgetViews already exists, because onReceive creates it before delegating to the
     * superclass.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        widgetViews.showMessage(context, context.getString(R.string.appwidget_musicid_start));
        widgetViews.setStartAction(context, false);
        // Pushes to all ids from getWidgetIds rather than only appWidgetIds, so every instance
        // gets the same views.
        widgetViews.updateWidget(context, getWidgetIds(context));
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * Creates the shared helpers lazily, then, under the widgetViews lock, maps each action to
     * view edits. Each handled branch ends in the single updateWidget push at the bottom.
     * Unhandled actions, including the standard widget broadcasts, go to the superclass and return
     * without that push.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }

        if (widgetViews == null) {
            widgetViews = new WidgetViews();
        }

        if (animationHandler == null) {
            animationHandler = new AnimationHandler();
        }

        synchronized (widgetViews) {

            if (action.equals(ACTION_START_MUSICID)) {
                boolean interrupt = intent.getBooleanExtra(BUNDLE_KEY_INTERRUPT, false);
                // On Marshmallow or later without RECORD_AUDIO, a separate activity asks for the
                // permission and the service is not started on this tap. Otherwise the service
                // starts, and the interrupt extra picks INTERRUPT instead of START.
                if (ViewUtils.isMarshmallowOrLater() && !PermissionsHelper.hasPermission(context, Manifest.permission.RECORD_AUDIO)) {
                    // we need to start another activity to ask for permissions
                    Intent tpIntent = new Intent(context, RecordAudioPermissionActivity.class);
                    tpIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    tpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    ViewUtils.startActivitySafely(context, tpIntent);
                } else {
                    Intent listenIntent = new Intent(context, MusicIdService.class);
                    listenIntent.setAction(interrupt ? MusicIdService.INTERRUPT : MusicIdService.START);
                    listenIntent.putExtra(MusicIdService.EXTRA_START_LISTENING, true);
                    context.startService(listenIntent);
                }
            } else if (action.equals(MusicIdService.GN_ERROR)) {
                // The error branches share a pattern: stop the animation, show a message and reset
                // interrupted. GN_ERROR, OFFLINE_ON and SERVICE_NOT_SET also disable the result
                // tap.
                animationHandler.stop();
                widgetViews.clearResultIntent(context);
                widgetViews.showMessage(context, context.getString(R.string.error_no_microphone));
                resetInterrupted(context);
            } else if (action.equals(MusicIdService.OFFLINE_ON)) {
                animationHandler.stop();
                widgetViews.clearResultIntent(context);
                // Picks one of several no-connection strings at random on each occurrence.
                widgetViews.showMessage(context, ConfigManager.getRandomStringItem(context, R.array.mxm_error_noconnection));
                resetInterrupted(context);
            } else if (action.equals(MusicIdService.SERVICE_NOT_SET)) {
                widgetViews.showMessage(context, context.getString(R.string.fingerprint_config_err));
                widgetViews.clearResultIntent(context);
                animationHandler.stop();
                resetInterrupted(context);
            } else if (action.equals(MusicIdService.GN_STATUS)) {
                // A missing status extra defaults to IGNORE_ME's ordinal; showStatus writes text
                // only for ANALYZING, FINGERPRINTING, RECOGNIZING and LISTENING.
                int status = intent.getIntExtra(MusicIdService.EXTRA_GN_STATUS,
                        RecognizerStatus.IGNORE_ME.ordinal());
                widgetViews.showStatus(context, status);
            } else if (action.equals(MusicIdService.ENGINE_START)) {
                // Starting the animation also disables the result tap, so an old result cannot be
                // opened while a new recognition runs.
                animationHandler.start(context);
                widgetViews.clearResultIntent(context);
            } else if (action.equals(MusicIdService.ENGINE_START)) {
                widgetViews.showMessage(context, context.getString(R.string.appwidget_musicid_matching));
            } else if (action.equals(MusicIdService.ENGINE_LISTEN)) {
                widgetViews.showMessage(context, context.getString(R.string.appwidget_musicid_listening));
            } else if (action.equals(MusicIdService.ENGINE_STOP)) {
                // stop queues a STOP message that restores the normal start action. The start
                // prompt replaces the text only when listening is false, that is, when no lyrics
                // result has arrived since the last LISTENING status.
                animationHandler.stop();
                if ( !listening ) {
                    widgetViews.showMessage(context, context.getString(R.string.appwidget_musicid_start));
                }
            } else if (action.equals(MusicIdService.FINGERPRINT_RESULT)) {
                // The fingerprint extra is read without a null check, so this action must always
                // carry it.
                MXMFingerprint fingerprint = intent.getParcelableExtra("MXMFingerprintParamObject");
                String trackName = fingerprint.getTrackName();
                String artistName = fingerprint.getArtistName();
                widgetViews.showResult(context, trackName, artistName);
                widgetViews.setStartAction(context, false);
                animationHandler.stop();
                // Reuses the received broadcast, with all its extras, as the explicit activity
                // intent opened when the result area is tapped.
                intent.setClass(context, LyricsPaneActivity.class);
                widgetViews.setResultIntent(context, intent);
                resetInterrupted(context);
            } else if (action.equals(MusicIdService.LYRICS_FETCHED)) {
                // Marks that a result is shown, so a later ENGINE_STOP keeps it on screen.
                listening = true;
                MXMFingerprint fingerprint = intent.getParcelableExtra("MXMFingerprintParamObject");
                String trackName = fingerprint.getTrackName();
                String artistName = fingerprint.getArtistName();
                ModelTrack track = intent.getParcelableExtra("ModelTrackParam");
                // The cover URL is null when the track or its initFields is missing; loadArtwork
                // then shows only the placeholder.
                String artworkUrl = (track == null || track.initFields() == null) ? null : track.initFields().getCoverArt(context, -1);
                AppWidgetFingerprint.prepareLaunchIntent(intent);
                // Writes the placeholder into this batch now; the real image arrives later through
                // ArtworkTarget as a separate push.
                widgetViews.loadArtwork(context, artworkUrl);
                widgetViews.showResult(context, trackName, artistName);
                widgetViews.setStartAction(context, false);
                animationHandler.stop();
                intent.setClass(context, LyricsPaneActivity.class);
                widgetViews.setResultIntent(context, intent);
                resetInterrupted(context);
            } else if ( action.equals(MusicIdService.NETWORK_ERROR) ) {
                widgetViews.showMessage(context, context.getString(R.string.appwidget_musicid_retry));
                animationHandler.stop();
                resetInterrupted(context);
            } else if (action.equals(MusicIdService.SERVER_ERROR)) {
                long errId = intent.getLongExtra(MusicIdService.SERVER_ERROR_CODE, -1);
                String errMsg = intent.getStringExtra(MusicIdService.SERVER_ERROR_DATA);

                widgetViews.showMessage(context, context.getResources().getString(R.string.fingerprint_server_err));
                animationHandler.stop();
                resetInterrupted(context);
            } else {
                // Standard widget broadcasts reach onUpdate and onDeleted through the superclass;
                // returning here skips the shared push below.
                super.onReceive(context, intent);
                return;
            }

            // Pushes the batch built above and clears it, so the next event starts from a fresh
            // RemoteViews.
            widgetViews.updateWidget(context, getWidgetIds(context));
        }
    }

    private void resetInterrupted(Context context) {
        boolean wasInterrupted = interrupted;
        interrupted = false;
    }

    /**
     * Picasso callback for the real cover; it holds the context only weakly, so a pending download
     * does not keep it from being collected.
     */
    static class ArtworkTarget implements Target {

        private WeakReference<Context> contextRef;

        public ArtworkTarget ( Context context ) {
            // Rejects a null context when the target is built, because the load callback needs one
            // to push the artwork.
            if ( context == null ) {
                throw new NullPointerException();
            }
            contextRef = new WeakReference<Context>(context);
        }

        @Override
        public void onBitmapFailed(Drawable arg0) {
            pendingBitmapTarget = null;
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom arg1) {
            Context context = contextRef.get();
            // If the context was collected or no bitmap arrived, the placeholder already pushed
            // stays on screen.
            if (bitmap == null || context == null) {
                pendingBitmapTarget = null;
                return;
            }
            // Locks like onReceive, so this push cannot interleave with a broadcast building its
            // batch. It carries only the image, because the previous push reset views.
            synchronized (widgetViews) {
                widgetViews.setArtwork(context, bitmap);
                widgetViews.updateWidget(context, getWidgetIds(context));
            }
            pendingBitmapTarget = null;
        }

        @Override
        public void onPrepareLoad(Drawable arg0) {}

    }

    /**
     * Wraps one RemoteViews that collects edits: every setter creates it lazily, and updateWidget
     * sends it and nulls it. Each push therefore sends a freshly inflated layout with only the
     * edits made since the last push.
     */
    static class WidgetViews {

        private RemoteViews views;

        private WidgetViews () {}

        /**
         * Discards any unpushed edits; AnimationHandler calls it before each frame and on stop to
         * start from a clean batch.
         */
        public void createViews(Context context) {
            views = new RemoteViews(context.getPackageName(), R.layout.widget_musicid);
        }

        /**
         * Does nothing when no edits are pending; after sending, views is nulled so the next
         * setter starts a new batch.
         */
        public void updateWidget(Context context, int[] widgetIds) {

            if ( views == null ) {
                return;
            }

            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            if (widgetIds != null) {
                manager.updateAppWidget(widgetIds, views);
            } else {
                ComponentName divComponent = new ComponentName(context, getClass());
                manager.updateAppWidget(divComponent, views);
            }
            views = null;
        }

        public void showResult(Context context, CharSequence title, CharSequence artist) {
            if ( views == null ) {
                createViews(context);
            }

            // The result layout and the single message share the same space, so one is shown and
            // the other hidden; showMessage does the reverse.
            views.setViewVisibility(R.id.widget_musicid_single_message, View.INVISIBLE);
            views.setViewVisibility(R.id.widget_musicid_result_layout, View.VISIBLE);
            views.setTextViewText(R.id.widget_musicid_title, title);
            views.setTextViewText(R.id.widget_musicid_artist, artist);
        }

        /**
         * Shows a rounded 128x128 placeholder at once, then starts an asynchronous Picasso load
         * with the same transform into a new ArtworkTarget when the URL is not blank.
         */
        public void loadArtwork(Context context, String artworkUrl) {
            //  Load the default artwork bitmap
            Bitmap artworkBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.placeholder_album_thumb);
            RoundedBitmapTransform transform = new RoundedBitmapTransform(5.0f);
            transform.setKeyPrefix(artworkUrl);
            transform.setHeight(128);
            transform.setWidth(128);
            artworkBitmap = transform.transform(artworkBitmap);
            widgetViews.setArtwork(context, artworkBitmap);

            //  Load the real artwork
            if ( !StringHelper.isBlank(artworkUrl) ) {
                // Assigning the static field keeps the target reachable until a callback clears
                // it; a newer load replaces the reference.
                pendingBitmapTarget = new ArtworkTarget(context);

                Picasso.with(context).load(artworkUrl)
                        .resize(128, 128)
                        .transform(transform)
                        .into(pendingBitmapTarget);
            }

        }

        public void setArtwork(Context context, Bitmap bitmap) {
            if ( views == null ) {
                createViews(context);
            }

            views.setImageViewBitmap(R.id.widget_musicid_artwork, bitmap);
        }

        /**
         * Maps the recognizer state to a message. All four matched states show the same listening
         * text, and any other state leaves the message unchanged. LISTENING also clears the static
         * listening flag, so a later ENGINE_STOP shows the start prompt again.
         */
        public void showStatus(Context context, int ordinal) {
            if ( views == null ) {
                createViews(context);
            }

            String text = null;

            final RecognizerStatus state = FingerprintBroadcaster.stateFromOrdinal(ordinal);

            if (RecognizerStatus.ANALYZING.equals(state)) {
                text = context.getString(R.string.appwidget_musicid_listening);
            } else if (RecognizerStatus.FINGERPRINTING.equals(state)) {
                text = context.getString(R.string.appwidget_musicid_listening);
            } else if (RecognizerStatus.RECOGNIZING.equals(state)) {
                text = context.getString(R.string.appwidget_musicid_listening);
            } else if (RecognizerStatus.LISTENING.equals(state)) {
                listening = false;
                text = context.getString(R.string.appwidget_musicid_listening);
            }
            if (text != null) {
                showMessage(context, text);
            }
        }

        public void showMessage(Context context, CharSequence text) {

            if ( views == null ) {
                createViews(context);
            }

            views.setViewVisibility(R.id.widget_musicid_result_layout, View.INVISIBLE);
            views.setViewVisibility(R.id.widget_musicid_single_message, View.VISIBLE);
            views.setTextViewText(R.id.widget_musicid_single_message, text);
        }

        /**
         * Binds one broadcast PendingIntent to the icon, circle and message views. Request code 0
         * with FLAG_UPDATE_CURRENT makes every call share that PendingIntent and overwrite its
         * interrupt extra, so the last call decides whether taps send START or INTERRUPT.
         */
        public void setStartAction(Context context, boolean interrupt) {
            if ( views == null ) {
                createViews(context);
            }

            Intent intent = new Intent(ACTION_START_MUSICID);
            intent.putExtra(BUNDLE_KEY_INTERRUPT, interrupt);
            PendingIntent pendingStartIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            views.setOnClickPendingIntent(R.id.widget_musicid_icon, pendingStartIntent);
            views.setOnClickPendingIntent(R.id.widget_musicid_anim_circle, pendingStartIntent);
            views.setOnClickPendingIntent(R.id.widget_musicid_single_message, pendingStartIntent);
        }

        public void setAnimationBitmap(Context context, Bitmap bmp) {
            if ( views == null ) {
                createViews(context);
            }
            views.setImageViewBitmap(R.id.widget_musicid_anim_circle, bmp);
        }

        /**
         * Binds the result area to open the given activity. The intent's hash code serves as the
         * request code, and FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with that code.
         */
        public void setResultIntent (Context context, Intent intent) {

            if ( views == null ) {
                createViews(context);
            }

            if ( intent != null ) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }

            PendingIntent pendingIntent = PendingIntent.getActivity(context, intent.hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);

            views.setOnClickPendingIntent(R.id.widget_musicid_result_layout, pendingIntent);
        }

        /**
         * Binds the result area to a throwaway broadcast PendingIntent and cancels it at once, so
         * tapping the result does nothing until setResultIntent runs again.
         */
        public void clearResultIntent (Context context) {
            if ( views == null ) {
                createViews(context);
            }

            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_CANCEL_CURRENT);
            views.setOnClickPendingIntent(R.id.widget_musicid_result_layout, pendingIntent);
            pendingIntent.cancel();
        }

    }

    /**
     * INIT decodes bitmaps and queues ANIM. Each ANIM pushes one rotated frame with an
     * interrupting start action and reschedules itself after FRAME_RATE ms. STOP restores the
     * normal start action, frees the bitmaps and drops the context. start and stop only queue
     * messages, so all the work runs in order on the handler's looper.
     */
    static class AnimationHandler extends Handler {

        private static final int INIT = 0;
        private static final int ANIM = 1;
        private static final int STOP = 2;

        private static final long FRAME_RATE = 33; // ms
        /**
         * Degrees per second: 270 means three quarters of a turn each second.
         */
        private static final long ROTATION_RATE = 270L; // 360= 1 round/sec

        private float rotation = 0f;
        private long lastFrameTime;
        private Bitmap sourceBitmap;
        private Bitmap outputBitmap;
        private Matrix rotationMatrix;
        private float scale;

        private WeakReference<Context> contextRef;

        private AnimationHandler() {
            // private constructor
        }

        /**
         * Replaces any earlier context; calling it while running queues another INIT, which
         * reloads the bitmaps and restarts the loop with one pending ANIM.
         */
        public synchronized void start(Context context) {
            contextRef = new WeakReference<Context>(context);
            sendEmptyMessage(INIT);
        }

        /**
         * Drops pending INIT and ANIM; when the animation was never started or has already stopped
         * (contextRef null), no STOP is queued and the widget is left as it is.
         */
        public synchronized void stop() {
            removeMessages(INIT);
            removeMessages(ANIM);

            if ( contextRef == null ) {
                return;
            }

            sendEmptyMessage(STOP);
        }

        @Override
        public void handleMessage(Message msg) {

            Context context = null;
            if (contextRef != null) {
                context = contextRef.get();
            }
            // If the context has been collected, the loop simply ends without the STOP reset of
            // the start action.
            if ( context == null ) {
                this.removeMessages(INIT);
                this.removeMessages(ANIM);
                return;
            }

            switch (msg.what) {
                case INIT:
                    this.initBitmaps(context);
                    // Clearing both before sending leaves exactly one ANIM loop running.
                    this.removeMessages(INIT);
                    this.removeMessages(ANIM);
                    this.sendEmptyMessage(ANIM);
                    break;
                case ANIM:
                    // Starts a fresh batch, so each frame pushes only the circle bitmap and the
                    // click action.
                    widgetViews.createViews(context);
                    widgetViews.setAnimationBitmap(context, this.renderFrame(context, this.rotation));
                    widgetViews.setStartAction(context, true);
                    widgetViews.updateWidget(context, AppWidgetFingerprint.getWidgetIds(context));

                    // Elapsed ms times degrees per second: 33 ms × 270 / 1000 gives about 8.91
                    // degrees. After initBitmaps, lastFrameTime is -1, so the first step is
                    // computed from the whole current clock value and sets the starting angle.
                    final float rotationDelta = (((System.currentTimeMillis() - this.lastFrameTime) * ROTATION_RATE) / 1000.0f);
                    // The modulo keeps the angle within 0 to 360 for non-negative sums.
                    this.rotation = (this.rotation + rotationDelta) % 360;
                    this.lastFrameTime = System.currentTimeMillis();
                    this.sendEmptyMessageDelayed(ANIM, FRAME_RATE);
                    break;
                case STOP:
                    this.removeMessages(INIT);
                    this.removeMessages(ANIM);

                    // Pushes a batch holding only the non-interrupting start action, so taps send
                    // START again.
                    widgetViews.createViews(context);
                    widgetViews.setStartAction(context, false);
                    widgetViews.updateWidget(context, AppWidgetFingerprint.getWidgetIds(context));

                    this.releaseBitmaps(context);

                    contextRef = null;
                    break;
                default:
                    super.handleMessage(msg);
            }
        }

        /**
         * The output is 80x80 in the source's pixel config; scale is 80 divided by the source
         * width, so a 160 px source gives 0.5, and the height uses the same factor.
         */
        private void initBitmaps ( Context context ) {
            lastFrameTime = -1L;
            sourceBitmap = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.appwidget_musicid_anim_circle);
            outputBitmap = Bitmap.createBitmap(80, 80, sourceBitmap.getConfig());
            scale = ((float) outputBitmap.getWidth()) / sourceBitmap.getWidth();
            rotationMatrix = new Matrix();
        }

        private void releaseBitmaps ( Context context ) {
            lastFrameTime = -1L;
            if (sourceBitmap != null) {
                sourceBitmap.recycle();
                sourceBitmap = null;
            }
            if (outputBitmap != null) {
                outputBitmap.recycle();
                outputBitmap = null;
            }
        }

        /**
         * Returns null when the bitmaps are absent (before INIT or after STOP). Otherwise it
         * clears the shared output bitmap and draws the rotated, scaled source into it. The same
         * Bitmap object is returned on every frame.
         */
        private Bitmap renderFrame ( Context context, float angle ) {

            if (outputBitmap == null || sourceBitmap == null) {
                return null;
            }

            Canvas canvas = new Canvas(outputBitmap);
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            // Rotates about the source's own centre first, then postScale shrinks the result into
            // the 80x80 output.
            rotationMatrix.setRotate(angle, ((float) sourceBitmap.getWidth()) / 2.0f,
                    ((float) sourceBitmap.getHeight()) / 2.0f);
            rotationMatrix.postScale(scale, scale);
            canvas.drawBitmap(sourceBitmap, rotationMatrix, null);

            return outputBitmap;
        }

    }

}
