/*
 * Plays either a local queue of media-store track ids, through a MediaPlayer that is made anew for
 * each track, or a queue of streaming ids handed to StreamingManager; the streaming flag picks
 * which set of queue fields and which branch of each transport method applies. Commands reach it
 * through the binder stub, the command receiver, onStartCommand and the media session callback,
 * and are turned into calls of play, pause, seek, gotoNext, prev and the queue editors. Every
 * change is passed to notifyChange, which broadcasts it and refreshes the session, notification,
 * watch card, widgets and saved queue. A main-looper handler sends position ticks once a second
 * while playing, and stops the service after an idle minute when nothing plays, nothing is bound
 * and no client screen is visible.
 */
package com.landalor.android;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.landalor.android.model.MXMCoreTrack;
import com.landalor.android.streaming.model.StreamingTrack;
import com.landalor.android.ui.fragment.mymusic.TrackEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import app.ui.AndroidWearService;
import app.ui.AppLogger;
import app.ui.ChromecastManager;
import app.ui.LyricsMaster;
import app.ui.IMediaPlaybackService;
import app.ui.NotificationHelper;
import app.ui.PlaybackController;
import app.ui.PlaybackProgressListener;
import app.ui.StatusListener;
import app.ui.R;
import app.ui.SpotifyHelper;
import app.ui.StreamingManager;
import com.landalor.android.appwidget.AppWidgetController;

/**
 * The music player service. It plays the device's music (the media store's audio rows, through
 * android.media.MediaPlayer) or a queue of streaming tracks (through StreamingManager), keeps the
 * play queue with its shuffle and repeat modes, and tells everyone what plays: state broadcasts
 * for the screens, the lyrics actions with the position for the lyrics controllers, the
 * notification, the media session and the home-screen widgets.
 * <p>
 * Screens bind to it through SpotifyHelper.bindToService and talk to it through
 * IMediaPlaybackService; widgets, the notification and the media buttons send it the *_ACTION
 * intents (as service starts or as broadcasts).
 */
public class MediaPlaybackService extends Service implements PlaybackController {

    /**
     * Used both as the log tag and as the media session's tag.
     */
    private static final String TAG = "MediaPlaybackService";
    /**
     * Every action string below starts with this prefix, so changing it renames all the broadcasts
     * the app's receivers filter on.
     */
    private static final String PREFIX = "com.landalor.android.";

    /* state broadcasts: extras id, artist, album, track, playing, streaming, streamingId */
    public static final String PLAYSTATE_CHANGED = PREFIX + "playstatechanged";
    public static final String META_CHANGED = PREFIX + "metachanged";
    public static final String QUEUE_CHANGED = PREFIX + "queuechanged";
    public static final String POSITION_CHANGED = PREFIX + "positionchanged";
    public static final String REPEATMODE_CHANGED = PREFIX + "repeatmodechanged";
    public static final String SHUFFLEMODE_CHANGED = PREFIX + "shufflemodechanged";
    /** A track's tags were edited; carries the old and new TrackEntry. */
    public static final String METADATA_EDITED = PREFIX + "metadataedited";
    /** A new queue started playing here (ends a cast session). */
    public static final String ACTION_PLAYBACK_CHANGED = PREFIX + "playbackchanged";
    /**
     * These aliases hold the very same strings as the base constants, so a receiver filtering on
     * either name receives the same intent.
     */
    public static final String ACTION_PLAYSTATE_CHANGED = PLAYSTATE_CHANGED;
    public static final String ACTION_META_CHANGED = META_CHANGED;
    public static final String ACTION_QUEUE_CHANGED = QUEUE_CHANGED;
    public static final String ACTION_METADATA_CHANGED = METADATA_EDITED;

    /* lyrics actions: extra "lyrics_arg_millis" */
    public static final String ACTION_PREPARE = PREFIX + "lyrics.prepare";
    public static final String ACTION_RESUME = PREFIX + "lyrics.resume";
    public static final String ACTION_PAUSE = PREFIX + "lyrics.pause";
    public static final String ACTION_SEEK_TO = PREFIX + "lyrics.seekto";
    public static final String ACTION_PROGRESS = PREFIX + "lyrics.progress";
    /**
     * Every lyrics broadcast from sendLyricsAction carries the position in milliseconds under this
     * key; ACTION_PREPARE always sends 0.
     */
    public static final String EXTRA_LYRICS_MILLIS = "lyrics_arg_millis";

    /* commands */
    public static final String ACTION_SERVICE_COMMAND = PREFIX + "musicservicecommand";
    /**
     * The command actions are the command base plus a suffix; handleCommand accepts either one of
     * them as the action or a CMDNAME extra on any action it receives.
     */
    public static final String TOGGLE_PLAYBACK_ACTION = ACTION_SERVICE_COMMAND + ".togglepause";
    /**
     * Same string as TOGGLE_PLAYBACK_ACTION, so both names reach the same branch.
     */
    public static final String PLAY_PAUSE_ACTION = TOGGLE_PLAYBACK_ACTION;
    public static final String PLAYBACK_ACTION = ACTION_SERVICE_COMMAND + ".play";
    public static final String PAUSE_ACTION = ACTION_SERVICE_COMMAND + ".pause";
    public static final String NEXT_ACTION = ACTION_SERVICE_COMMAND + ".next";
    public static final String PREVIOUS_ACTION = ACTION_SERVICE_COMMAND + ".previous";
    public static final String SHUFFLE_ACTION = ACTION_SERVICE_COMMAND + ".shuffle";
    public static final String REPEAT_ACTION = ACTION_SERVICE_COMMAND + ".repeat";
    /** The notification was swiped away: playback stops. */
    public static final String DELETE_ACTION = ACTION_SERVICE_COMMAND + ".delete";
    /**
     * Key of the string extra that names a command; handleCommand tests it together with the
     * action in each branch, so whichever test comes first wins.
     */
    public static final String CMDNAME = "command";
    public static final String CMDTOGGLEPAUSE = "togglepause";
    public static final String CMDPLAY = "play";
    public static final String CMDPAUSE = "pause";
    public static final String CMDSTOP = "stop";
    public static final String CMDNEXT = "next";
    public static final String CMDPREVIOUS = "previous";

    /* tag edits (FixMetadataFragment) */
    public static final String ACTION_EDIT_INFO = PREFIX + "editinfo";
    public static final String EXTRA_RESULT = "result";
    public static final String EXTRA_TRACK_ID = "track_id";
    public static final String EXTRA_ALBUM_ID = "album_id";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_ARTIST = "artist";
    public static final String EXTRA_ALBUM = "album";

    /* queue actions of enqueue */
    public static final int NOW = 1;
    public static final int NEXT = 2;
    public static final int LAST = 3;

    /**
     * The repeat action cycles these as NONE, then ALL, then CURRENT, then NONE again.
     */
    public static final int REPEAT_NONE = 0;
    public static final int REPEAT_CURRENT = 1;
    public static final int REPEAT_ALL = 2;
    public static final int SHUFFLE_NONE = 0;
    /**
     * Any value other than SHUFFLE_NONE counts as shuffle in nextPosition, gotoNext and prev.
     */
    public static final int SHUFFLE_NORMAL = 4;

    /** The streaming service of StreamingManager that streaming playback goes through. */
    public static final int STREAMING_SERVICE = 1;

    /**
     * The same id is used for startForeground and for NotificationManager.notify, so the playing
     * and the paused notification replace each other instead of stacking.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * Milliseconds, one minute, between playback stopping (or the last client leaving) and the
     * idle stop check.
     */
    private static final int IDLE_DELAY = 60000;
    /**
     * Handler message codes: once-a-second progress tick, delayed idle stop, and the deferred move
     * to the next track.
     */
    private static final int MSG_PROGRESS = 1;
    private static final int MSG_IDLE = 2;
    private static final int MSG_NEXT = 3;
    /**
     * Name of the private SharedPreferences file holding the saved queue, position, modes and the
     * sign-in session key ServiceStub reads.
     */
    private static final String PREFS = "Music";

    /**
     * Projection for queryEntry; TrackEntry is built from a cursor row with these columns.
     */
    static final String[] TRACK_COLUMNS = {
            MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.YEAR,
            MediaStore.Audio.Media.TRACK
    };

