/*
 * Drives a screen where the user times lyric lines against playback of a track and then submits
 * the result. On view creation, prepareSync starts a background thread that fetches the lyrics,
 * retrying once, and then, on the UI thread, loads them into the lyrics manager and swaps the
 * loader for a tap-to-start prompt. The first tap on next animates the prepare screen away and
 * starts a three-second countdown on SyncHandler, which ends in startSyncNow creating and starting
 * the resync engine; during sync, next and prev clicks move the engine's current line while a
 * one-second tick updates the progress views. Bottom sheets, the preview dialog and quick edit
 * pause playback and record pausedPosition, which onDismissed and onResume seek back to.
 * Submission starts a service whose result broadcast, received only between onStart and onStop,
 * finishes the activity or shows an error.
 */
package com.landalor.android.ui.fragment.crowd;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.landalor.android.MediaPlaybackService;
import com.landalor.android.core.api.config.StatusCode;
import com.landalor.android.model.MXMCoreLyrics;
import com.landalor.android.model.MXMCrowdPostFeedback;
import com.landalor.android.model.MXMCrowdUser;
import com.landalor.android.model.MXMTurkey;
import com.landalor.android.model.ModelTrack;
import com.landalor.android.model.sync.MXMCoreSyncMetadata;
import com.landalor.android.ui.dialog.bottomsheet.MXMBottomSheetItem;
import com.landalor.android.ui.fragment.mxm.MXMFragment;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.ui.ActionBarCompat;
import app.ui.AnalyticsHelper;
import app.ui.R;
import app.ui.BaseBottomSheetDialog;
import app.ui.BottomSheetMenuFragment;
import app.ui.ColorUtils;
import app.ui.ConfigManager;
import app.ui.CrowdMenuHelper;
import app.ui.CrowdMenuSource;
import app.ui.CrowdRewardActivity;
import app.ui.DialogBuilder;
import app.ui.DrawableUtils;
import app.ui.FacebookLikeUtils;
import app.ui.AppLogger;
import app.ui.LyricsControllerMedia;
import app.ui.CrowdLyricsActivity;
import app.ui.LyricsResponse;
import app.ui.IMediaPlaybackService;
import app.ui.MxmActivity;
import app.ui.MxmApplication;
import app.ui.NetworkUtils;
import app.ui.PlayerControls;
import app.ui.QuickEditActivity;
import app.ui.RequestPriority;
import app.ui.ScreenWakeLock;
import app.ui.SendSyncService;
import app.ui.ShareUtils;
import app.ui.SpacedTextView;
import app.ui.SpotifyHelper;
import app.ui.StarkView;
import app.ui.SupportReportHelper;
import app.ui.SyncLyricsPreviewDialog;
import app.ui.TintedImageView;
import app.ui.ToolbarUtils;
import app.ui.TypefaceHelper;
import app.ui.ViewUtils;
import app.ui.WeakHandler;

/**
 * Hosts the sync screen and serves as listener for its bottom sheets and for the preview dialog's
 * send action. All view work here runs on the main thread; the fetch thread posts back through
 * runOnUiThread and the handler delivers on the main looper.
 */
public class SyncFragment extends MXMFragment implements BaseBottomSheetDialog.BottomSheetListener,
        SyncLyricsPreviewDialog.SendListener {

    /**
     * Bundle key under which the entry source is put in analytics bundles and under which the
     * quick-edit intent carries the event type.
     */
    public static String SOURCE_KEY = "source";

    /**
     * Blocking fetch of the lyrics body for the metadata, run off the main thread. It holds the
     * fragment and context only weakly, so a closed screen can be collected while the request
     * waits, and hands every result back through runOnUiThread because views may only be touched
     * on the main thread.
     */
    static class LyricsFetchThread extends Thread {
        private final WeakReference<SyncFragment> fragmentRef;
        private final WeakReference<Context> contextRef;
        /**
         * The same object as the fragment's syncMetadata (prepareSync passes it in), so setLyrics
         * here changes what loadSyncedLyrics later reads.
         */
        private final MXMCoreSyncMetadata metadata;

        LyricsFetchThread(SyncFragment fragment, MXMCoreSyncMetadata metadata) {
            super("Thread - " + LyricsFetchThread.class.getName());
            this.fragmentRef = new WeakReference<>(fragment);
            // Captured at construction on the calling thread, since the fragment may be detached
            // and return no context by the time run executes.
            this.contextRef = new WeakReference<>(fragment.getContext());
            this.metadata = metadata;
        }

        @Override
        public void run() {
            // Each reference is checked in turn; if the screen was torn down before the thread
            // ran, run exits without posting anything and without clearing syncThread.
            final Context context = contextRef.get();
            if (context == null) {
                return;
            }

            final SyncFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }

            final Activity activity = fragment.getActivity();
            if (activity == null) {
                return;
            }

            if (NetworkUtils.isNetworkConnected(context)) {
                final LyricsResponse response = fetchLyrics(context);
                String lyricsToSync = null;
                // Only a successful response replaces the lyrics. A failed response leaves
                // lyricsToSync null, so the check below fails even when the metadata already holds
                // lyrics, and the screen ends with the generic error.
                if (response != null && response.getStatusCode().isSuccess()) {
                    metadata.setLyrics(response.getCoreLyrics());
                    lyricsToSync = metadata.getLyrics().getBody();
                }
                // An empty body counts as a failure as well, since there would be no lines to
                // time.
                if (metadata.getLyrics() != null && !TextUtils.isEmpty(lyricsToSync)) {
                    onLyricsReady();
                } else {
                    showErrorAndFinish(activity.getString(R.string.error_something_went_wrong));
                }
            } else {
                // Offline, no request is made; a random no-connection string is toasted and the
                // activity finishes.
                showErrorAndFinish(ConfigManager.getRandomStringItem(context,
                        R.array.mxm_error_noconnection));
            }
        }

        /**
         * Acquire synced lyrics (for the current track), retrying once on failure.<br/>
         * This method <b>blocks</b>.
         */
        private LyricsResponse fetchLyrics(Context context) {
            if (context == null) {
                return null;
            }
            // The second attempt's result is returned as it is, whether it succeeded or not; run
            // then judges it by its status code.
            final LyricsResponse lyricsResponse = queryLyrics(context);
            if (lyricsResponse == null || !lyricsResponse.getStatusCode().isSuccess()) {
                return queryLyrics(context);
            }
            return lyricsResponse;
        }

        private LyricsResponse queryLyrics(Context context) {
            if (context == null) {
                return null;
            }
            // Runs synchronously on this thread through the user session, with the track id and
            // length taken from the shared metadata.
            return MxmApplication.getUserSession().fetchLyrics(context,
                    metadata.getTrack().getTrackId(), metadata.getTrack().getTrackLength(),

                    false, true,
                    new MXMTurkey("playing", RequestPriority.FOREGROUND));
        }

        /**
         * Posts the UI half of success: publish the body to the lyrics manager, then hide the
         * loader and reveal the tap-to-start prompt. syncThread is cleared after that work on the
         * main thread, and also cleared if posting throws, so in both cases the fragment drops its
         * reference to the finished thread.
         */
        private void onLyricsReady() {
            final SyncFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            final Activity activity = fragment.getActivity();
            if (activity == null) {
                return;
            }
            try {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fragment.loadSyncedLyrics();
                        fragment.setPrepareVisible(false);
                        fragment.syncThread = null;
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                fragment.syncThread = null;
            }
        }

        /**
         * An empty message returns before anything else, leaving the activity open. Otherwise the
         * toast and finish run on the main thread, while syncThread is cleared here on the fetch
         * thread right after posting.
         */
        private void showErrorAndFinish(final String message) {
            if (TextUtils.isEmpty(message)) {
                return;
            }
            final SyncFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            final Activity activity = fragment.getActivity();
            if (activity == null) {
                return;
            }
            try {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only a missing-resource failure is caught; when the toast throws it,
                        // finish is skipped.
                        try {
                            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                            activity.finish();
                        } catch (Resources.NotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
                fragment.syncThread = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Main-thread message loop with two message kinds: what 0 carries the countdown with arg1 as
     * seconds left, and what 1 is the self-reposting progress tick. The message queue itself is
     * the state: hasPendingCountdown and hasProgressTicks only ask whether such a message is
     * queued.
     */
    static class SyncHandler extends WeakHandler {
        private WeakReference<SyncFragment> fragmentRef;

        SyncHandler(SyncFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        /**
         * Start the countdown to summon some sync
         */
        void startCountdown() {
            // Worked trace: arg1 starts at 3 and is sent with no delay, so the view shows 3, then
            // 2 and 1 at one-second steps, and the fourth message, handled three seconds after the
            // start with arg1 0, calls startSyncNow.
            final Message msg = obtainMessage(0);
            msg.arg1 = 3;
            sendMessage(msg);
            final SyncFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            // The flag is set after the message is queued; if the fragment is gone only the
            // message is sent.
            fragment.isCountingDown = true;
        }

        /**
         * Each countdown step queues the next one before returning, so this stays true from
         * startCountdown until the message with arg1 0 has been handled.
         */
        boolean hasPendingCountdown() {
            return hasMessages(0);
        }

        void cancelCountdown() {
            // With nothing queued it returns before touching isCountingDown.
            if (!hasPendingCountdown()) {
                return;
            }
            removeMessages(0);
            final SyncFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            fragment.isCountingDown = false;
        }

        /**
         * Each second, will send a tick to scroll the progress bar
         */
        void startProgressTicks() {
            // The guard keeps a single tick chain; a second chain would update progress twice per
            // second.
            if (hasProgressTicks()) {
                return;
            }
            sendEmptyMessage(1);
        }

        boolean hasProgressTicks() {
            return hasMessages(1);
        }

        void stopProgressTicks() {
            removeMessages(1);
        }

        @Override
        public boolean handleMessage(Message msg) {

            // Once the fragment is collected, queued messages are consumed without effect and not
            // reposted, which ends both chains.
            final SyncFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return super.handleMessage(msg);
            }

            switch (msg.what) {
                case 0: {
                    // Countdown
                    final int secs = msg.arg1;
                    if (secs == 0) {
                        fragment.startSyncNow();
                    } else {
                        fragment.showCountdown(true, secs);
                        msg = obtainMessage(0);
                        msg.arg1 = secs - 1;
                        sendMessageDelayed(msg, TimeUnit.SECONDS.toMillis(1));
                    }
                    break;
                }
                case 1: {
                    // Progress sync
                    long pos = fragment.syncManager != null ? fragment.syncManager.flushPending()
                            .getCurrentPositionMs() : 0;
                    // Both values are treated as milliseconds, as updateProgress reads them; for
                    // example position 215400 against duration 215000 while playing pauses the
                    // engine through setPlaying(false). Without a manager the position reads 0.
                    long mMax = fragment.syncMetadata.getDuration();
                    fragment.updateProgress(pos, mMax);
                    if (pos > mMax && fragment.isPlaying) {
                        // End of song
                        fragment.setPlaying(false);
                    }
                    // Reposted on every tick. Only stopProgressTicks ends the chain, called from
                    // updateProgressTicks when not playing and from onDestroyView.
                    sendEmptyMessageDelayed(1, TimeUnit.SECONDS.toMillis(1));
                    break;
                }
            }

            return super.handleMessage(msg);
        }
    }

    /**
     * Bound in bindSyncService; puts the playback service into sync mode as soon as it connects
     * and turns the mode off on disconnect before dropping the reference. onPause also turns the
     * mode off, and onDismissed or a later reconnection turn it back on.
     */
    class SyncServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            syncService = IMediaPlaybackService.Stub.asInterface(service);
            try {
                syncService.setSyncMode(true);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            try {
                if (syncService != null)
                    syncService.setSyncMode(false);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            syncService = null;
        }
    }

    /*
     * =================== *
     * Interaction Logic *
     * ===================
     */

    class SyncClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Every button, done included, is inert while a countdown message is queued, so no
            // line steps or menus happen during the three-second countdown.
            if (syncHandler.hasPendingCountdown()) {
                // Cannot click until countdown is done
                return;
            }
            final int id = view.getId();
            if (id == R.id.fragment_sync_done) {
                // Check if line was ready to publish
                if (!lineReady) {
                    return;
                }
                // lineReady was set by the last forward step, so done only submits after the
                // engine reported readiness.
                submitLyrics();
            } else if (id == R.id.fragment_sync_feedback) {
                showBottomSheetWithRequestCode(1);
            } else if (id == R.id.fragment_sync_prev) {
                if (syncEngine == null) {
                    return;
                }
                // The boolean returned by the engine decides the done button's visibility, but
                // lineReady is cleared regardless, so a done tap does nothing until the next
                // forward step reports ready again. Stepping back while paused also resumes
                // playback.
                boolean isDone = syncEngine.stepToPreviousLine();
                setDoneVisible(isDone);
                lineReady = false;
                // currentLineIndex mirrors the engine after every step; updatePreviewButton
                // enables preview only for indexes above 0.
                currentLineIndex = syncEngine.getLineIndex();
                updatePreviewButton(currentLineIndex);
                if (!isPlaying) {
                    setPlaying(true);
                }
            } else if (id == R.id.fragment_sync_next) {
                // Before sync starts, the first tap on next dismisses the prepare screen; the
                // countdown is started from the animation chain in dismissPrepareScreen. While paused,
                // a tap resumes instead of advancing.
                if (!isSyncActive()) {
                    dismissPrepareScreen();
                } else if (syncEngine == null) {
                    return;
                } else {
                    if (isPlaying) {
                        // Only while playing does a tap advance; the returned readiness both shows
                        // the done button and arms the done click.
                        lineReady = syncEngine.stepToNextLine();
                        setDoneVisible(lineReady);
                        currentLineIndex = syncEngine.getLineIndex();
                        updatePreviewButton(currentLineIndex);
                    } else {
                        setPlaying(true);
                    }
                }
            } else if (id == R.id.fragment_sync_play_pause) {
                setPlaying(!isPlaying);
            } else if (id == R.id.preview_button_tv) {
                if (syncEngine == null) {
                    return;
                }
                // Preview pauses at a saved position; this fragment fills both listener slots of
                // the dialog, and as a SendListener its onSendClicked submits the lyrics.
                pausedPosition = syncManager.getPosition();
                setPlaying(false);
                SyncLyricsPreviewDialog previewDialog = new SyncLyricsPreviewDialog();
                previewDialog.show(getActivity(), syncEngine.getResyncedLyrics(),
                        SyncFragment.this, SyncFragment.this);
            }
        }
    }

    /**
     * Handles the submit result and playback-state broadcasts registered in onStart; anything
     * arriving after the content view is gone, or without an action, is dropped.
     */
    class SyncReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!hasContentView() || intent == null) {
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            if (TextUtils.equals(action, SendSyncService.ACTION_RESULT)) {
                hideProgressDialog();
                // A missing status extra defaults to code 200 before conversion.
                final StatusCode statusCode = StatusCode.fromCode(intent.getIntExtra(
                        SendSyncService.EXTRA_STATUS, 200));
                if (statusCode.isSuccess()) {
                    AnalyticsHelper.sendEvent("i:sync.done");
                    Bundle slugEventParams = new Bundle();
                    slugEventParams.putLong("time_spent", getForegroundTimeMillis(false));
                    AnalyticsHelper.sendEventWithBundle("i:sync.done", slugEventParams);
                    AnalyticsHelper.trackEventWithParams(getContext(), "i:sync.done", getAnalyticsParams());

                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("MXMSyncMetadata.PARAM_NAME_OBJECT", syncMetadata);
                    // Inside this branch isSuccess already holds, so the result is RESULT_OK; the
                    // updated metadata travels back to the caller.
                    getActivity().setResult(statusCode.isSuccess() ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                            resultIntent);
                    FacebookLikeUtils.logSyncDone(getActivity(), -1);
                    getActivity().finish();

                    // The reward screen starts after finish was requested, using the feedback and
                    // the previous user object that the service attached to the broadcast.
                    MXMCrowdPostFeedback feedback = intent.getParcelableExtra
                            (SendSyncService.EXTRA_FEEDBACK);
                    MXMCrowdUser oldUser = intent.
                            getParcelableExtra(SendSyncService.EXTRA_OLD_USER);
                    CrowdRewardActivity.startRewardWithFeedback(getActivity(),
                            CrowdMenuHelper.CrowdActionType.SYNC, oldUser, feedback);
                } else {
                    final String message = intent.getStringExtra(SendSyncService.EXTRA_HINT_MESSAGE);
                    // Example: hint "network" gives label "error.network"; a missing or empty hint
                    // gives "error.unknown_error". The progress dialog was already hidden above,
                    // and the screen stays open behind the error dialog.
                    final String errorLabel = "error." + (TextUtils.isEmpty(message) ?
                            "unknown_error" : message);
                    AnalyticsHelper.sendGaEvent("sync", errorLabel, null, null);
                    Bundle errorEventParams = new Bundle();
                    errorEventParams.putString("error_code", errorLabel);
                    AnalyticsHelper.sendEventWithBundle("i:sync_lyrics.error", errorEventParams);
                    showErrorDialog(getContext().getString(R.string.fragment_syncing_submit_error));
                }
            } else if (TextUtils.equals(action, MediaPlaybackService.ACTION_PLAYBACK_CHANGED)) {
                // Track and play-state changes restart or stop the tick chain according to
                // isPlaying; only play-state changes also redraw the play/pause icon.
                updateProgressTicks();
            } else if (TextUtils.equals(action, MediaPlaybackService.ACTION_PLAYSTATE_CHANGED)) {
                updatePlayControls();
                updateProgressTicks();
            }
        }
    }

    /*
     * ================ *
     * Models & Engines *
     * ================
     */
    private CrowdMenuHelper.SyncEntrySource sourceType = null;

    /**
     * Parcelled in through the activity intent; lyrics are filled by the fetch thread or by an
     * editor result, subtitles by prepareSyncMetadata, and the whole object goes to the submit
     * service and back as the activity result.
     */
    protected MXMCoreSyncMetadata syncMetadata;
    /**
     * Resync engine; stays null until the first startSyncNow, and prev, next, preview and editing
     * return early while it is null.
     */
    private PlayerControls syncEngine;
    private ModelTrack track;

    /**
     * Created in onCreate, initialized in onResume and released in onPause; its position is the
     * source of pausedPosition.
     */
    private LyricsControllerMedia syncManager;
    private SyncClickListener clickListener = new SyncClickListener();

    /**
     * Current fetch thread; interruptLoading interrupts it and the thread clears the field itself
     * when it finishes.
     */
    protected LyricsFetchThread syncThread;
    private SyncReceiver broadcastReceiver = new SyncReceiver();
    private ProgressDialog progressDialog;
    /**
     * Local playback flag; setPlaying keeps it in step with the engine, while onPause and
     * prepareSync set it to false directly.
     */
    protected boolean isPlaying = false;

    /*
     * ========================
     * States and Global Vars *
     * ========================
     */
    protected boolean lineReady = false;
    /**
     * -1 means sync has not started or was restarted; isSyncActive tests it to choose next's
     * behaviour, the back menu and the play-control scale.
     */
    protected int currentLineIndex = -1;
    /**
     * True from the start of the dismiss animation until the countdown ends or is cancelled;
     * onBackPressed reads it to decide whether to swallow back.
     */
    private boolean isCountingDown = false;
    /**
     * Playback position saved before each pause made for a menu, the preview, quick edit or
     * onPause; onDismissed and onResume seek back to it.
     */
    private long pausedPosition;
    /**
     * Set by a quick-edit result that changed the line text or time; onResume then resumes
     * playback after 800 ms and clears it.
     */
    private boolean pendingResume;

    /*
     * Views
     */
    private ViewGroup metadataLayout;
    private View tapToStartView;
    private ViewGroup timeLayout;
    private ViewGroup prepareLayout;
    private View prepareLoaderView;
    private View prepareIconView;
    private SpacedTextView prepareTextView;
    private TextView timeLeftView;
    private TextView timeCurrentView;
    private ProgressBar progressBar;
    private StarkView lyricsView;
    private TextView countdownView;
    private ViewGroup prevNextLayout;
    private ImageView prevButton, nextButton;
    private TextView doneButton;
    private View actionBarView;
    private ImageView playPauseButton;
    private TintedImageView feedbackButton;
    private SpacedTextView previewButton;

    /*
     * Handler
     */
    private SyncHandler syncHandler = new SyncHandler(this);

    // Media Playback Service Binding
    private SpotifyHelper.PlaybackBinding serviceBinding;

    /**
     * Set by SyncServiceConnection and null while unbound; onPause, onDismissed and openQuickEdit
     * check it before use.
     */
    protected IMediaPlaybackService syncService;
    /**
     * hasLyricsResult and restartSync are set by an editor result (request 502) and consumed by
     * the next onResume.
     */
    boolean hasLyricsResult = false;
    boolean restartSync = false;
    private HashMap<Integer, String> editedLines = new HashMap<>();
    /**
     * Quick-edit time for the current line in milliseconds, -1 when none; onResume seeks to it
     * instead of pausedPosition and then resets it.
     */
    private int pendingSyncTimeMs = -1;

    /*
     * ================== *
     * Creation & Resume *
     * ==================
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The source arrives as an enum ordinal; -1 for a missing extra leaves sourceType null,
        // which keeps the source key out of analytics bundles. Example: 0 maps to the first
        // SyncEntrySource constant.
        final int sourceSyncInt = getActivity().getIntent().getIntExtra("SyncActivity.EXTRA_SOURCE", -1);
        if (sourceSyncInt >= 0) {
            sourceType = CrowdMenuHelper.SyncEntrySource.values()[sourceSyncInt];
        }
        syncMetadata = getActivity().getIntent().getParcelableExtra(
                "MXMSyncMetadata.PARAM_NAME_OBJECT");
        // On a first creation the parcelled lyrics are dropped so the fetch thread loads them
        // fresh; a recreated fragment keeps them and skips the start analytics.
        if (savedInstanceState == null) {
            syncMetadata.setLyrics(null);
            Bundle eventParams = new Bundle();
            if (sourceType != null) {
                eventParams.putString(SOURCE_KEY, sourceType.eventString);
            }
            // trackEventWithParams gets the absid/lyrid meta map, while the bundle carrying the
            // source is only sent through sendEventWithBundle.
            AnalyticsHelper.trackEventWithParams(getContext(), "i:sync.start", getAnalyticsParams());
            AnalyticsHelper.trackEvent("view.synced.edit.showed");
            AnalyticsHelper.sendEventWithBundle("i:sync.start", eventParams);
        }
        track = getActivity().getIntent().getParcelableExtra("ModelTrackParam");
        // Must exist before onResume, which calls initialize on it without a null check.
        syncManager = new LyricsControllerMedia(getActivity());

        ViewUtils.tintActionBarBackIcon((MxmActivity) getHostActivity(), Color.WHITE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base builder inflates the layout with its loader hidden and general and connection
        // error views included; the views themselves are looked up later in ensureContentView.
        return new MXMFragment.Builder()
                .withLayout(R.layout.fragment_sync_lyrics)
                .withLoaderVisible(false)
                .withGeneralError()
                .withConnectionError()
                .build(getActivity(), container);
    }

    /*
     * ================ *
     * View Management *
     * ================
     */
    @Override
    public void ensureContentView() {
        // Looks up and styles every view, then calls prepareSync, so each call of this method
        // starts a new lyrics fetch.
        super.ensureContentView();
        /*
         * Prepare
         */
        prepareLayout = (ViewGroup) getContentView().findViewById(
                R.id.fragment_sync_prepare);
        prepareLoaderView = getContentView().findViewById(
                R.id.fragment_sync_prepare_loader);
        tapToStartView = getContentView().findViewById(
                R.id.fragment_sync_prepare_tap_to_start);
        prepareIconView = getContentView().findViewById(
                R.id.prepare_icon_container);
        prepareTextView = (SpacedTextView) getContentView().findViewById(
                R.id.prepare_text_tv);
        /*
         * Top Bar
         */
        View fragment = getContentView().findViewById(
                R.id.fragment_sync_content);

        // Example: 16 px of existing top padding, a 56 px action bar and a transparent 24 px
        // status bar give 96 px; an opaque status bar adds nothing. Bottom padding grows by the
        // navigation bar height only when that bar is transparent.
        int topMarginExtra = fragment.getPaddingTop()
                + ToolbarUtils.getActionBarSize(getContext()) +
                (getHostActivity().isStatusBarTransparent() ?
                        ViewUtils.getStatusBarHeight(getContext()) : 0);
        int bottomMarginExtra = fragment.getPaddingBottom()
                + (getHostActivity().isNavigationBarTransparent() ?
                ViewUtils.getNavigationBarHeight(getContext()) : 0);

        fragment.setPadding(fragment.getPaddingLeft(),
                topMarginExtra,
                fragment.getPaddingRight(),
                bottomMarginExtra);

        // Countdown
        countdownView = (TextView) getContentView().findViewById(
                R.id.fragment_sync_countdown);
        countdownView.setTypeface(TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(getActivity()));

        // Time Layout
        timeLayout = (ViewGroup) getContentView().findViewById(
                R.id.fragment_sync_time_layout);
        timeCurrentView = (TextView) timeLayout
                .findViewById(R.id.fragment_sync_time_current);
        timeLeftView = (TextView) timeLayout.findViewById(R.id.fragment_sync_time_left);
        // Progress Bar
        progressBar = (ProgressBar) getContentView().findViewById(R.id.fragment_sync_progress);
        // With a maximum of 1000, updateProgress expresses position as tenths of a percent.
        progressBar.setMax(1000);

        int ph = (int)ViewUtils.dpToPx(6, getContext());

        int whiteH = timeLeftView.getCurrentTextColor();
        int darkV = Color.parseColor("#403070");
        progressBar.setProgressDrawable(ViewUtils.createProgressDrawable(getContext(), ph,  darkV, whiteH, darkV));

        // Prev & Next
        prevNextLayout = (ViewGroup) getContentView().findViewById(R.id.fragment_sync_prevnext_layout);

        // Metadata
        metadataLayout = (ViewGroup) getContentView().findViewById(
                R.id.fragment_sync_metadata_layout);
        playPauseButton = (ImageView) metadataLayout
                .findViewById(R.id.fragment_sync_play_pause);
        playPauseButton.setOnClickListener(clickListener);
        prevButton = (ImageView) getContentView().findViewById(
                R.id.fragment_sync_prev);
        prevButton.setOnClickListener(clickListener);
        prevButton.setImageResource(R.drawable.ic_jump_back);

        feedbackButton = (TintedImageView) getContentView()
                .findViewById(R.id.fragment_sync_feedback);
        feedbackButton.setOnClickListener(clickListener);
        feedbackButton.setImageResource(R.drawable.sync_feedback);
        feedbackButton.setColorFilter(ColorUtils.resolveColor(feedbackButton.getContext(), R.color.pastel_purple));

        // Two sizes in pixels passed as the rounding argument: 7 dp for the next and done
        // backgrounds, 12 dp for the three round buttons, each of which gets its own drawable
        // instance.
        int r = (int)ViewUtils.dpToPx(7, getContext());
        int r2 = (int)ViewUtils.dpToPx(12, getContext());
        int rMem = ColorUtils.resolveColor(getContext(), R.color.white_10a);
        int bss = ColorUtils.resolveColor(getContext(), R.color.purple_301F5F);
        Drawable next1 = ViewUtils.createRoundedDrawable(bss, rMem, r2);
        ViewUtils.setBackgroundCompat(prevButton, next1);
        Drawable next2 = ViewUtils.createRoundedDrawable(bss, rMem, r2);
        ViewUtils.setBackgroundCompat(feedbackButton, next2);
        Drawable next3 = ViewUtils.createRoundedDrawable(bss, rMem, r2);
        ViewUtils.setBackgroundCompat(playPauseButton, next3);

        // Next
        nextButton = (ImageView) getContentView().findViewById(R.id.fragment_sync_next);
        nextButton.setOnClickListener(clickListener);
        nextButton.setImageDrawable(DrawableUtils.loadDrawable(getAppContext(), R.drawable.sync_arrow_down, getContext().getTheme()));
        // Next fills the row; done's width is only set in updatePrevNextWidth once the row has
        // been measured.
        nextButton.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

        Drawable nextBack = ViewUtils.createRoundedDrawable(ColorUtils.resolveColor(getContext(), R.color.purple_44257C), rMem, r);
        ViewUtils.setBackgroundCompat(nextButton, nextBack);

        // Done
        doneButton = (TextView) prevNextLayout.findViewById(R.id.fragment_sync_done);
        doneButton.setOnClickListener(clickListener);

        Drawable doneBack = ViewUtils.createRoundedDrawable(ColorUtils.resolveColor(getContext(), R.color.lightish_purple), rMem, r);
        ViewUtils.setBackgroundCompat(doneButton, doneBack);

        // Custom action bar carrying title, artist and the preview button; it is inflated without
        // a parent and installed only when the compat action bar exists.
        actionBarView = LayoutInflater.from(getContext())
                .inflate(R.layout.fragment_sync_actionbar_layout, null);
        SpacedTextView ttt = (SpacedTextView) actionBarView.findViewById(R.id.lyrics_title);
        TextView tta = (TextView) actionBarView.findViewById(R.id.lyrics_artist);
        ttt.setText(syncMetadata.getTrack().getTrackName());

        tta.setText(syncMetadata.getTrack().getArtistName());
        previewButton = (SpacedTextView) actionBarView.findViewById(R.id.preview_button_tv);
        previewButton.setOnClickListener(clickListener);
        // Enabled here; the first step through prev or next sets it from the line index.
        previewButton.setEnabled(true);

        ActionBarCompat b = getSupportActionBarCompat();
        if (b != null) {
            b.setCustomView(actionBarView);
            b.setDisplayShowCustomEnabled(true);
            b.setDisplayHomeAsUpEnabled(true);
        }

        /*
         * Lyrics
         */
        lyricsView = (StarkView) getContentView()
                .findViewById(R.id.fragment_sync_lyrics);
        lyricsView.setFont(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getContext()));
        lyricsView.setFontBold(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getContext()));
        lyricsView.setListHeaderSize((int) ViewUtils.dpToPx(50, getActivity()));
        lyricsView.setFadingEdgeLength((int) ViewUtils.dpToPx(40, getActivity()));
        lyricsView.setActionModeEnabled(false);
        lyricsView.refreshTextStyle();

        // Must come last, because prepareSync and the fetch callbacks touch the views looked up
        // above.
        prepareSync();
    }

    /*
     * ================= *
     * Lifecycle Events *
     * =================
     */

    @Override
    public void onStart() {
        super.onStart();
        // Binding and registration are undone in onDestroy and onStop; submit results broadcast
        // while the screen is stopped are not received.
        bindSyncService();
        IntentFilter f = new IntentFilter();
        f.addAction(SendSyncService.ACTION_RESULT);
        f.addAction(MediaPlaybackService.ACTION_PLAYSTATE_CHANGED);
        f.addAction(MediaPlaybackService.ACTION_PLAYBACK_CHANGED);
        getActivity().registerReceiver(broadcastReceiver, f);
    }

    /**
     * Any earlier binding is released first so repeated calls keep a single connection; failures
     * are swallowed and leave syncService as it was.
     */
    private void bindSyncService() {
        try {
            if (serviceBinding != null) {
                SpotifyHelper.unbind(serviceBinding);
            }
            serviceBinding = SpotifyHelper.bindToService(getActivity(), new SyncServiceConnection());
        } catch (Exception e) {
            //ignore
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen stays on while resumed; onStop schedules it to turn off.
        ScreenWakeLock.keepScreenOn(getActivity());
        syncManager.initialize();
        // After the editor returned lyrics, the new body is published, the engine reattached and
        // its saved position restored, and when restartSync is set the countdown runs again from
        // line -1.
        if (hasLyricsResult) {
            hasLyricsResult = false;
            syncManager.addListener(lyricsView, true);
            loadSyncedLyrics();
            if (syncEngine != null) {
                syncManager.attachViewResync(syncEngine);
                syncEngine.restoreSavedPosition();
                if (restartSync)
                    restartSyncFlow();
            }
        } else {
            // Normal resume with lyrics already loaded: publish again, reattach the engine,
            // restore, then seek to the quick-edit time if one is pending, else to pausedPosition.
            // Example: pendingSyncTimeMs 12340 seeks to 12.34 s; -1 seeks to pausedPosition.
            if (syncMetadata != null && syncMetadata.getLyrics() != null) {
                loadSyncedLyrics();
                if (syncEngine != null) {
                    syncManager.attachViewResync(syncEngine);
                    syncEngine.restoreSavedPosition();
                    try {
                        if (syncManager != null && syncManager.flushPending().getPlaybackInfo() != null) {
                        syncManager.flushPending().getPlaybackInfo()
                                .seekTo(pendingSyncTimeMs == -1 ? pausedPosition : pendingSyncTimeMs); }
                        pendingSyncTimeMs = -1;
                    } catch (RemoteException e) {
                    }
                }
            }
            // The lyrics view listens even before lyrics are loaded; the fetch thread's
            // loadSyncedLyrics later publishes to the manager.
            syncManager.addListenerAt(lyricsView, true, 4);
            if (pendingResume) {
                // Playback restarts 800 ms after resume, while the updated indicator from
                // onActivityResult starts fading in at 500 ms.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setPlaying(true);
                    }
                }, 800);
                pendingResume = false;
            }
            // Re-apply lines edited through quick edit (line indexes are shifted by one)
            for (Map.Entry<Integer, String> entry : editedLines.entrySet()) {
                int i = entry.getKey();
                String newLine = entry.getValue();
                syncEngine.replaceLineText(i + 1, newLine);
                lyricsView.getAllLines().get(i + 1).text = newLine;
            }
            // One full refresh covers all replaced lines.
            if (!editedLines.isEmpty()) {
                lyricsView.getRecyclerView().getAdapter().notifyDataSetChanged();
            }

        }
    }

    @Override
    public void onPause() {
        // Leaving the screen turns shuffle off, pauses the engine, releases the manager and
        // marks playback paused. onResume rebuilds this state.
        super.onPause();
        // Sync mode goes off while the screen is hidden; the rebinding in onStart turns it back on
        // through onServiceConnected.
        try {
            if (syncService != null)
                syncService.setSyncMode(false);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if (syncEngine != null) {
            syncEngine.pauseAndSavePosition();
        }
        if (syncManager != null) {
            // Read before release, because onResume and onDismissed seek back to this value.
            pausedPosition = syncManager.getPosition();
            syncManager.release();
            isPlaying = false;
            updatePlayControls();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Unbinding happens only with an attached activity, and syncService is cleared with
            // it.
            if (getActivity() != null) {
                SpotifyHelper.unbind(serviceBinding);
                syncService = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        // With progressBar null, updateProgress skips the bar; stopping ticks keeps queued
        // messages off the destroyed views.
        progressBar = null;
        clickListener = null;
        if (syncHandler != null) {
            syncHandler.stopProgressTicks();
        }
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        // Paired with the registration in onStart; the platform throws when unregistering a
        // receiver that is not registered.
        getActivity().unregisterReceiver(broadcastReceiver);
        ScreenWakeLock.scheduleScreenOff(getActivity());
        super.onStop();
    }

    /**
     * Stops work that would otherwise go on after a back press: the fetch thread is interrupted
     * and a queued countdown removed, which also clears isCountingDown.
     */
    private void interruptLoading() {
        if (syncThread != null) {
            syncThread.interrupt();
        }
        if (syncHandler.hasPendingCountdown()) {
            syncHandler.cancelCountdown();
            return;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 369 with an OK result closes this screen too.
        if (requestCode == 369 && resultCode == Activity.RESULT_OK) {
            getActivity().finish();
        } else if (requestCode == 502 && resultCode == Activity.RESULT_OK) {
            // Request 502 only stores the lyrics and the restart flag; onResume, which runs after
            // this callback, applies them. restartSync defaults to true when the extra is missing.
            syncMetadata.setLyrics(data
                    .<MXMCoreLyrics> getParcelableExtra("EXTRA_CROWD_LYRICS_MXMCROWDLYRICS"));
            restartSync = data.getBooleanExtra("EXTRA_RESTART", true);
            hasLyricsResult = true;
        } else if (requestCode == 3) {
            // Result of quick edit
            pendingSyncTimeMs = -1;
            // Request 3 comes from openQuickEdit; pendingSyncTimeMs was cleared first so an
            // earlier value is not reused, and a cancelled result changes nothing else.
            if (resultCode == Activity.RESULT_OK) {
                final int action = data.getIntExtra("action_quick_edit", -1);
                switch (action) {
                    case 0:
                        // Action 0 leaves quick edit for the full editor at the current line.
                        openEditor();
                        break;
                    case 1:
                        String newLineText = data.getStringExtra("new_line_text");
                        String newSyncTimeMs = data.getStringExtra("new_sync_time");
                        if (newSyncTimeMs != null) {
                            // "seconds.hundredths" to milliseconds
                            String[] tt = newSyncTimeMs.split("\\.");
                            // Example: "12.34" splits into 12 and 34, giving 12*1000 + 34*10 =
                            // 12340 ms.
                            pendingSyncTimeMs = Integer.valueOf(tt[0]) * 1000 + Integer.valueOf(tt[1]) * 10;
                        }
                        // Any change shows the updated indicator: it fades in after 500 ms, fades
                        // out after a further 1000 ms and is hidden; pendingResume makes onResume
                        // restart playback.
                        if (newSyncTimeMs != null || newLineText != null) {
                            final View ct = getContentView().findViewById(R.id.fragment_sync_lyrics_updated);
                            if (ct != null) {

                                ct.setVisibility(View.VISIBLE);
                                ct.animate().alpha(1f).setStartDelay(500).setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        ct.animate().alpha(0f).setStartDelay(1000)
                                                .setListener(new AnimatorListenerAdapter() {
                                                    @Override
                                                    public void onAnimationEnd(Animator animation) {
                                                        super.onAnimationEnd(animation);
                                                        ct.setVisibility(View.INVISIBLE);
                                                    }
                                                }).start();
                                    }
                                }).start();
                            }
                            pendingResume = true;
                        }
                        if (newLineText != null) {
                            // Lyrics id -1 makes prepareSyncMetadata skip updateLyricsBody and
                            // hasSubtitles and drops lyrid from the analytics meta; the text is
                            // stored under the current line index for onResume.
                            syncMetadata.getLyrics().setLyricsId(-1L);
                            editedLines.put(getCurrentLineIndex(), newLineText);
                        }
                        break;
                    default:
                        break;
                }
                // The new time is written to the engine's own line index, not the
                // placeholder-adjusted one used for editedLines.
                if (pendingSyncTimeMs > -1 && syncEngine != null)
                    syncEngine.setLineTimestamp(syncEngine.getLineIndex(), pendingSyncTimeMs);
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        AppLogger.error("diocane", "isCountingDown? " + isCountingDown);
        // Read before interruptLoading, since cancelling the countdown clears isCountingDown.
        final boolean wasCountingDown = isCountingDown
                || (syncHandler != null && syncHandler.hasPendingCountdown());
        interruptLoading();

        // During active sync, back opens the back menu (request 0) and is consumed. Otherwise it
        // is consumed only if a countdown was running: back during the three-second countdown
        // cancels it and keeps the screen, while back on the prepare screen returns false.
        if (isSyncActive()) {
            showBottomSheetWithRequestCode(0);
            return true;
        }
        return wasCountingDown;
    }

    /*
     * =================== *
     * Main Flow Control *
     * ===================
     */

    private void loadSyncedLyrics() {
        // Returns early with no metadata, lyrics, manager or body. Example: a subtitle length of
        // -1 with a 215 s track passes 215; any other subtitle length is used as it is.
        if (syncMetadata == null || syncMetadata.getLyrics() == null || syncManager == null) {
            return;
        }

        String lyricsBody = syncMetadata.getLyrics().getBody();
        if (TextUtils.isEmpty(lyricsBody)) {
            return;
        }
        int lengthSeconds = syncMetadata.getLyrics().getSubtitleLength() != -1 ?
                syncMetadata.getLyrics().getSubtitleLength() : syncMetadata.getTrack().getTrackLength();

        // The manager is reset first so the new body replaces any earlier one.
        syncManager.reset();
        syncManager.publishLine(
                lyricsBody,
                false,
                false,
                syncMetadata.getLyrics().getLanguage(),
                4,
                lengthSeconds);
    }

    /**
     * Fetches the lyrics to sync and shows the prepare screen.
     */
    private void prepareSync() {
        // Without a track only a toast appears; no fetch starts and the prepare screen is not
        // shown.
        if (syncMetadata == null || syncMetadata.getTrack() == null) {
            AppLogger.warn(getTAG(), "Unable to start Sync!! syncMetadata/syncMetadate.getTrack is null!");
            Toast.makeText(getActivity(), R.string.error_code_something_wrong,
                    Toast.LENGTH_LONG).show();
            return;
        }
        try {
            lineReady = false;
            setDoneVisible(false);
        } catch (Exception e) {
            AppLogger.errorWithThrowable(getTAG(), e.getMessage(), e);
        }
        // playOrPause carries the playing flag (see setPlaying), so false here matches isPlaying
        // being false.
        if (isPlaying) {
            isPlaying = false;
            if (syncEngine != null)
                syncEngine.playOrPause(false);
        }
        // The prepare screen is shown on the main thread before the thread starts, so the success
        // callback's hide always comes after it.
        setPrepareVisible(true);
        // A new thread replaces the field without interrupting an earlier one.
        syncThread = new LyricsFetchThread(this, syncMetadata);
        syncThread.start();
    }

    /**
     * Show mode: icon and text rise 100 px while fading in, the text 200 ms later, and next is
     * INVISIBLE so it keeps its space. Hide mode: the loader fades out and is removed from its
     * parent, next fades in after 200 ms and the tap hint after 1000 ms. Both modes hide metadata,
     * time and lyrics, which dismissPrepareScreen and updateProgress reveal later.
     */
    public void setPrepareVisible(boolean show) {
        if (prepareLayout == null) {
            return;
        }
        if (show) {
            prepareLayout.setVisibility(View.VISIBLE);
            prepareIconView.setAlpha(0);
            prepareIconView.setTranslationY(100);
            prepareIconView.animate().alpha(1).translationY(0).start();
            prepareTextView.setAlpha(0);
            prepareTextView.setTranslationY(100);
            prepareTextView.animate().setStartDelay(200).alpha(1).translationY(0).start();
            prevNextLayout.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.INVISIBLE);
            tapToStartView.setVisibility(View.INVISIBLE);
            prepareLoaderView.setVisibility(View.VISIBLE);
            prepareLoaderView.setAlpha(0);
            prepareLoaderView.animate().setStartDelay(200).alpha(1).start();
        } else {
            // The prepare layout stays visible in hide mode; only its loader goes.
            prepareLayout.setVisibility(View.VISIBLE);
            prepareLoaderView.animate().cancel();
            prepareLoaderView.animate()
                    .alpha(0)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            try {
                                ViewGroup v = (ViewGroup) prepareLoaderView.getParent();
                                if (v != null) {
                                    v.removeView(prepareLoaderView);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .start();
            nextButton.setVisibility(View.VISIBLE);
            nextButton.setAlpha(0);
            nextButton.animate().setStartDelay(200).alpha(1).start();
            tapToStartView.setVisibility(View.VISIBLE);
            tapToStartView.setAlpha(0);
            tapToStartView.animate().setStartDelay(1000).alpha(1).start();
        }
        // Hide controls
        metadataLayout.setVisibility(View.INVISIBLE);
        timeLayout.setVisibility(View.INVISIBLE);
        lyricsView.setVisibility(View.GONE);
    }

    private void dismissPrepareScreen() {
        // Each animator is cancelled first so leftover delays from setPrepareVisible do not fire
        // over the exit; icon and text move up 100 px while fading out.
        ViewPropertyAnimator iconAnimation = prepareIconView.animate();
        iconAnimation.cancel();
        iconAnimation.setStartDelay(0).translationY(-100).alpha(0).start();
        ViewPropertyAnimator tapToStartTvAnimation = tapToStartView.animate();
        tapToStartTvAnimation.cancel();
        tapToStartTvAnimation.setStartDelay(0).alpha(0).start();
        ViewPropertyAnimator titleAnimation = prepareTextView.animate();
        titleAnimation.cancel();
        // Everything afterwards chains off the title's exit: drop the tap hint, size the buttons,
        // then fade in the lyrics, whose end reveals the controls and starts the countdown.
        titleAnimation.setStartDelay(0).translationY(-100).alpha(0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                try {
                    ViewGroup v = (ViewGroup) prepareLayout.getParent();
                    if (v != null) {
                        v.removeView(prepareLoaderView);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                tapToStartView.setVisibility(View.GONE);

                // This disables prev, next and feedback; prev and feedback come back at the end of
                // their fade-ins below, next only in startSyncNow.
                updatePrevNextWidth();

                boolean canSync = CrowdMenuHelper.canShowCrowdMenu(getActivity(),
                        syncMetadata.getTrack(), syncMetadata.getLyrics());
                // Line editing is only switched on here, never off.
                if (canSync) {
                    lyricsView.setEditLineEnabled(canSync);
                }
                lyricsView.setAlpha(0);
                lyricsView.setVisibility(View.VISIBLE);
                lyricsView.animate().alpha(1).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // Animate in
                        updatePlayControls();
                        playPauseButton.setAlpha(0);
                        prevButton.setAlpha(0);
                        feedbackButton.setAlpha(0);
                        metadataLayout.setVisibility(View.VISIBLE);
                        // Countdown for start
                        syncHandler.startCountdown();
                        playPauseButton.animate().alpha(1).setStartDelay(100)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        playPauseButton.setEnabled(true);
                                    }
                                }).start();
                        prevButton.animate().alpha(1).setStartDelay(100)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        prevButton.setEnabled(true);
                                    }
                                }).start();
                        feedbackButton.animate().alpha(1).setStartDelay(100)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        feedbackButton.setEnabled(true);
                                    }
                                }).start();
                        // Tapping the lyrics area opens quick edit for the current line when crowd
                        // editing is allowed; -1 from getCurrentLineIndex, as before the engine
                        // exists, does nothing.
                        getContentView().findViewById(R.id.fragment_sync_lyrics_tap_layout).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (CrowdMenuHelper.canShowCrowdMenu(getActivity(), syncMetadata.getTrack(), syncMetadata.getLyrics())) {
                                    if (getCurrentLineIndex() > -1) {
                                        openQuickEdit(v, null);
                                    }
                                }
                            }
                        });
                    }
                }).start();
            }
        }).start();
        // Set at once, before the chain reaches startCountdown, so a back press during the exit
        // animation is treated as a countdown.
        isCountingDown = true;
    }

    /**
     * The countdown message passes the remaining seconds; startSyncNow hides the view with show
     * false.
     */
    public void showCountdown(boolean show, int sec) {
        if (show) {
            countdownView.setVisibility(View.VISIBLE);
            countdownView.setText(String.valueOf(sec));
        } else {
            countdownView.setVisibility(View.GONE);
        }
    }

    /**
     * FIRE SYNC!
     */
    private void startSyncNow() {
        // Without lyrics there is nothing to time, so the activity finishes.
        if (syncMetadata == null || syncMetadata.getLyrics() == null) {
            getActivity().finish();
            return;
        }
        try {
            showCountdown(false, -1);
            isCountingDown = false;
            // The engine is built once and reused; restarts replay it from the start.
            if (syncEngine == null) {
                syncManager.createResyncer();
                syncEngine = syncManager.getResyncer();
            }
            syncEngine.playFromStart();
            isPlaying = true;
            // Index 0 marks sync active, which switches next from dismissing the prepare screen to
            // stepping lines.
            currentLineIndex = 0;
            playPauseButton.setEnabled(true);
            nextButton.setEnabled(true);
            prevButton.setEnabled(true);
            feedbackButton.setEnabled(true);
            // Starts the tick chain because isPlaying is now true.
            updateProgressTicks();
            updatePlayControls();
        } catch (Exception e) {
            AppLogger.errorWithThrowable(getTAG(), e.getMessage(), e);
        }
    }

    private boolean isSyncActive() {
        return currentLineIndex >= 0;
    }

    private void prepareSyncMetadata() {
        // Called by submitLyrics before the service intent is built; copies the resynced text into
        // the metadata and stamps the track.
        syncMetadata.setSubtitles(syncEngine.getResyncedLyrics());
        if (TextUtils.isEmpty(syncMetadata.getLyrics().getLanguage())) {
            syncMetadata.getLyrics().setCopyright(MXMCoreSyncMetadata.copyright);
        }
        if (syncMetadata.getLyrics().getLyricsId() > 0) {
            syncMetadata.updateLyricsBody();
            syncMetadata.getTrack().setHasSubtitles(1);
        }
        syncMetadata.getTrack().setLyricsFlag(true);
        syncMetadata.getTrack().setTrackTtlToNow();

    }

    private void restartSyncFlow() {
        // The bar is reset to zero; with no engine nothing else happens and no countdown starts.
        updateProgress(0, syncMetadata.getDuration());
        if (syncEngine != null) {
            // -1 marks sync inactive again, so after the countdown startSyncNow replays the engine
            // from the beginning.
            currentLineIndex = -1;
            syncEngine.stop();
            syncHandler.startCountdown();
        }
    }

    private void updatePrevNextWidth() {

        // Skipped when the row has not been measured yet, which also leaves the buttons enabled.
        if (prevNextLayout == null || prevNextLayout.getWidth() == 0)
            return;

        // Example: a 1000 px row at 3 px per dp leaves 994 px for the done button, whose height
        // copies next's current height.
        int ft = (int) (prevNextLayout.getWidth() - ViewUtils.dpToPx(2, getContext()));
        int radius = (int) ViewUtils.dpToPx(7, getContext());
        Drawable bm = ViewUtils.createRoundedDrawable(ColorUtils.resolveColor(getContext(), R.color.purple_44257C),
                ColorUtils.resolveColor(getContext(), R.color.white_10a), radius);
        ViewUtils.setBackgroundCompat(nextButton, bm);

        doneButton.getLayoutParams().width = ft;
        doneButton.getLayoutParams().height = nextButton.getHeight();
        prevButton.setEnabled(false);
        nextButton.setEnabled(false);
        feedbackButton.setEnabled(false);
    }

    /**
     * Assigns next a new width and asks the row to lay out again so the change takes effect.
     */
    private void setPrevNextAnimation(int newWidth) {
        nextButton.getLayoutParams().width = newWidth;
        prevNextLayout.requestLayout();
    }

    /**
     * Play/Pause the sync engine
     *
     * @param play
     *            true to resume, false to pause
     */
    private void setPlaying(boolean play) {
        // The flag is set before redrawing and before the engine call, which receives it.
        isPlaying = play;
        updatePlayControls();
        if (syncEngine != null) {
            syncEngine.playOrPause(isPlaying);
        }
    }

    /*
     * ================== Progress Bar ==================
     */
    public void updatePlayControls() {
        // The icon follows isPlaying; the prev/next row scales to 105% while sync is active and
        // playing and returns to normal size otherwise.
        playPauseButton.setImageResource(isPlaying ?
                R.drawable.ic_rounded_pause : R.drawable.ic_rounded_play);
        playPauseButton.setColorFilter(ColorUtils.resolveColor(playPauseButton.getContext(), R.color.pastel_purple));
        if (!isSyncActive()) {
            prevNextLayout.animate().scaleX(1f).scaleY(1f).start();
        } else {
            float scale = (isPlaying ? 1.05f : 1);
            prevNextLayout.animate().scaleX(scale).scaleY(scale).start();
        }
    }

    /**
     * Shows or hides the done button
     */
    public void setDoneVisible(boolean visible) {
        // Does nothing until ensureContentView has found the button.
        if (doneButton == null) {
            return;
        }
        doneButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /*
     * ============= View Helpers *
     * =============
     */

    public void updateProgressTicks() {
        // Called whenever isPlaying may have changed; stopping removes the queued tick and so ends
        // the chain.
        if (isPlaying) {
            syncHandler.startProgressTicks();
        } else {
            syncHandler.stopProgressTicks();
        }
    }

    /**
     * Update progress views with new timing
     */
    @SuppressLint("SetTextI18n")
    public void updateProgress(long position, long duration) {
        if (timeLayout == null) {
            return;
        }
        // The first update reveals the time row, preceded by the action bar if it is hidden, which
        // delays the row's fade by 100 ms.
        if (timeLayout.getVisibility() != View.VISIBLE) {
            timeLayout.setAlpha(0);
            int delay = 0;
            if (actionBarView.getVisibility() != View.VISIBLE) {
                delay = 100;
                actionBarView.setVisibility(View.VISIBLE);
                actionBarView.animate().alpha(1).start();
            }
            timeLayout.setVisibility(View.VISIBLE);
            timeLayout.animate().setStartDelay(delay).alpha(1).start();
        }
        if (timeLeftView != null) {
            // Example: duration 215000 and position 15500 leave 199500 ms, shown as 199 seconds
            // since toSeconds truncates; the bar gets 15500 / 215000 × 1000 = 72.
            long timeLeftMs = TimeUnit.MILLISECONDS.toSeconds(duration - position);
            timeLeftView.setText("-"
                    + ShareUtils.formatDuration(getActivity(), timeLeftMs));
        }

        if (timeCurrentView != null) {
            long position2 = TimeUnit.MILLISECONDS.toSeconds(position);
            timeCurrentView.setText(ShareUtils.formatDuration(getActivity(), position2));
        }

        if (progressBar != null) {
            progressBar.setProgress((int) ((position / ((double) duration))
                    * progressBar.getMax()));
        }

        // Every update also clears the lyrics list header content.
        lyricsView.clearHeaderContent();
    }

    private void showProgressDialog() {
        // Any existing dialog is dismissed first so only one is tracked; a failed show is only
        // logged and leaves progressDialog null.
        if (progressDialog != null) {
            hideProgressDialog();
        }
        try {
            progressDialog = ProgressDialog.show(getActivity(), null, getActivity().getString(
                    R.string.fragment_syncing_progress_dialog_msg));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With no dialog it only clears the field.
     */
    public void hideProgressDialog() {
        if (progressDialog != null)
            progressDialog.dismiss();
        progressDialog = null;
    }

    private void showErrorDialog(String message) {
        // Returns without a dialog when the view or context is gone or the message is empty.
        if (getContentView() == null || getContext() == null || TextUtils.isEmpty(message)) {
            return;
        }

        try {
            DialogBuilder.AlertDialogBuilder mBuilder = new DialogBuilder.AlertDialogBuilder(getContext());
            ViewGroup c = (ViewGroup) LayoutInflater.from(getActivity())
                    .inflate(R.layout.fragment_sync_error_dialog, null, false);
            ((ImageView) c.findViewById(R.id.icon)).setImageResource(R.drawable.fragment_edit_translation_item_error);
            TextView textView = (TextView) c.findViewById(R.id.text);
            textView.setTypeface(TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(getContext()));
            textView.setText(message);
            mBuilder.setCustomView(c);
            // The positive button's listener is empty, so pressing it runs no code here.
            mBuilder.setPositiveButton(R.string.fragment_edit_translation_error_dialog_cta,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    });
            mBuilder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * ============= Sync Ops & Submit *
     * =============
     */

    /**
     * Submit the synced lyrics through the send sync service
     */
    private void submitLyrics() {
        // Offline, only a toast appears and nothing is sent; online, the progress dialog stays
        // until SyncReceiver hides it on the service's result broadcast.
        if (NetworkUtils.isNetworkConnected(getActivity())) {
            showProgressDialog();
            // Must run before the metadata goes into the intent, since it writes the resynced
            // subtitles into it.
            prepareSyncMetadata();

            if (editedLines.size() > 0) {
                Bundle bundle = new Bundle();
                if (sourceType != null)
                    bundle.putString(SOURCE_KEY, sourceType.eventString);
                bundle.putString("context", "player");
                AnalyticsHelper.trackEventWithContext(getActivity(), "i:edit_lyrics.inline.done");

                AnalyticsHelper.sendEventWithBundle("edit_lyrics_inline_done",
                bundle);
            }
            Intent submitIntent = new Intent(getActivity(), SendSyncService.class);
            submitIntent.setAction(SendSyncService.ACTION_SEND_SYNC);
            submitIntent.putExtra("MXMSyncMetadata.PARAM_NAME_OBJECT", syncMetadata);
            submitIntent.putExtra(SendSyncService.EXTRA_TIME_SPENT, getForegroundTimeMillis(true));
            getActivity().startService(submitIntent);
        } else {
            Toast.makeText(
                    getActivity(),
                    ConfigManager.getRandomStringItem(getActivity(),
                            R.array.mxm_error_noconnection), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    private void openFeedback() {
        // A track passed through the intent is used as it is; otherwise one is assembled from the
        // metadata and kept for later calls.
        if (track == null) {
            track = new ModelTrack();
            track.setTrack(syncMetadata.getTrack());
            track.setLyrics(syncMetadata.getLyrics());
        }
        SupportReportHelper.openTrackActivityFromFragment(this, track, true,
                CrowdMenuSource.Origin.SYNC);
    }

    /**
     * Example: common track id 42 and lyrics id 7 give "absid:42,lyrid:7"; missing lyrics or an id
     * not above 0 give "absid:42". Missing metadata or track returns an empty map.
     */
    private HashMap<String, String> getAnalyticsParams() {
        HashMap<String, String> bundle = new HashMap<>();
        if (syncMetadata == null || syncMetadata.getTrack() == null) {
            return bundle;
        }
        try {
            String meta = syncMetadata.getLyrics() != null && syncMetadata.getLyrics().getLyricsId() > 0 ?
                    String.format("absid:%1$s,lyrid:%2$s", String.valueOf(syncMetadata.getTrack().getCommontrackId()),
                            String.valueOf(syncMetadata.getLyrics().getLyricsId()))
                    :
                    String.format("absid:%1$s", String.valueOf(syncMetadata.getTrack().getCommontrackId()));
            bundle.put("meta", meta);
            return bundle;
        } catch (Exception enf) {
            enf.printStackTrace();
        }
        // Reached when building the meta throws.
        return null;
    }

    /*
     * ============== Bottom Sheet *
     * ==============
     */
    @Override
    public boolean onBottomSheetRequested(int requestCode,
            BottomSheetMenuFragment.Builder builder) {

        // Request codes 1 and 2 build the feedback menu and 0 the back menu; any other code gets
        // only the header and padding.
        builder.setHeaderLayout(R.layout.bs_crowd_header);

        switch (requestCode) {
            // Feedback menu
            case 2:
            case 1: {
                builder.setSubtitleRes(getContext(), R.string.fragment_sync_menu_feedback_title);
                builder.setTitleRes(getContext(), R.string.fragment_sync_menu_feedback_message);
                // The edit entry needs crowd permission and is left out when this sync was entered
                // from lyrics editing.
                if (CrowdMenuHelper.canShowCrowdMenu(getActivity(),
                        syncMetadata.getTrack(), syncMetadata.getLyrics())
                        && sourceType != CrowdMenuHelper.SyncEntrySource.EDIT_LYRICS) {
                    builder.addItem(createBottomSheetItem(R.id.sync_menu_edit,
                            R.string.fragment_sync_menu_edit,
                            R.color.bs_sync_blue));
                }
                builder.addItem(createBottomSheetItem(R.id.sync_menu_feeback,
                        R.string.fragment_sync_menu_feedback, R.color.bs_sync_blue));
                builder.addItem(createBottomSheetItem(R.id.sync_menu_resume,
                        R.string.fragment_sync_menu_resume, R.color.bs_sync_red));

                break;
            }
            // Back menu
            case 0: {
                builder.setSubtitleRes(getContext(), R.string.fragment_sync_menu_back_title);
                builder.setTitleRes(getContext(), R.string.fragment_sync_menu_back_message);

                builder.addItem(createBottomSheetItem(R.id.sync_menu_resume,
                        R.string.fragment_sync_menu_resume, R.color.bs_sync_blue));
                builder.addItem(createBottomSheetItem(R.id.sync_menu_feeback,
                        R.string.fragment_sync_menu_feedback, R.color.bs_sync_blue));
                builder.addItem(createBottomSheetItem(R.id.sync_menu_close,
                        R.string.fragment_sync_menu_close, R.color.bs_sync_red));
                break;
            }
        }
        builder.setBottomPaddingHeightRes(getContext(), R.dimen.margin_xlarge);
        // Every menu request saves the position and pauses; onDismissed seeks back to it, and the
        // resume entry starts playback again.
        pausedPosition = syncManager.getPosition();
        setPlaying(false);
        return true;
    }

    private MXMBottomSheetItem createBottomSheetItem(int itemId, int labelRes, int coloRes) {
        // Each entry shares the crowd item layout and medium font; only id, label and color vary.
        final MXMBottomSheetItem item = new MXMBottomSheetItem(itemId, labelRes, -1);
        item.setLayout(R.layout.crowd_bottomsheet_item);
        item.setTextColor(coloRes);
        item.setFontType(TypefaceHelper.FontAsset.ROBOTO_MEDIUM);
        return item;
    }

    @Override
    public void onBottomSheetResult(int requestCode, int itemId, Parcelable itemData) {
        super.onBottomSheetResult(requestCode, itemId, itemData);

        // The engine is cleared before the activity finishes.
        if (itemId == R.id.sync_menu_close) {
            AnalyticsHelper.sendEvent("view.synced.edit.cancel.clicked");
            AnalyticsHelper.trackEventWithParams(getContext(), "i:sync.cancel", getAnalyticsParams());
            if (syncEngine != null) {
                syncEngine.clear();
            }
            getActivity().finish();
        } else if (itemId == R.id.sync_menu_resume) {
            setPlaying(true);
        } else if (itemId == R.id.sync_menu_restart) {
            AnalyticsHelper.sendEvent("i:sync.restart");
            AnalyticsHelper.trackEventWithParams(getContext(), "i:sync.restart", getAnalyticsParams());
            restartSyncFlow();
        } else if (itemId == R.id.sync_menu_feeback) {
            openFeedback();
        } else if (itemId == R.id.sync_menu_edit) {
            openEditor();

        }
    }

    private void openEditor() {
        if (syncEngine == null) {
            // unable to edit under basic sync
            return;
        }
        // The editor opens at the placeholder-adjusted current line.
        CrowdMenuHelper.startEditLyricsAtLine((MxmActivity) getHostActivity(), syncMetadata.getTrack(), syncMetadata.getLyrics(),
                null, getCurrentLineIndex(), CrowdLyricsActivity.LyricsEventType.SYNC, true);
    }

    private int getCurrentLineIndex() {
        // While startsWithPlaceholderLine() holds, the line index is one less than getLineIndex(); otherwise it is
        // getLineIndex() itself. Returns -1 without an engine, and callers read -1 as "no current
        // line".
        if (syncEngine != null)
            return syncEngine.startsWithPlaceholderLine() ? syncEngine.getLineIndex() - 1 : syncEngine.getLineIndex();
        return -1;
    }

    @Override
    public void onShown(BaseBottomSheetDialog.MenuType menuType) {

    }

    @Override
    public void onDismissed(BaseBottomSheetDialog.MenuType menuType) {
        // Runs for every bottom sheet dismissal: playback seeks back to pausedPosition and the
        // service returns to sync mode, binding again if the connection was lost. A
        // RemoteException skips the remaining steps.
        try {
            syncManager.flushPending().getPlaybackInfo().seekTo(pausedPosition);
            if (syncService != null)
                syncService.setSyncMode(true);
            else
                bindSyncService();
        } catch (RemoteException e) {
        }
    }

    @Override
    public void onSendClicked() {
        // Sending from the preview dialog takes the same path as done but without the lineReady
        // check.
        submitLyrics();
    }

    public void openQuickEdit(View view, final CharSequence text) {
        // Position is saved and playback paused before leaving; the result comes back with request
        // code 3.
        pausedPosition = syncManager.getPosition();
        setPlaying(false);
        Intent quickEditIntent = new Intent(view.getContext(), QuickEditActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("resynced_lyrics_body", syncEngine.getResyncedLyrics());
        bundle.putInt("current_line", getCurrentLineIndex());
        long duration = 0;
        // Example: 215 becomes 215000 while 215000 passes unchanged; without a service, or when
        // the service call fails, the metadata track length is used.
        if (syncService != null)
            try {
                duration = syncService.getTrackLengthFromService();
            } catch (RemoteException e) {
                duration = syncMetadata.getTrack().getTrackLength();
            }
        else
            duration = syncMetadata.getTrack().getTrackLength();
        // Durations below 1000 are taken as seconds
        bundle.putLong(QuickEditFragment.DURATION_KEY,
                duration < 1000 ? duration * 1000 : duration);
        bundle.putBoolean("from_floating", false);
        bundle.putSerializable(SOURCE_KEY, CrowdLyricsActivity.LyricsEventType.SYNC);
        quickEditIntent.putExtras(bundle);
        SyncFragment.this.startActivityForResult(quickEditIntent, 3);
    }

    /**
     * Enabled at full opacity only once the index passes 0; at 0 or -1 it is dimmed to 40% and
     * disabled.
     */
    private void updatePreviewButton(int previewAvail) {
        if (previewAvail > 0) {
            previewButton.animate().alpha(1f).start();
            previewButton.setEnabled(true);
        } else {
            previewButton.animate().alpha(0.4f).start();
            previewButton.setEnabled(false);
        }
    }
}