    /**
     * Bound to the main looper, so ticks, the idle stop and the deferred next always run on the
     * main thread; the focus listener and the streaming listener post here as well.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PROGRESS:
                    onProgressTick();
                    break;
                case MSG_IDLE:
                    // Conditions are checked again when the message fires, since playback, binding
                    // or visible clients may have changed during the minute; the full queue is
                    // saved before the service stops itself with the last start id it saw.
                    if (!isPlaying() && !serviceInUse && visibleClients.isEmpty()) {
                        saveQueue(true);
                        stopSelf(serviceStartId);
                    }
                    break;
                // Reached when onTrackEnded is not gapless, so the next track is opened after the
                // completion callback has returned rather than inside it.
                case MSG_NEXT:
                    gotoNext(false);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The MediaPlayer of the current local track; each listener compares its argument with this
     * field, so callbacks of a replaced or released player do nothing.
     */
    private MediaPlayer player;
    /**
     * True once onPrepared ran for the current player; releasePlayer clears it, and isPlaying,
     * position and seek only touch the player while it is set.
     */
    private boolean prepared;
    /**
     * True between prepareAsync and onPrepared; isLoading reports it.
     */
    private boolean preparing;
    /** The user wants sound: set by play, cleared by pause and stop. */
    private boolean playing;
    /**
     * Set only when a transient focus loss paused audio that was playing; a later focus gain
     * resumes only when it is set.
     */
    private boolean pausedByFocusLoss;
    /**
     * Position to apply once a player is prepared, and what position() reports while no prepared
     * player exists; -1 means none.
     */
    private long pendingSeek = -1;

    /**
     * Local queue of media-store ids, possibly holding an id more than once; playPos indexes it
     * and is -1 while nothing is selected.
     */
    private long[] playList = new long[0];
    private int playPos = -1;
    /**
     * Queue indexes already played in shuffle, so nextPosition avoids them and prev walks back
     * through them; cleared by open, removeTracks and setShuffleMode, where indexes change
     * meaning.
     */
    private final List<Integer> history = new ArrayList<>();
    private final Random random = new Random();
    private int shuffleMode = SHUFFLE_NONE;
    private int repeatMode = REPEAT_NONE;
    /**
     * Media-store entry of playList[playPos], or null; most local getters and the notification
     * read it.
     */
    private TrackEntry current;

    /**
     * Chooses which queue every method uses; openStreaming sets it and leaveStreaming, called by
     * open and enqueue, clears it.
     */
    private boolean streaming;
    private List<String> streamingQueue = new ArrayList<>();
    private int streamingPos = -1;
    /**
     * Streaming tracks cached by their uri and by the uri's part after its last colon, so either
     * form of id finds them.
     */
    private final Map<String, StreamingTrack> streamingTracks = new HashMap<>();
    /**
     * Elapsed-realtime clock reading when streaming last started or resumed, 0 while paused;
     * position() adds the time since it to streamingOffset.
     */
    private long streamingStartedAt;
    /**
     * Streaming position in milliseconds at the moment streamingStartedAt was taken.
     */
    private long streamingOffset;
    /** The streaming service still holds an older queue: the next play hands it the current one. */
    private boolean streamingReload;

    /**
     * Set through the binder; of the two, only videoTrack is read here, by getArtworkUrl.
     */
    private List<MXMCoreTrack> videoQueue = new ArrayList<>();
    private MXMCoreTrack videoTrack;

    /**
     * Read only when a track ends: syncMode leaves it paused at its end, gapless opens the next
     * track inside the completion callback.
     */
    private boolean syncMode;
    private boolean gapless;
    /**
     * Client types that reported being on screen; while any remain, the idle stop is not scheduled
     * by clientStarted.
     */
    private final Set<Integer> visibleClients = new HashSet<>();
    /**
     * True while a client is bound; the idle stop does nothing meanwhile.
     */
    private boolean serviceInUse;
    /**
     * Latest start id, passed to stopSelf so the idle stop uses the most recent start request.
     */
    private int serviceStartId = -1;
    /**
     * Whether startForeground is in effect, so updateNotification knows when it must be undone.
     */
    private boolean foreground;

    /**
     * Copy-on-write, so a listener may add or remove listeners while sendLyricsAction iterates
     * over them.
     */
    private final List<PlaybackProgressListener> progressListeners = new CopyOnWriteArrayList<>();
    private AudioManager audioManager;
    private MediaSessionCompat mediaSession;
    private SharedPreferences preferences;
    /**
     * Created with the service itself; every binder call delegates straight to this instance.
     */
    private final ServiceStub binder = new ServiceStub(this);

    /* ---------------------------------------------------------------- lifecycle */

    @Override
    public void onCreate() {
        super.onCreate();
        // Preferences are opened first because reloadQueue, at the end of onCreate, reads the
        // saved queue from them.
        preferences = getSharedPreferences(PREFS, MODE_PRIVATE);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The session takes media buttons and transport controls and hands them to
        // SessionCallback.
        mediaSession = new MediaSessionCompat(this, TAG);
        mediaSession.setCallback(new SessionCallback());
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setActive(true);

        // The same commands arrive as broadcasts, alongside tag edits and the audio-becoming-noisy
        // event sent when headphones are unplugged.
        IntentFilter commands = new IntentFilter();
        commands.addAction(ACTION_SERVICE_COMMAND);
        commands.addAction(TOGGLE_PLAYBACK_ACTION);
        commands.addAction(PLAYBACK_ACTION);
        commands.addAction(PAUSE_ACTION);
        commands.addAction(NEXT_ACTION);
        commands.addAction(PREVIOUS_ACTION);
        commands.addAction(SHUFFLE_ACTION);
        commands.addAction(REPEAT_ACTION);
        commands.addAction(DELETE_ACTION);
        commands.addAction(ACTION_EDIT_INFO);
        commands.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(commandReceiver, commands);

        // Publishes the binder for SpotifyHelper; onDestroy sets it back to null.
        SpotifyHelper.setService(binder);
        AppWidgetController.getInstance().init(this, !SpotifyHelper.isServiceRunning(this));
        // Restores the saved queue and prepares its track paused at the saved position, without
        // starting it.
        reloadQueue();
        // Started only to be bound or to restore, the service stops after a minute unless
        // something plays or binds.
        scheduleIdleStop();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The idle timer is cancelled while the command runs and scheduled again afterwards, so a
        // command that starts playback keeps the service alive.
        serviceStartId = startId;
        handler.removeMessages(MSG_IDLE);
        // START_STICKY lets the system restart the service with a null intent, which must not be
        // handled as a command.
        if (intent != null) {
            handleCommand(intent);
        }
        scheduleIdleStop();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A bound client keeps the service alive: the idle message is cancelled and the MSG_IDLE
        // check sees serviceInUse.
        handler.removeMessages(MSG_IDLE);
        serviceInUse = true;
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        handler.removeMessages(MSG_IDLE);
        serviceInUse = true;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when a client binds again;
        // the queue is saved in full in case the service stops soon.
        serviceInUse = false;
        saveQueue(true);
        scheduleIdleStop();
        return true;
    }

    @Override
    public void onDestroy() {
        // The queue is saved before releasePlayer, because saveQueue reads position() from the
        // still-prepared player.
        saveQueue(true);
        // Drops every pending tick, idle and next message so none runs after the service is gone.
        handler.removeCallbacksAndMessages(null);
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; that case is ignored.
            unregisterReceiver(commandReceiver);
        } catch (IllegalArgumentException ignored) {
        }
        releasePlayer();
        if (streaming) {
            StreamingManager.getInstance().pause(STREAMING_SERVICE);
        }
        audioManager.abandonAudioFocus(focusListener);
        mediaSession.setActive(false);
        mediaSession.release();
        AppWidgetController.getInstance().destroy(this);
        SpotifyHelper.setService(null);
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Replaces any pending idle message, so at most one is pending; nothing is scheduled while
     * playing, and onPlayStateChanged schedules it once playback stops.
     */
    private void scheduleIdleStop() {
        handler.removeMessages(MSG_IDLE);
        if (!isPlaying()) {
            handler.sendEmptyMessageDelayed(MSG_IDLE, IDLE_DELAY);
        }
    }

    /* ---------------------------------------------------------------- commands */

    private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
                // Headphones out: the music stops rather than playing through the speaker, if the
                // headset option "pause when disconnected" (setting 10) is on.
                if ((Boolean) app.ui.MxmApplication.getPreferenceStore().getSetting(10)) {
                    pause();
                }
            } else if (ACTION_EDIT_INFO.equals(action)) {
                onMetadataEdited(intent);
            } else {
                handleCommand(intent);
            }
        }
    };

    /**
     * Turns a command intent into a transport call; the first branch whose extra or action matches
     * wins, and an intent matching none does nothing.
     */
    void handleCommand(Intent intent) {
        String action = intent.getAction();
        String cmd = intent.getStringExtra(CMDNAME);
        if ("refresh".equals(cmd)) {
            updateNotification();
        } else if (AppWidgetController.CMD_UPDATE.equals(cmd)) {
            AppWidgetController.getInstance().onBroadcast(this, AppWidgetController.ACTION_UPDATE_GENERAL);
        } else if (CMDNEXT.equals(cmd) || NEXT_ACTION.equals(action)) {
            gotoNext(true);
        } else if (CMDPREVIOUS.equals(cmd) || PREVIOUS_ACTION.equals(action)) {
            // Within the first 2 s the previous track plays, later the track starts again.
            if (position() < 2000L) {
                prev();
            } else {
                seek(0);
                play();
            }
        } else if (CMDTOGGLEPAUSE.equals(cmd) || TOGGLE_PLAYBACK_ACTION.equals(action)) {
            if (isPlaying()) {
                pause();
            } else {
                play();
            }
        } else if (CMDPAUSE.equals(cmd) || PAUSE_ACTION.equals(action)) {
            pause();
        } else if (CMDPLAY.equals(cmd) || PLAYBACK_ACTION.equals(action)) {
            play();
        } else if (CMDSTOP.equals(cmd) || DELETE_ACTION.equals(action)) {
            // Stop pauses, rewinds and ends the foreground state, keeping the queue and current
            // track loaded.
            pause();
            seek(0);
            stopForeground(true);
            foreground = false;
        } else if (SHUFFLE_ACTION.equals(action)) {
            // Toggles between off and SHUFFLE_NORMAL; setShuffleMode clears the shuffle history.
            setShuffleMode(shuffleMode == SHUFFLE_NONE ? SHUFFLE_NORMAL : SHUFFLE_NONE);
        } else if (REPEAT_ACTION.equals(action)) {
            setRepeatMode(repeatMode == REPEAT_NONE ? REPEAT_ALL
                    : repeatMode == REPEAT_ALL ? REPEAT_CURRENT : REPEAT_NONE);
        } else if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            // Only the key-down event acts, so one press is not handled twice when its key-up also
            // arrives.
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                onMediaKey(event.getKeyCode());
            }
        }
    }

    /**
     * Maps media keys to transport calls; PREVIOUS here always calls prev, without the two-second
     * rewind rule of handleCommand, and STOP pauses and rewinds.
     */
    void onMediaKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (isPlaying()) {
                    pause();
                } else {
                    play();
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                play();
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                pause();
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                pause();
                seek(0);
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                gotoNext(true);
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                prev();
                break;
            default:
                break;
        }
    }

    /**
     * FixMetadataFragment saved new tags: the current entry takes them and the screens hear of it
     * through METADATA_EDITED (with the entries) and META_CHANGED.
     */
    private void onMetadataEdited(Intent intent) {
        // A missing track id extra yields -1; edits to any track other than the current one are
        // ignored.
        long trackId = intent.getLongExtra(EXTRA_TRACK_ID, -1L);
        if (current == null || trackId != current.getTrackId()) {
            return;
        }
        // The row is read again from the media store so current holds what the store now has; only
        // when that query yields nothing are the intent's new fields copied one by one.
        TrackEntry edited = queryEntry(trackId);
        if (edited != null) {
            current = edited;
        } else {
            TrackEntry newEntry = intent.getParcelableExtra(app.ui.FixMetadataActivity.EXTRA_NEW_METADATA);
            if (newEntry != null) {
                current.setTitle(newEntry.getTitle());
                current.setArtist(newEntry.getArtist());
                current.setAlbum(newEntry.getAlbum());
                current.setAlbumId(newEntry.getAlbumId());
            }
        }
        // The incoming extras are forwarded as they are, so receivers get the old and new entries
        // under the extra names the editor used.
        Intent edit = new Intent(METADATA_EDITED);
        if (intent.getExtras() != null) {
            edit.putExtras(intent.getExtras());
        }
        edit.setPackage(getPackageName());
        sendBroadcast(edit);
        notifyChange(META_CHANGED);
    }

    /* ---------------------------------------------------------------- queue */

    /** Plays list from position (a negative position with shuffle on picks one at random). */
    public void open(long[] list, int position) {
        // A null or empty list leaves the queue and playback untouched.
        if (list == null || list.length == 0) {
            return;
        }
        // Switching back to local playback pauses the streaming service and drops the streaming
        // queue before the local fields are set.
        leaveStreaming();
        // Compared before playList is replaced, so QUEUE_CHANGED is sent only when the ids
        // actually differ.
        boolean newList = !java.util.Arrays.equals(list, playList);
        // A copy is kept, so later changes to the caller's array do not alter the queue.
        playList = list.clone();
        history.clear();
        // Example: five tracks and position -1 give a random index from 0 to 4 with shuffle on,
        // and 0 with shuffle off.
        if (position < 0 || position >= playList.length) {
            position = shuffleMode != SHUFFLE_NONE ? random.nextInt(playList.length) : 0;
        }
        playPos = position;
        if (newList) {
            notifyChange(QUEUE_CHANGED);
        }
        // Sent on every open, even of the same list, and opens the track playing.
        sendPlain(ACTION_PLAYBACK_CHANGED);
        openCurrent(true);
    }

    /** Adds list to the queue: NOW plays it at once, NEXT after the current track, LAST at the end. */
    public void enqueue(long[] list, int action) {
        if (list == null || list.length == 0) {
            return;
        }
        leaveStreaming();
        // NEXT inserts right after the current track only when one follows it; otherwise the else
        // branch appends, which is the same place. Example: [a,b,c] at position 1 with NEXT [x]
        // becomes [a,b,x,c].
        if (action == NEXT && playPos + 1 < playList.length) {
            addToPlayList(list, playPos + 1);
        } else if (action == NOW) {
            // NOW inserts after the current track and moves onto the first inserted id, which
            // starts playing; with no current track (position -1) it inserts at index 0.
            addToPlayList(list, playPos + 1);
            playPos = playPos + 1;
            notifyChange(QUEUE_CHANGED);
            openCurrent(true);
            return;
        } else {
            addToPlayList(list, playList.length);
        }
        notifyChange(QUEUE_CHANGED);
        // A queue that had no selected track gets its first entry loaded, paused.
        if (playPos < 0) {
            playPos = 0;
            openCurrent(false);
        }
    }

    /**
     * Inserts list before index at, which must lie from 0 to the queue length. Example: [a,b,c]
     * with [x,y] at 1 gives [a,x,y,b,c].
     */
    private void addToPlayList(long[] list, int at) {
        long[] merged = new long[playList.length + list.length];
        System.arraycopy(playList, 0, merged, 0, at);
        System.arraycopy(list, 0, merged, at, list.length);
        System.arraycopy(playList, at, merged, at + list.length, playList.length - at);
        playList = merged;
    }

    public long[] getQueue() {
        // A copy, so callers cannot change the queue through the returned array.
        return playList.clone();
    }

    public int getQueuePosition() {
        return playPos;
    }

    /**
     * An out-of-range index is ignored; a valid one opens and plays that entry, restarting it even
     * when it is already current.
     */
    public void setQueuePosition(int index) {
        if (streaming) {
            if (index >= 0 && index < streamingQueue.size()) {
                streamingPos = index;
                openStreamingCurrent(true);
            }
            return;
        }
        if (index >= 0 && index < playList.length) {
            playPos = index;
            openCurrent(true);
        }
    }

    /**
     * Indexes outside the queue leave it unchanged; the current position follows the moved entries
     * through movedIndex.
     */
    public void moveQueueItem(int from, int to) {
        if (streaming) {
            if (from < 0 || from >= streamingQueue.size() || to < 0 || to >= streamingQueue.size()) {
                return;
            }
            String id = streamingQueue.remove(from);
            streamingQueue.add(to, id);
            streamingPos = movedIndex(streamingPos, from, to);
            notifyChange(QUEUE_CHANGED);
            return;
        }
        if (from < 0 || from >= playList.length || to < 0 || to >= playList.length) {
            return;
        }
        long id = playList[from];
        if (from < to) {
            // Moving forward shifts the entries between from and to left by one. Example:
            // [a,b,c,d] from 0 to 2 copies b and c left, then a lands at 2: [b,c,a,d].
            System.arraycopy(playList, from + 1, playList, from, to - from);
        } else {
            // Moving backward shifts the entries from to up to from right by one before the moved
            // id lands at to.
            System.arraycopy(playList, to, playList, to + 1, from - to);
        }
        playList[to] = id;
        playPos = movedIndex(playPos, from, to);
        notifyChange(QUEUE_CHANGED);
    }

    /**
     * New index of an entry at pos after moving from to to. Example: pos 2, from 0, to 3 gives 1;
     * pos 1, from 3, to 0 gives 2; an unaffected pos stays.
     */
    private static int movedIndex(int pos, int from, int to) {
        if (pos == from) {
            return to;
        }
        if (from < pos && pos <= to) {
            return pos - 1;
        }
        if (to <= pos && pos < from) {
            return pos + 1;
        }
        return pos;
    }

    /** Removes first..last; the current track, when among them, gives way to the next one. */
    public int removeTracks(int first, int last) {
        // Out-of-range bounds are clamped to the queue and an empty or inverted range removes
        // nothing, returning 0.
        int size = streaming ? streamingQueue.size() : playList.length;
        if (last < first) {
            return 0;
        }
        first = Math.max(first, 0);
        last = Math.min(last, size - 1);
        if (first > last) {
            return 0;
        }
        int count = last - first + 1;
        int pos = streaming ? streamingPos : playPos;
        // Computed before the removal, because pos is about to be shifted.
        boolean currentGone = pos >= first && pos <= last;
        if (streaming) {
            streamingQueue.subList(first, last + 1).clear();
        } else {
            long[] rest = new long[playList.length - count];
            System.arraycopy(playList, 0, rest, 0, first);
            System.arraycopy(playList, last + 1, rest, first, playList.length - last - 1);
            playList = rest;
            // Indexes after the removed range shift down, so shuffle history would point at the
            // wrong entries.
            history.clear();
        }
        // Example: five entries, removing 1..2: a current position 4 becomes 2, a current position
        // 1 becomes 1, now holding the former fourth entry.
        if (pos > last) {
            pos -= count;
        } else if (currentGone) {
            pos = first;
        }
        int newSize = size - count;
        if (newSize == 0) {
            stopPlayback();
            pos = -1;
            current = null;
        } else if (pos >= newSize) {
            pos = repeatMode == REPEAT_ALL ? 0 : newSize - 1;
        }
        if (streaming) {
            streamingPos = pos;
        } else {
            playPos = pos;
        }
        notifyChange(QUEUE_CHANGED);
        // A removed current track is replaced by the entry now at its index, keeping the playing
        // flag, so a paused queue stays paused.
        if (currentGone && newSize > 0) {
            if (streaming) {
                openStreamingCurrent(playing);
            } else {
                openCurrent(playing);
            }
        } else if (newSize == 0) {
            notifyChange(META_CHANGED);
        }
        return count;
    }

    /** Removes every queue entry of the given track ids (deleted tracks). */
    public int removeTrackIds(long[] ids) {
        // Nothing is removed while streaming; the local queue is only touched in local mode.
        int removed = 0;
        if (streaming) {
            return removed;
        }
        for (long id : ids) {
            // The scan runs backwards so removing index i does not shift the indexes still to be
            // checked; every occurrence of each id goes.
            for (int i = playList.length - 1; i >= 0; i--) {
                if (playList[i] == id) {
                    removed += removeTracks(i, i);
                }
            }
        }
        return removed;
    }

    /* ---------------------------------------------------------------- streaming queue */

    /** Plays the streaming ids from position through the streaming service. */
    public void openStreaming(List<String> ids, int position) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        // The local player is released because only one mode plays at a time; a position outside
        // the list falls back to 0.
        releasePlayer();
        streaming = true;
        streamingQueue = new ArrayList<>(ids);
        streamingPos = (position < 0 || position >= ids.size()) ? 0 : position;
        // Prefetches the tracks into the cache by uri and by its last colon-separated part; a uri
        // without a colon is stored twice under the same key.
        List<StreamingTrack> tracks = StreamingManager.getInstance().getTracksByIds(STREAMING_SERVICE, streamingQueue);
        if (tracks != null) {
            for (StreamingTrack track : tracks) {
                // A streaming track keeps its uri in its "title" field.
                String uri = track != null ? track.getTitle() : null;
                if (uri != null) {
                    streamingTracks.put(uri, track);
                    streamingTracks.put(uri.substring(uri.lastIndexOf(':') + 1), track);
                }
            }
        }
        notifyChange(QUEUE_CHANGED);
        sendPlain(ACTION_PLAYBACK_CHANGED);
        openStreamingCurrent(true);
    }

    /**
     * Resets the streaming clock; with start the whole queue is handed to the streaming service
     * from streamingPos, otherwise streamingReload makes the next play do that.
     */
    private void openStreamingCurrent(boolean start) {
        final String id = getStreamingId();
        if (id == null) {
            return;
        }
        streamingOffset = 0;
        streamingStartedAt = 0;
        streamingReload = !start;
        notifyChange(META_CHANGED);
        sendLyricsAction(ACTION_PREPARE, 0);
        if (start) {
            requestFocus();
            playing = true;
            StreamingManager.getInstance().playTracks(STREAMING_SERVICE, new ArrayList<>(streamingQueue), streamingPos, new StreamingPlayback());
            // The clock starts after playTracks returns, so position() counts from the hand-over,
            // not from when the track is actually heard.
            streamingStartedAt = SystemClock.elapsedRealtime();
            onPlayStateChanged();
        }
    }

    /**
     * Only acts in streaming mode; the streaming service is paused and the streaming queue emptied
     * so getStreamingId returns null.
     */
    private void leaveStreaming() {
        if (streaming) {
            StreamingManager.getInstance().pause(STREAMING_SERVICE);
            streaming = false;
            streamingQueue = new ArrayList<>();
            streamingPos = -1;
        }
    }

    /** The streaming service's answer: without a player, or on its error, the track does not play. */
    private class StreamingPlayback implements StatusListener {
        @Override
        public void onStatusChanged(boolean ready) {
            // A status of not ready is handled as an error with code 0.
            if (!ready) {
                onStatusError(0, "no player");
            }
        }

        @Override
        public void onStatusError(int code, String message) {
            AppLogger.warn(TAG, "streaming error " + code + " " + message);
            // Posted to the main-thread handler, so the state change runs on the same thread as
            // the rest of the playback state.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    playing = false;
                    onPlayStateChanged();
                }
            });
        }
    }

    public boolean isStreaming() {
        return streaming;
    }

    public String getStreamingId() {
        // Null when not streaming or when the position lies outside the streaming queue.
        if (!streaming || streamingPos < 0 || streamingPos >= streamingQueue.size()) {
            return null;
        }
        return streamingQueue.get(streamingPos);
    }

    public List<String> getStreamingQueue() {
        // Returns a copy, and an empty list in local mode.
        return streaming ? new ArrayList<>(streamingQueue) : new ArrayList<String>();
    }

    public int getStreamingQueuePosition() {
        return streamingPos;
    }

    public StreamingTrack getStreamingTrack(String id) {
        if (id == null) {
            return null;
        }
        // On a cache miss the streaming service is asked, and only tracks it finds are cached.
        StreamingTrack track = streamingTracks.get(id);
        if (track == null) {
            track = StreamingManager.getInstance().findTrack(STREAMING_SERVICE, id);
            if (track != null) {
                streamingTracks.put(id, track);
            }
        }
        return track;
    }

    public StreamingTrack getStreamingTrackAt(int index) {
        // Null for an index outside the streaming queue.
        if (index < 0 || index >= streamingQueue.size()) {
            return null;
        }
        return getStreamingTrack(streamingQueue.get(index));
    }

    /* ---------------------------------------------------------------- local playback */

    /** Loads the track at playPos into a fresh MediaPlayer; plays it when start. */
    private void openCurrent(boolean start) {
        // Released first, so the old player's callbacks, which compare against player, stop
        // acting.
        releasePlayer();
        if (playPos < 0 || playPos >= playList.length) {
            current = null;
            notifyChange(META_CHANGED);
            return;
        }
        // Set before the player exists, so onPrepared knows whether to start.
        playing = start;
        current = queryEntry(playList[playPos]);
        if (current == null) {
            // The row is gone from the media store: the track leaves the queue.
            AppLogger.warn(TAG, "track " + playList[playPos] + " not in the media store");
            // removeTracks reopens the entry that moves into this index with the same playing
            // flag, so missing rows are dropped one after another until a row is found or the
            // queue is empty.
            removeTracks(playPos, playPos);
            return;
        }
        notifyChange(META_CHANGED);
        sendLyricsAction(ACTION_PREPARE, 0);
        MediaPlayer mp = new MediaPlayer();
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Ignores a player that was replaced before it finished preparing.
                if (mediaPlayer != player) {
                    return;
                }
                prepared = true;
                preparing = false;
                // Only a position above 0 is applied; -1 means none and 0 is where a new player
                // starts anyway.
                if (pendingSeek > 0) {
                    mediaPlayer.seekTo((int) pendingSeek);
                }
                pendingSeek = -1;
                if (playing) {
                    startPlayer();
                } else {
                    // A paused, prepared track still announces its state, so screens show it
                    // ready.
                    onPlayStateChanged();
                }
            }
        });
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                if (mediaPlayer == player) {
                    onTrackEnded();
                }
            }
        });
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                AppLogger.warn(TAG, "MediaPlayer error " + what + "/" + extra);
                if (mediaPlayer == player) {
                    releasePlayer();
                    playing = false;
                    onPlayStateChanged();
                }
                // Returning true marks the error as handled, which keeps MediaPlayer from calling
                // the completion listener after it.
                return true;
            }
        });
        mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mediaPlayer) {
                // Sends the player's position after the seek, so lyrics follow where the player
                // actually landed.
                sendLyricsAction(ACTION_SEEK_TO, position());
            }
        });
        // Assigned before preparation starts, so the listeners' player checks match this instance.
        player = mp;
        preparing = true;
        try {
            String path = current.getPath();
            // A readable file path is preferred; otherwise the track is opened by its media-store
            // content uri.
            if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                mp.setDataSource(path);
            } else {
                mp.setDataSource(this, trackUri(current.getTrackId()));
            }
            mp.prepareAsync();
        } catch (Exception e) {
            AppLogger.errorWithThrowable(TAG, "cannot open " + current.getPath(), e);
            releasePlayer();
            playing = false;
            onPlayStateChanged();
        }
    }

    private void startPlayer() {
        // Does nothing until onPrepared; play() sets playing so onPrepared starts it then.
        if (player == null || !prepared) {
            return;
        }
        requestFocus();
        player.start();
        sendLyricsAction(ACTION_RESUME, position());
        onPlayStateChanged();
    }

    private void onTrackEnded() {
        // Checked first, so a sync screen takes precedence over repeat and next.
        if (syncMode) {
            // A sync screen holds the track: it stays at its end, paused.
            playing = false;
            onPlayStateChanged();
            return;
        }
        // Repeat-one rewinds and restarts the same prepared player instead of reopening the track.
        if (repeatMode == REPEAT_CURRENT) {
            seek(0);
            startPlayer();
            return;
        }
        // Gapless opens the next track inside the completion callback; otherwise it waits for the
        // MSG_NEXT message.
        if (gapless) {
            gotoNext(false);
        } else {
            handler.sendEmptyMessage(MSG_NEXT);
        }
    }

    private void releasePlayer() {
        // Stops the once-a-second ticks, since the player they report on is going.
        handler.removeMessages(MSG_PROGRESS);
        if (player != null) {
            try {
                // Exceptions from reset or release are ignored so the fields below are always
                // cleared.
                player.reset();
                player.release();
            } catch (Exception ignored) {
            }
            player = null;
        }
        prepared = false;
        preparing = false;
    }

    /**
     * Stops either mode and removes the watch card; the queue and position stay.
     */
    private void stopPlayback() {
        playing = false;
        releasePlayer();
        if (streaming) {
            StreamingManager.getInstance().pause(STREAMING_SERVICE);
        }
        onPlayStateChanged();
        AndroidWearService.dismissPlayerNotification(this);
    }

    /**
     * Returns null when the row is missing or the query fails; the cursor is closed in every case.
     */
    TrackEntry queryEntry(long id) {
        Cursor c = null;
        try {
            c = getContentResolver().query(trackUri(id), TRACK_COLUMNS, null, null, null);
            if (c != null && c.moveToFirst()) {
                return new TrackEntry(c);
            }
        } catch (Exception e) {
            AppLogger.errorWithThrowable(TAG, "query " + id, e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    /**
     * Example: id 42 gives the external audio content uri ending in /42.
     */
    static Uri trackUri(long id) {
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
    }

    /* ---------------------------------------------------------------- transport */

    public boolean isPlaying() {
        // While streaming the service's own flag answers; locally only a prepared player that
        // reports playing counts.
        if (streaming) {
            return playing;
        }
        return player != null && prepared && player.isPlaying();
    }

    public void play() {
        if (streaming) {
            // With no current streaming id nothing happens.
            if (getStreamingId() == null) {
                return;
            }
            // A streaming queue that was opened without starting is handed over in full here
            // rather than resumed.
            if (streamingReload) {
                openStreamingCurrent(true);
                return;
            }
            requestFocus();
            playing = true;
            StreamingManager.getInstance().resume(STREAMING_SERVICE);
            // The clock restarts from the saved offset, so position() continues from where pause
            // froze it.
            streamingStartedAt = SystemClock.elapsedRealtime();
            sendLyricsAction(ACTION_RESUME, position());
            onPlayStateChanged();
            return;
        }
        if (playList.length == 0) {
            return;
        }
        playing = true;
        if (player == null) {
            // A released player (after an error, a stop or a restore failure) is reopened; the
            // pending seek is put back because onPrepared reads it after openCurrent returns.
            long resume = pendingSeek;
            openCurrent(true);
            pendingSeek = resume;
        } else if (prepared) {
            startPlayer();
        }
    }

    public void pause() {
        // A user pause clears the flag so a later focus gain does not resume; the focus listener
        // sets it again after calling pause.
        pausedByFocusLoss = false;
        if (streaming) {
            if (playing) {
                // The offset is frozen from position() before the clock is cleared, since
                // position() needs the clock to compute it.
                streamingOffset = position();
                streamingStartedAt = 0;
                StreamingManager.getInstance().pause(STREAMING_SERVICE);
            }
            playing = false;
            sendLyricsAction(ACTION_PAUSE, position());
            onPlayStateChanged();
            return;
        }
        // Cleared before pausing, so a player still preparing stays paused when onPrepared runs.
        playing = false;
        if (player != null && prepared && player.isPlaying()) {
            player.pause();
        }
        sendLyricsAction(ACTION_PAUSE, position());
        onPlayStateChanged();
    }

    /** Next track; at the end of the queue without repeat, playback stops (user: true starts over). */
    void gotoNext(boolean byUser) {
        if (streaming) {
            // Streaming: at the end of the queue the position wraps to 0 under REPEAT_ALL or a
            // user request, otherwise playback stops.
            if (streamingPos + 1 < streamingQueue.size()) {
                streamingPos++;
            } else if (repeatMode == REPEAT_ALL || byUser) {
                streamingPos = 0;
            } else {
                stopPlayback();
                return;
            }
            openStreamingCurrent(true);
            return;
        }
        if (playList.length == 0) {
            return;
        }
        int next = nextPosition(byUser);
        if (next < 0) {
            stopPlayback();
            // After the queue ends the player is gone, so the next play reopens the current track
            // from position 0.
            seekPending(0);
            return;
        }
        // The position being left is recorded so shuffle does not pick it again and prev can
        // return to it.
        if (shuffleMode != SHUFFLE_NONE && playPos >= 0) {
            history.add(playPos);
        }
        playPos = next;
        openCurrent(true);
    }

    private void seekPending(long pos) {
        pendingSeek = pos;
    }

    /**
     * Returns the next queue index, or -1 when playback should end.
     */
    private int nextPosition(boolean byUser) {
        if (shuffleMode != SHUFFLE_NONE) {
            if (playList.length == 1) {
                // A one-track queue in shuffle either repeats it or ends.
                return (repeatMode == REPEAT_ALL || byUser) ? 0 : -1;
            }
            // Candidates are tracks neither current nor already played. Example: four tracks,
            // current 2, history [0] gives [1,3], and one of them is picked at random.
            List<Integer> left = new ArrayList<>();
            for (int i = 0; i < playList.length; i++) {
                if (i != playPos && !history.contains(i)) {
                    left.add(i);
                }
            }
            // With every track played, the queue ends unless it repeats all or the user asked;
            // then the history starts over with every track but the current one.
            if (left.isEmpty()) {
                if (repeatMode != REPEAT_ALL && !byUser) {
                    return -1;
                }
                history.clear();
                for (int i = 0; i < playList.length; i++) {
                    if (i != playPos) {
                        left.add(i);
                    }
                }
            }
            Collections.shuffle(left, random);
            return left.get(0);
        }
        // Without shuffle the next index follows, wrapping to 0 only under REPEAT_ALL or a user
        // request.
        if (playPos + 1 < playList.length) {
            return playPos + 1;
        }
        return (repeatMode == REPEAT_ALL || byUser) ? 0 : -1;
    }

    public void next() {
        gotoNext(true);
    }

    public void prev() {
        if (streaming) {
            // Streaming wraps from the first entry to the last, whatever the repeat mode.
            if (streamingPos > 0) {
                streamingPos--;
            } else {
                streamingPos = streamingQueue.size() - 1;
            }
            openStreamingCurrent(true);
            return;
        }
        if (playList.length == 0) {
            return;
        }
        // In shuffle the last recorded position comes back; otherwise the queue steps back,
        // wrapping to the end, and the track always starts playing.
        if (shuffleMode != SHUFFLE_NONE && !history.isEmpty()) {
            playPos = history.remove(history.size() - 1);
        } else if (playPos > 0) {
            playPos--;
        } else {
            playPos = playList.length - 1;
        }
        openCurrent(true);
    }

    public long position() {
        if (streaming) {
            // Example: offset 30 000 and a clock started 10 s ago give 40 000 ms; while paused the
            // frozen offset is returned.
            if (playing && streamingStartedAt > 0) {
                return streamingOffset + SystemClock.elapsedRealtime() - streamingStartedAt;
            }
            return streamingOffset;
        }
        if (player != null && prepared) {
            return player.getCurrentPosition();
        }
        // Without a prepared player the pending seek is reported, or 0 when none is pending.
        return Math.max(pendingSeek, 0);
    }

    public long duration() {
        if (streaming) {
            StreamingTrack track = getStreamingTrack(getStreamingId());
            // Prefers the cached track's duration and asks the streaming service only when the
            // track is not cached.
            return track != null ? track.getDuration() : StreamingManager.getInstance().getDuration(STREAMING_SERVICE);
        }
        if (player != null && prepared) {
            int d = player.getDuration();
            // A player duration of 0 or less falls back to the media store's duration, and -1 when
            // no track is loaded.
            if (d > 0) {
                return d;
            }
        }
        return current != null ? current.getDuration() : -1L;
    }

    public long seek(long pos) {
        // Negative positions become 0.
        if (pos < 0) {
            pos = 0;
        }
        if (streaming) {
            StreamingManager.getInstance().seekTo(STREAMING_SERVICE, pos);
            streamingOffset = pos;
            // The clock only runs while playing, so a paused seek just moves the frozen offset.
            streamingStartedAt = playing ? SystemClock.elapsedRealtime() : 0;
            sendLyricsAction(ACTION_SEEK_TO, pos);
            notifyChange(POSITION_CHANGED);
            return pos;
        }
        if (player != null && prepared) {
            long d = duration();
            // Positions past the end are clamped. Example: 400 000 on a 300 000 ms track seeks to
            // 300 000.
            if (d > 0 && pos > d) {
                pos = d;
            }
            player.seekTo((int) pos);
            sendLyricsAction(ACTION_SEEK_TO, pos);
            notifyChange(POSITION_CHANGED);
            return pos;
        }
        // Without a prepared player the position waits for onPrepared; no seek broadcast is sent
        // yet.
        pendingSeek = pos;
        return pos;
    }

    public int getAudioSessionId() {
        // 0 while no player exists.
        return player != null ? player.getAudioSessionId() : 0;
    }

    /* ---------------------------------------------------------------- modes */

    public int getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(int mode) {
        // Not compared with the old value; modes are saved without rewriting the queue, and the
        // change is always broadcast.
        repeatMode = mode;
        saveQueue(false);
        notifyChange(REPEATMODE_CHANGED);
    }

    public int getShuffleMode() {
        return shuffleMode;
    }

    public void setShuffleMode(int mode) {
        // Setting the same mode again does nothing; a real change clears the shuffle history.
        if (shuffleMode == mode) {
            return;
        }
        shuffleMode = mode;
        history.clear();
        saveQueue(false);
        notifyChange(SHUFFLEMODE_CHANGED);
    }

    public void setGapless(boolean enabled) {
        gapless = enabled;
    }

    public void setSyncMode(boolean enabled) {
        syncMode = enabled;
    }

    public void clientStarted(int type) {
        // A set, so a client type reported twice still counts once and one stop removes it.
        visibleClients.add(type);
        handler.removeMessages(MSG_IDLE);
    }

    public void clientStopped(int type) {
        visibleClients.remove(type);
        scheduleIdleStop();
    }

    /* ---------------------------------------------------------------- metadata */

    public long getAudioId() {
        // The id getters return -1 while streaming, since current only describes a local track.
        return current != null && !streaming ? current.getTrackId() : -1L;
    }

    public long getAlbumId() {
        return current != null && !streaming ? current.getAlbumId() : -1L;
    }

    public long getArtistId() {
        return current != null && !streaming ? current.getArtistId() : -1L;
    }

    public String getTrackName() {
        if (streaming) {
            // A streaming track keeps its name in its "artist" field (SpotifyTrack.applyTrack).
            StreamingTrack track = getStreamingTrack(getStreamingId());
            return track != null ? track.getArtist() : null;
        }
        return current != null ? current.getTitle() : null;
    }

    public String getArtistName() {
        if (streaming) {
            // ... its artists in its "album" field.
            StreamingTrack track = getStreamingTrack(getStreamingId());
            return track != null ? track.getAlbum() : null;
        }
        return current != null ? current.getArtist() : null;
    }

    public String getAlbumName() {
        if (streaming) {
            // ... and its album's name in its "spotifyId" field.
            StreamingTrack track = getStreamingTrack(getStreamingId());
            return track != null ? track.getSpotifyId() : null;
        }
        return current != null ? current.getAlbum() : null;
    }

    public String getGenre() {
        if (current == null || streaming) {
            return null;
        }
        // The genre is queried once from the media store's genre table and kept on current; if the
        // query fails it stays null and is tried again on the next call.
        if (current.getGenre() == null) {
            Cursor c = null;
            try {
                c = getContentResolver().query(
                        MediaStore.Audio.Genres.getContentUriForAudioId("external", (int) current.getTrackId()),
                        new String[]{MediaStore.Audio.Genres.NAME}, null, null, null);
                if (c != null && c.moveToFirst()) {
                    current.setGenre(c.getString(0));
                }
            } catch (Exception ignored) {
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return current.getGenre();
    }

    public String getPath() {
        return current != null && !streaming ? current.getPath() : null;
    }

    public String getMediaUri() {
        return current != null && !streaming ? trackUri(current.getTrackId()).toString() : null;
    }

    public String getSourceId() {
        return streaming ? getStreamingId() : getMediaUri();
    }

    public TrackEntry getCurrentEntry() {
        // Returns a copy, so callers cannot change the current entry.
        return current != null && !streaming ? new TrackEntry(current) : null;
    }

    public String getYear() {
        return current != null ? current.getYear() : null;
    }

    /** Drawable of the streaming service's badge while streaming, else 0. */
    public int getStreamingBadgeResId() {
        return streaming ? R.drawable.spotify_logo : 0;
    }

    /** Artwork of what plays: the streaming track's picture, else the album art uri. */
    public String getArtworkUrl() {
        if (streaming) {
            StreamingTrack track = getStreamingTrack(getStreamingId());
            return track != null ? track.getArtworkUrl() : null;
        }
        // While a video track is set and no local entry is loaded there is no artwork.
        if (videoTrack != null && current == null) {
            return null;
        }
        long albumId = getAlbumId();
        // Only album ids above 0 give an album-art uri.
        return albumId > 0 ? ContentUris.withAppendedId(
                Uri.parse("content://media/external/audio/albumart"), albumId).toString() : null;
    }

    public MediaSessionCompat.Token getMediaSessionToken() {
        return mediaSession.getSessionToken();
    }

    /** The current track is being shown on a cast device. */
    public boolean isCastingLocally() {
        // Both checks ask the same cast state and split it by mode: local track or streamed track.
        return ChromecastManager.getInstance().isTrackLoaded() && !streaming;
    }

    /** A streamed track is being shown on a cast device. */
    public boolean isRemote() {
        return ChromecastManager.getInstance().isTrackLoaded() && streaming;
    }

    /* the names the widgets, their controller and the notification read */

    public boolean isMusicPlaying() {
        return isPlaying();
    }

    public long getDuration() {
        return duration();
    }

    public long getTrackDurationMs() {
        return duration();
    }

    public long getPosition() {
        return position();
    }

    public int getBadgeResource() {
        return getStreamingBadgeResId();
    }

    public String getStreamingTrackId() {
        return getStreamingId();
    }

    public String getSpotifyTrackId() {
        return getStreamingId();
    }

    public String getCurrentPath() {
        return getPath();
    }

    public int getCurrentQueueIndex() {
        // The index in whichever queue is active.
        return streaming ? streamingPos : playPos;
    }

    /** The artist id, as the widgets' lyrics job takes it. */
    public long getPlayingArtistId() {
        return getArtistId();
    }

    public String getStreamingTrackName() {
        return getTrackName();
    }

    public String getStreamingArtistName() {
        return getArtistName();
    }

    public String getStreamingAlbumName() {
        return getAlbumName();
    }

    /* ---------------------------------------------------------------- video player */

    public void setVideoQueue(List<MXMCoreTrack> tracks) {
        videoQueue = tracks != null ? new ArrayList<>(tracks) : new ArrayList<MXMCoreTrack>();
    }

    public void setVideoTrack(MXMCoreTrack track) {
        videoTrack = track;
    }

    /* ---------------------------------------------------------------- PlaybackController */

    @Override
    public void addListener(PlaybackProgressListener listener) {
        // Null and duplicate listeners are ignored.
        if (listener != null && !progressListeners.contains(listener)) {
            progressListeners.add(listener);
        }
    }

    @Override
    public void removeListener(PlaybackProgressListener listener) {
        progressListeners.remove(listener);
    }

    @Override
    public boolean isPrepared() {
        // Streaming counts as prepared whenever a current streaming id exists.
        return streaming ? getStreamingId() != null : prepared;
    }

    @Override
    public boolean isLoading() {
        return preparing;
    }

    @Override
    public long getCurrentPositionMs() {
        return position();
    }

    @Override
    public LyricsMaster getPlaybackInfo() {
        return transport;
    }

    @Override
    public boolean isSeeking() {
        return false;
    }

    /**
     * The position controller handed to lyrics screens; it routes to the same play, pause and seek
     * as every other entry point.
     */
    private final LyricsMaster transport = new LyricsMaster() {
        @Override
        public void play() {
            MediaPlaybackService.this.play();
        }

        @Override
        public void pause() {
            MediaPlaybackService.this.pause();
        }

        @Override
        public void seekTo(long positionMs) {
            seek(positionMs);
        }
    };

    /* ---------------------------------------------------------------- notifications */

    private void onPlayStateChanged() {
        // Ticks run only while playing, and playing cancels the idle stop; a stop schedules it.
        handler.removeMessages(MSG_PROGRESS);
        if (isPlaying()) {
            handler.sendEmptyMessageDelayed(MSG_PROGRESS, 1000L);
            handler.removeMessages(MSG_IDLE);
        } else {
            scheduleIdleStop();
        }
        notifyChange(PLAYSTATE_CHANGED);
    }

    private void onProgressTick() {
        // A tick that finds playback stopped ends the cycle by not rescheduling.
        if (!isPlaying()) {
            return;
        }
        sendLyricsAction(ACTION_PROGRESS, position());
        handler.sendEmptyMessageDelayed(MSG_PROGRESS, 1000L);
    }

    private void sendLyricsAction(String action, long millis) {
        // Listeners are called directly before the broadcast; one that throws is logged and the
        // rest are still called. Any action not named here counts as progress.
        for (PlaybackProgressListener l : progressListeners) {
            try {
                if (ACTION_PREPARE.equals(action)) {
                    l.onPrepare();
                } else if (ACTION_RESUME.equals(action)) {
                    l.onResume();
                } else if (ACTION_PAUSE.equals(action)) {
                    l.onPause();
                } else if (ACTION_SEEK_TO.equals(action)) {
                    l.onSeekTo(millis);
                } else {
                    l.onProgress(millis);
                }
            } catch (Exception e) {
                AppLogger.errorWithThrowable(TAG, "progress listener", e);
            }
        }
        Intent i = new Intent(action);
        i.putExtra(EXTRA_LYRICS_MILLIS, millis);
        i.setPackage(getPackageName());
        sendBroadcast(i);
    }

    private void sendPlain(String action) {
        Intent i = new Intent(action);
        i.setPackage(getPackageName());
        sendBroadcast(i);
    }

    /** Broadcasts what changed and brings the session, notification, widgets and saved queue along. */
    void notifyChange(String what) {
        // Every state broadcast carries the same snapshot of the current track and play state,
        // limited to this package.
        Intent i = new Intent(what);
        i.putExtra("id", getAudioId());
        i.putExtra("artist", getArtistName());
        i.putExtra("album", getAlbumName());
        i.putExtra("track", getTrackName());
        i.putExtra("playing", isPlaying());
        i.putExtra("streaming", streaming);
        i.putExtra("streamingId", getStreamingId());
        i.setPackage(getPackageName());
        sendBroadcast(i);

        // Metadata and queue changes save the queue, rewriting its ids only when the queue
        // changed, and refresh the session metadata.
        if (META_CHANGED.equals(what) || QUEUE_CHANGED.equals(what)) {
            saveQueue(QUEUE_CHANGED.equals(what));
            updateSessionMetadata();
        }
        if (PLAYSTATE_CHANGED.equals(what) || META_CHANGED.equals(what) || POSITION_CHANGED.equals(what)) {
            updateSessionState();
        }
        if (PLAYSTATE_CHANGED.equals(what) || META_CHANGED.equals(what)) {
            updateNotification();
        }
        // The player's card on a paired watch: a new one for each song, updated as it plays or pauses.
        if (META_CHANGED.equals(what)) {
            AndroidWearService.sendPlayerNotification(this, isPlaying(), getAudioId(), getAlbumId(), getArtistId(), getPath(),
                    getTrackName(), getArtistName(), getAlbumName(), duration(), position(), System.currentTimeMillis());
        } else if (PLAYSTATE_CHANGED.equals(what)) {
            AndroidWearService.sendPlayerUpdateNotification(this, isPlaying(), getAudioId(), getAlbumId(), getArtistId(), getPath(),
                    getTrackName(), getArtistName(), getAlbumName(), duration(), position(), System.currentTimeMillis());
        }
        // Widget errors are logged so they cannot break the broadcast path.
        try {
            AppWidgetController.getInstance().onBroadcast(this, what);
        } catch (Exception e) {
            AppLogger.errorWithThrowable(TAG, "widgets", e);
        }
    }

    private void updateSessionMetadata() {
        // The duration is -1 when unknown.
        MediaMetadataCompat.Builder b = new MediaMetadataCompat.Builder();
        b.putString(MediaMetadataCompat.METADATA_KEY_TITLE, getTrackName());
        b.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, getArtistName());
        b.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, getAlbumName());
        b.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration());
        mediaSession.setMetadata(b.build());
    }

    private void updateSessionState() {
        // Only playing or paused is reported, at normal speed and the current position.
        PlaybackStateCompat state = new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SEEK_TO
                        | PlaybackStateCompat.ACTION_STOP)
                .setState(isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED,
                        position(), 1.0f)
                .build();
        mediaSession.setPlaybackState(state);
    }

    private void updateNotification() {
        // With nothing loaded in either mode, the notification's foreground state is removed.
        if (current == null && !streaming) {
            if (foreground) {
                stopForeground(true);
                foreground = false;
            }
            return;
        }
        try {
            boolean isPlaying = isPlaying();
            Notification n = NotificationHelper.getInstance().buildNotification(this, isPlaying, NOTIFICATION_ID);
            if (n == null) {
                return;
            }
            // While playing the service runs in the foreground with the notification.
            if (isPlaying) {
                startForeground(NOTIFICATION_ID, n);
                foreground = true;
            } else {
                // Paused: the notification stays but may be swiped away.
                stopForeground(false);
                foreground = false;
                ((android.app.NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, n);
            }
        } catch (Exception e) {
            AppLogger.errorWithThrowable(TAG, "notification", e);
        }
    }

    /* ---------------------------------------------------------------- audio focus */

    private void requestFocus() {
        // Requested on every start and resume, for long-term gain on the music stream.
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(final int change) {
            // Posted to the main-thread handler, so focus changes run on the same thread as the
            // other state changes.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A permanent loss pauses with no automatic resume later.
                    if (change == AudioManager.AUDIOFOCUS_LOSS) {
                        pause();
                    } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                            || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                        if (isPlaying()) {
                            pause();
                            // Set after pause(), because pause() clears it.
                            pausedByFocusLoss = true;
                        }
                    } else if (change == AudioManager.AUDIOFOCUS_GAIN && pausedByFocusLoss) {
                        pausedByFocusLoss = false;
                        play();
                    }
                }
            });
        }
    };

    /* ---------------------------------------------------------------- saved queue */

    private void saveQueue(boolean full) {
        // A full save also writes the queue; streaming mode saves only the modes, leaving the
        // saved local queue and position as they were.
        SharedPreferences.Editor ed = preferences.edit();
        if (full && !streaming) {
            StringBuilder q = new StringBuilder();
            for (long id : playList) {
                if (q.length() > 0) {
                    q.append(';');
                }
                // Ids are saved as hexadecimal joined by semicolons. Example: ids 255 and 16 give
                // "ff;10".
                q.append(Long.toHexString(id));
            }
            ed.putString("queue", q.toString());
        }
        if (!streaming) {
            ed.putInt("curpos", playPos);
            ed.putLong("seekpos", position());
        }
        ed.putInt("repeatmode", repeatMode);
        ed.putInt("shufflemode", shuffleMode);
        // apply() writes asynchronously without blocking the caller.
        ed.apply();
    }

    private void reloadQueue() {
        repeatMode = preferences.getInt("repeatmode", REPEAT_NONE);
        shuffleMode = preferences.getInt("shufflemode", SHUFFLE_NONE);
        String q = preferences.getString("queue", "");
        if (TextUtils.isEmpty(q)) {
            return;
        }
        // Entries that do not parse are skipped by stepping n back. Example: "ff;zz;10" yields
        // [255, 16].
        String[] parts = q.split(";");
        long[] list = new long[parts.length];
        int n = 0;
        for (String p : parts) {
            try {
                list[n++] = Long.parseLong(p, 16);
            } catch (NumberFormatException e) {
                n--;
            }
        }
        playList = java.util.Arrays.copyOf(list, n);
        int pos = preferences.getInt("curpos", 0);
        // An invalid saved position keeps the queue with nothing selected.
        if (pos < 0 || pos >= playList.length) {
            return;
        }
        playPos = pos;
        current = queryEntry(playList[playPos]);
        // If the saved current track has left the media store, the whole restored queue is
        // dropped.
        if (current == null) {
            playList = new long[0];
            playPos = -1;
            return;
        }
        // The saved position becomes the pending seek, so the paused player prepared by
        // openCurrent(false) starts there.
        pendingSeek = preferences.getLong("seekpos", 0);
        openCurrent(false);
    }

    /* ---------------------------------------------------------------- media session */

    private class SessionCallback extends MediaSessionCompat.Callback {
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            // With the headset option "respond to the headset buttons" (setting 13) off, they do nothing.
            return !(Boolean) app.ui.MxmApplication.getPreferenceStore().getSetting(13) || super.onMediaButtonEvent(mediaButtonEvent);
        }

        @Override
        public void onPlay() {
            play();
        }

        @Override
        public void onPause() {
            pause();
        }

        @Override
        public void onSkipToNext() {
            gotoNext(true);
        }

        @Override
        public void onSkipToPrevious() {
            prev();
        }

        @Override
        public void onSeekTo(long pos) {
            seek(pos);
        }

        @Override
        public void onStop() {
            // Stop from the session pauses and rewinds, like the media stop key.
            pause();
            seek(0);
        }
    }

    /* ---------------------------------------------------------------- binder */

    /** The binder the screens get; it calls the service on the binder's caller thread. */
    public static class ServiceStub extends IMediaPlaybackService.Stub {

        /**
         * The service every binder call is delegated to.
         */
        private final MediaPlaybackService service;

        ServiceStub(MediaPlaybackService service) {
            this.service = service;
        }

        /**
         * Gives callers inside the process the service object itself.
         */
        MediaPlaybackService getService() {
            return service;
        }

        @Override public boolean isPlaying() { return service.isPlaying(); }
        @Override public void play() { service.play(); }
        @Override public void pause() { service.pause(); }
        @Override public void next() { service.next(); }
        @Override public void prev() { service.prev(); }
        @Override public long position() { return service.position(); }
        @Override public long duration() { return service.duration(); }
        @Override public long seek(long positionMs) { return service.seek(positionMs); }
        @Override public long getAudioId() { return service.getAudioId(); }
        @Override public long getAlbumId() { return service.getAlbumId(); }
        @Override public long getArtistId() { return service.getArtistId(); }
        @Override public String getTrackName() { return service.getTrackName(); }
        @Override public String getArtistName() { return service.getArtistName(); }
        @Override public String getAlbumName() { return service.getAlbumName(); }
        @Override public String getGenre() { return service.getGenre(); }
        @Override public String getPath() { return service.getPath(); }
        @Override public String getMediaUri() { return service.getMediaUri(); }
        @Override public String getSourceId() { return service.getSourceId(); }
        @Override public TrackEntry getCurrentEntry() { return service.getCurrentEntry(); }
        @Override public int getAudioSessionId() { return service.getAudioSessionId(); }
        @Override public int getStreamingBadge() { return service.getStreamingBadgeResId(); }
        @Override public void open(long[] list, int position) { service.open(list, position); }
        @Override public void enqueue(long[] list, int action) { service.enqueue(list, action); }
        @Override public int removeTrackIds(long[] ids) { return service.removeTrackIds(ids); }
        @Override public void openStreaming(List<String> ids, int position) { service.openStreaming(ids, position); }
        @Override public long[] getQueue() { return service.getQueue(); }
        @Override public int getQueuePosition() { return service.getQueuePosition(); }
        @Override public void setQueuePosition(int index) { service.setQueuePosition(index); }
        @Override public void moveQueueItem(int from, int to) { service.moveQueueItem(from, to); }
        @Override public int removeTracks(int first, int last) { return service.removeTracks(first, last); }
        @Override public boolean isStreaming() { return service.isStreaming(); }
        @Override public String getStreamingId() { return service.getStreamingId(); }
        @Override public List<String> getStreamingQueue() { return service.getStreamingQueue(); }
        @Override public int getStreamingQueuePosition() { return service.getStreamingQueuePosition(); }
        @Override public StreamingTrack getStreamingTrack(String id) { return service.getStreamingTrack(id); }
        @Override public int getRepeatMode() { return service.getRepeatMode(); }
        @Override public void setRepeatMode(int mode) { service.setRepeatMode(mode); }
        @Override public int getShuffleMode() { return service.getShuffleMode(); }
        @Override public void setShuffleMode(int mode) { service.setShuffleMode(mode); }
        @Override public void setGaplessEnabled(boolean gapless) { service.setGapless(gapless); }
        @Override public void setSyncMode(boolean syncMode) { service.setSyncMode(syncMode); }
        @Override public void notifyClientStarted(int clientType) { service.clientStarted(clientType); }
        @Override public void notifyClientStopped(int clientType) { service.clientStopped(clientType); }
        @Override public LyricsMaster getPlaybackInfo() { return service.getPlaybackInfo(); }
        @Override public void setQueue(List<MXMCoreTrack> tracks) { service.setVideoQueue(tracks); }
        @Override public void setCurrentTrack(MXMCoreTrack track) { service.setVideoTrack(track); }

        /**
         * Last.fm sign-in needs Last.fm's servers and the app's API key, which this build does not
         * hold: the sign-in is refused and no session is stored.
         */
        @Override
        public boolean signInToLastFm(String username, String password) {
            return false;
        }

        @Override
        public boolean isLastFmSignedIn() {
            // Signed in means a session key is stored in the preferences.
            return service.preferences.getString("lastfm_session", null) != null;
        }

        @Override
        public void signOutOfLastFm() {
            // Sign-out removes the stored session key.
            service.preferences.edit().remove("lastfm_session").apply();
        }
    }
}
