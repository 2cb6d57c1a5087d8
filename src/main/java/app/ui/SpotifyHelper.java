/*
 * Static helpers that connect the app's screens to the playback service and the device's media
 * store. One shared service interface, sService, is set when a ServiceBinder connects;
 * bindToService records each binding in sConnectionMap under a fresh ContextWrapper so unbind can
 * find and release it. withService runs a playback command on sService at once, or binds from the
 * application context, runs it on connect and unbinds again. Library reads all go through query,
 * which applies the blacklist filter and an optional row limit; the resulting id arrays feed the
 * queue methods. The "Music" preferences file holds the background flag, the last tracked track
 * and the week count for recently added music.
 */
package app.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.SubMenu;
import android.widget.Toast;

import com.landalor.android.MediaPlaybackService;
import com.landalor.android.model.MXMCoreTrack;
import com.landalor.android.model.MXMTurkey;
import com.landalor.android.streaming.model.StreamingTrack;
import com.landalor.android.ui.fragment.mymusic.TrackEntry;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.ArtworkFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The player's helpers for the screens: binding the player service (MediaPlaybackService), the
 * device's music library (the media store, read through the ContentResolver), the play queue,
 * playlists, album art and tags, and whether playback goes through Spotify.
 */
public final class SpotifyHelper {

    private static final String TAG = "SpotifyHelper";
    /**
     * clearState removes keys such as "queue" and "repeatmode" from this file, so those keys are
     * only cleared if they are stored under this name.
     */
    private static final String PREFS = "Music";
    private static final String PREF_SENT_TO_BACKGROUND = "sent_to_background";
    /**
     * This key and PREF_LAST_TRACKED_TIME form one pair, written together by markTrackedId, so
     * only the most recently tracked track has a stored time.
     */
    private static final String PREF_LAST_TRACKED_ID = "last_tracked_id";
    private static final String PREF_LAST_TRACKED_TIME = "last_tracked_time";

    /** The streaming service of StreamingManager (Spotify). */
    private static final int STREAMING = MediaPlaybackService.STREAMING_SERVICE;

    /**
     * Added with AND to most library selections so that only rows flagged as music are counted or
     * played; getPodcastIds and getPlaylistTrackIds do not add it.
     */
    private static final String MUSIC_ONLY = MediaStore.Audio.Media.IS_MUSIC + "=1";

    /**
     * The one service reference shared by every method; readers such as withService and
     * releaseSession copy it into a local first, so a disconnect between the null check and the
     * call cannot clear it mid-use.
     */
    private static IMediaPlaybackService sService;
    /**
     * Maps each binding's own ContextWrapper to its ServiceBinder; every access synchronizes on
     * the map itself, since bind and unbind may come from different threads.
     */
    private static final HashMap<Context, ServiceBinder> sConnectionMap = new HashMap<>();

    /**
     * Only static members, so no instances are made.
     */
    private SpotifyHelper() {
    }

    /* ================================================================ binding */

    /** What bindToService hands out and unbind takes back. */
    public static final class PlaybackBinding {
        /**
         * The same wrapper object that bindToService used as the key in sConnectionMap, so unbind
         * can look the binding up with it.
         */
        final ContextWrapper wrappedContext;

        /**
         * Package-private, so tokens are only created inside this class.
         */
        PlaybackBinding(ContextWrapper context) {
            wrappedContext = context;
        }
    }

    /**
     * Wraps the caller's ServiceConnection so the shared sService is kept up to date before the
     * caller hears of a change; the callback may be null.
     */
    private static final class ServiceBinder implements ServiceConnection {
        private final ServiceConnection callback;

        ServiceBinder(ServiceConnection callback) {
            this.callback = callback;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Stored before the callback runs, so code in the callback that calls getService or
            // isConnected already sees the new interface.
            sService = IMediaPlaybackService.Stub.asInterface(service);
            if (callback != null) {
                callback.onServiceConnected(className, service);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The callback runs while sService still holds the old interface; it is cleared only
            // afterwards.
            if (callback != null) {
                callback.onServiceDisconnected(className);
            }
            sService = null;
        }
    }

    /**
     * Starts the player service and binds callback to it; null when it cannot be bound.
     * The binding lasts until unbind(token).
     */
    public static PlaybackBinding bindToService(Context context, ServiceConnection callback) {
        // A null context starts and binds nothing.
        if (context == null) {
            return null;
        }
        // An activity embedded in another (one with a parent) binds through its parent, so the
        // binding belongs to the outer activity.
        Context real = context;
        if (context instanceof Activity && ((Activity) context).getParent() != null) {
            real = ((Activity) context).getParent();
        }
        // A new wrapper on every call gives each binding its own key, so two bindings from the
        // same activity do not overwrite each other in the map.
        ContextWrapper cw = new ContextWrapper(real);
        try {
            // Starting the service before binding keeps it running after the last binding goes
            // away; on Android versions that forbid starts from the background this throws
            // IllegalStateException, which is only logged.
            cw.startService(new Intent(cw, MediaPlaybackService.class));
        } catch (IllegalStateException e) {
            // Not allowed to start from the background: the binding alone keeps it up.
            AppLogger.warn(TAG, "startService: " + e.getMessage());
        }
        ServiceBinder sb = new ServiceBinder(callback);
        // BIND_AUTO_CREATE creates the service for the binding even when the start above failed.
        if (cw.bindService(new Intent(cw, MediaPlaybackService.class), sb, Context.BIND_AUTO_CREATE)) {
            synchronized (sConnectionMap) {
                sConnectionMap.put(cw, sb);
            }
            return new PlaybackBinding(cw);
        }
        // On failure nothing is recorded and null is returned; unbind(null) then does nothing.
        AppLogger.error(TAG, "Failed to bind to service");
        return null;
    }

    public static void unbind(PlaybackBinding token) {
        if (token == null) {
            return;
        }
        ContextWrapper cw = token.wrappedContext;
        ServiceBinder sb;
        synchronized (sConnectionMap) {
            // Removing under the lock means a second unbind with the same token finds nothing and
            // returns at the null check, so the connection is released only once.
            sb = sConnectionMap.remove(cw);
        }
        if (sb == null) {
            return;
        }
        try {
            // unbindService throws IllegalArgumentException when the connection is not registered;
            // that is logged rather than passed up.
            cw.unbindService(sb);
        } catch (IllegalArgumentException e) {
            AppLogger.warn(TAG, "unbind: " + e.getMessage());
        }
    }

    /** The player service's interface while any screen is bound to it (or the service runs), else null. */
    public static IMediaPlaybackService getService() {
        // Returns whatever ServiceBinder or setService last stored; unbind itself does not change
        // it.
        return sService;
    }

    /**
     * Lets other code install or clear the shared reference directly, bypassing ServiceBinder.
     */
    public static void setService(IMediaPlaybackService service) {
        sService = service;
    }

    public static boolean isConnected() {
        return sService != null;
    }

    /** Runs action on the player service now, or as soon as a binding made for it connects. */
    private interface ServiceAction {
        /**
         * A RemoteException thrown here is logged by withService and not passed to the caller.
         */
        void run(IMediaPlaybackService service) throws RemoteException;
    }

    private static void withService(Context context, final ServiceAction action) {
        // Read once so the check and the call below use the same reference.
        IMediaPlaybackService service = sService;
        if (service != null) {
            try {
                action.run(service);
            } catch (RemoteException e) {
                AppLogger.errorWithThrowable(TAG, e.getMessage(), e);
            }
            return;
        }
        // With no service and no context the action is dropped without any callback.
        if (context == null) {
            return;
        }
        // Binding through the application context keeps the temporary binding independent of the
        // calling screen's lifetime; the given context is used only when it has no application
        // context.
        final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // A one-element array lets the anonymous connection refer to the token that bindToService
        // returns; if binding fails, token[0] stays null and the action never runs.
        final PlaybackBinding[] token = new PlaybackBinding[1];
        token[0] = bindToService(app, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                try {
                    // The binder delivered to this connection is converted directly, so the action
                    // does not depend on the order in which the two connections are told.
                    action.run(IMediaPlaybackService.Stub.asInterface(binder));
                } catch (RemoteException e) {
                    AppLogger.errorWithThrowable(TAG, e.getMessage(), e);
                }
                // The temporary binding is released right after the action; the service keeps
                // running because bindToService also started it.
                unbind(token[0]);
            }

            // A lost connection is ignored: a pending action is not retried.
            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        });
    }

    /**
     * Plays the track's Spotify id through the player service and calls back once it plays, or
     * with the reason when it cannot.
     */
    public static void connectAndRun(Context context, MXMCoreTrack track, final PlaybackListener.SpotifyCallback2 callback) {
        // A null track is treated like a track with no Spotify id.
        final String spotifyId = track != null ? track.getSpotifyId() : null;
        // Without an id or with Spotify unavailable the callback gets onError; with a null context
        // the message is an empty string.
        if (TextUtils.isEmpty(spotifyId) || !isSpotifyAvailable(context)) {
            try {
                callback.onError(context != null ? context.getString(R.string.error_use_no_track) : "");
            } catch (RemoteException e) {
                AppLogger.errorWithThrowable(TAG, e.getMessage(), e);
            }
            return;
        }
        withService(context, new ServiceAction() {
            @Override
            public void run(IMediaPlaybackService service) throws RemoteException {
                // The stream is only opened when the service is not already on this id, so a track
                // that is already current is not restarted.
                if (!spotifyId.equals(service.getStreamingId())) {
                    service.openStreaming(Collections.singletonList(spotifyId), 0);
                }
                // onConnected follows directly after openStreaming returns, or at once when the id
                // was already current; if openStreaming throws, withService logs it and the
                // callback hears nothing.
                callback.onConnected();
            }
        });
    }

    public static boolean isServiceRunning(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        // Integer.MAX_VALUE asks for every running service so the match is not cut off by a cap.
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        if (services == null) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo info : services) {
            // Matched by the service's class name only.
            if (MediaPlaybackService.class.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static void stopService(Context context) {
        // stopService ends the started state; clients still bound keep the service alive until
        // they unbind.
        context.stopService(new Intent(context, MediaPlaybackService.class));
    }

    /* ================================================================ background state */

    private static SharedPreferences prefs(Context context) {
        // Every preference read and write here goes to the same private "Music" file.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** True when no screen of the app is in front any more (the user left the app). */
    public static boolean isSentToBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        // When the process list is unavailable the app counts as in front (false).
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            // The app's process is found by package name, so only a process named exactly like the
            // package is considered.
            if (info.processName != null && info.processName.equals(context.getPackageName())) {
                // Any importance other than IMPORTANCE_FOREGROUND, such as
                // visible-but-not-focused, counts as background.
                return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    /** Stores whether the app went to the background and tells the widgets. */
    public static void updateBackgroundState(Context context, boolean inBackground) {
        // apply writes asynchronously; the flag is stored before the widgets are told.
        prefs(context).edit().putBoolean(PREF_SENT_TO_BACKGROUND, inBackground).apply();
        if (inBackground) {
            com.landalor.android.appwidget.AppWidgetController.notifyAppBackground(context);
        } else {
            com.landalor.android.appwidget.AppWidgetController.notifyAppOpen(context);
        }
    }

    /** Number of the app's screens in the task. */
    public static int getSessionCount(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return 0;
        }
        // getAppTasks lists only this app's tasks; none gives 0.
        List<ActivityManager.AppTask> tasks = am.getAppTasks();
        if (tasks == null || tasks.isEmpty()) {
            return 0;
        }
        int count = 0;
        for (ActivityManager.AppTask task : tasks) {
            try {
                // Sums activities over all the app's tasks, for example 3 in one task and 1 in
                // another give 4; a task whose info cannot be read adds nothing.
                count += task.getTaskInfo().numActivities;
            } catch (Exception ignored) {
            }
        }
        return count;
    }

    /** The last screen is left with back: a player with nothing playing is stopped. */
    public static void releaseSession(Context context) {
        IMediaPlaybackService service = sService;
        try {
            // A missing service reference counts as not playing, so stopService is still called.
            if (service == null || !service.isPlaying()) {
                stopService(context);
            }
        } catch (RemoteException e) {
            AppLogger.errorWithThrowable(TAG, e.getMessage(), e);
        }
    }

    /**
     * The screen unbinds while music plays: the service is kept started, so the music goes on
     * in the background.
     */
    public static void stopIfPlaying(Context context) {
        try {
            // This always calls startService, whatever the playback state; a started service
            // outlives its last unbind, which keeps the music going once the screen unbinds.
            context.startService(new Intent(context, MediaPlaybackService.class));
        } catch (IllegalStateException e) {
            AppLogger.warn(TAG, "startService: " + e.getMessage());
        }
    }

    /** The app went to the background: the player's notification is brought up to date. */
    public static void refresh(Context context) {
        // Sent only while a service reference exists, so this does not create the service.
        if (context != null && sService != null) {
            Intent i = new Intent(MediaPlaybackService.ACTION_SERVICE_COMMAND);
            // The command name the service reads from the CMDNAME extra.
            i.putExtra(MediaPlaybackService.CMDNAME, "refresh");
            // setPackage limits the broadcast to receivers inside this app.
            i.setPackage(context.getPackageName());
            context.sendBroadcast(i);
        }
    }

    /**
     * Forgets the player's stored state (after a sign-out): the queue, the play modes, the
     * lyrics tracking, the week setting and the background flag, as asked.
     */
    public static void clearState(Context context, boolean queue, boolean modes, boolean tracking,
                                  boolean settings, boolean background) {
        // All the removals go into one editor, so one apply writes them together.
        SharedPreferences.Editor ed = prefs(context).edit();
        if (queue) {
            ed.remove("queue").remove("curpos").remove("seekpos");
        }
        if (modes) {
            ed.remove("repeatmode").remove("shufflemode");
        }
        if (tracking) {
            ed.remove(PREF_LAST_TRACKED_ID).remove(PREF_LAST_TRACKED_TIME);
        }
        if (settings) {
            // getRecentlyAddedIds reads "numweeks"; removing it brings back the two-week default.
            ed.remove("numweeks");
        }
        if (background) {
            ed.remove(PREF_SENT_TO_BACKGROUND);
        }
        ed.apply();
    }

    /**
     * Opens the app's first screen: newTask as a new task, clearTop over the screens above it,
     * fromNotification/fromWidget/openPlayer tell it where the user came from.
     */
    public static void launch(Context context, boolean clearTop, boolean newTask, boolean fromNotification,
                              boolean fromWidget, boolean openPlayer) {
        if (context == null) {
            return;
        }
        // openPlayer chooses the player screen; otherwise the application's default first screen.
        Class<?> target = openPlayer ? PlblActivity.class : MxmApplication.getDefaultActivityClass();
        Intent intent = new Intent(context, target);
        if (clearTop) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        // A context that is not an Activity has no task of its own, so the platform requires
        // FLAG_ACTIVITY_NEW_TASK to start an activity from it.
        if (newTask || !(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // The two flags travel as boolean extras; openPlayer only picks the target class and is
        // not put as an extra.
        intent.putExtra("from_notification", fromNotification);
        intent.putExtra("from_widget", fromWidget);
        context.startActivity(intent);
    }

    /* ================================================================ settings */

    public static int loadInt(Context context, String name, int def) {
        // Shares the "Music" file with the other keys, so a name such as "numweeks" is the same
        // value getRecentlyAddedIds reads.
        return prefs(context).getInt(name, def);
    }

    public static void saveInt(Context context, String name, int value) {
        prefs(context).edit().putInt(name, value).apply();
    }

    /* ================================================================ lyrics tracking */

    public static boolean isTrackingEnabled() {
        return true;
    }

    /** When the track was last tracked (ms), or 0 if it was not the last one tracked. */
    public static long getLastTrackedTime(Context context, long trackId) {
        SharedPreferences p = prefs(context);
        // Only the last tracked id is stored: after markTrackedId(42) at time T, asking for 42
        // gives T and asking for 7 gives 0.
        if (p.getLong(PREF_LAST_TRACKED_ID, -1L) != trackId) {
            return 0L;
        }
        return p.getLong(PREF_LAST_TRACKED_TIME, 0L);
    }

    public static void markTrackedId(Context context, long trackId) {
        // Id and time go into one editor so they are always replaced together.
        prefs(context).edit().putLong(PREF_LAST_TRACKED_ID, trackId)
                .putLong(PREF_LAST_TRACKED_TIME, System.currentTimeMillis()).apply();
    }

    /* ================================================================ streaming */

    private static Context appContext() {
        // The application instance, so isSpotifyEnabled needs no context from its caller; it is
        // null while no application instance exists.
        return MxmApplication.getAppInstance();
    }

    /** Spotify can play here (an account is connected and the service is set up). */
    public static boolean isSpotifyEnabled() {
        Context context = appContext();
        // Asks the streaming manager whether it can play right now, which is separate from the
        // support checks in isSpotifyAvailable.
        return context != null && StreamingManager.getInstance().canPlay(STREAMING, context);
    }

    public static boolean isSpotifyAvailable(Context context) {
        // Both checks use the caller's context; a null context means unavailable.
        return context != null && SpotifyHelper3.isSpotifyAvailable(context, ServiceType.SPOTIFY)
                && StreamingManager.getInstance().isServiceSupported(STREAMING, context);
    }

    /** The player plays a streaming queue. */
    public static boolean isStreamingMode() {
        try {
            // A service that cannot be reached counts as not streaming.
            return sService != null && sService.isStreaming();
        } catch (RemoteException e) {
            return false;
        }
    }

    public static StreamingTrack getStreamingTrack(String streamingId) {
        try {
            // Null when there is no service or the call fails.
            return sService != null ? sService.getStreamingTrack(streamingId) : null;
        } catch (RemoteException e) {
            return null;
        }
    }

    /**
     * Plays the tracks that have a Spotify id, from the one at position, through Spotify; false
     * (and nothing plays) when Spotify cannot play or the track at position has no Spotify id.
     */
    public static boolean playTracks(Context context, List<MXMCoreTrack> tracks, int position) {
        // An out-of-range position or Spotify not being able to play returns false before anything
        // is sent.
        if (tracks == null || position < 0 || position >= tracks.size() || !isSpotifyEnabled()) {
            return false;
        }
        MXMCoreTrack selected = tracks.get(position);
        if (selected == null || TextUtils.isEmpty(selected.getSpotifyId())) {
            return false;
        }
        ArrayList<String> ids = new ArrayList<>();
        int start = 0;
        // Tracks without an id are left out and start is recomputed for the shorter list: for
        // tracks A (id), B (none), C (id) and position 2, ids is [A, C] and start is 1.
        for (MXMCoreTrack track : tracks) {
            if (track == null || TextUtils.isEmpty(track.getSpotifyId())) {
                continue;
            }
            // Compared by identity; if the selected object appears more than once, its last
            // occurrence sets start.
            if (track == selected) {
                start = ids.size();
            }
            ids.add(track.getSpotifyId());
        }
        // true is returned once the command is handed to withService, before the service has
        // played anything.
        playTrackIds(context, ids, start, true);
        return true;
    }

    public static boolean openInSpotify(Context context, MXMCoreTrack track) {
        // A null track reaches playTracks and returns false at its null check.
        List<MXMCoreTrack> one = new ArrayList<>();
        one.add(track);
        return playTracks(context, one, 0);
    }

    /** Plays streaming ids from position; openPlayer also brings up the player screen. */
    public static void playTrackIds(final Context context, final List<String> ids, final int position, boolean openPlayer) {
        // An empty list sends nothing and opens no screen.
        if (ids == null || ids.isEmpty()) {
            return;
        }
        withService(context, new ServiceAction() {
            @Override
            public void run(IMediaPlaybackService service) throws RemoteException {
                // A new ArrayList copy is sent, so changes the caller makes to its list later do
                // not reach a command that runs after binding.
                service.openStreaming(new ArrayList<>(ids), position);
            }
        });
        // The player screen opens at once, even when the command is still waiting for the service
        // to connect.
        if (openPlayer && context != null) {
            launch(context, true, false, false, false, true);
        }
    }

    /** Plays a "spotify:track:id" uri. */
    public static void playUri(Context context, String uri) {
        if (TextUtils.isEmpty(uri)) {
            return;
        }
        // Everything after the last colon is the id, for example "x:y:z" gives "z"; a string
        // without a colon is used whole.
        String id = uri.substring(uri.lastIndexOf(':') + 1);
        playTrackIds(context, Collections.singletonList(id), 0, false);
    }

    /* ================================================================ queue */

    /** Plays list from position (the queue becomes list) and opens the player screen. */
    public static void playTracks(Context context, final long[] list, final int position) {
        if (list == null || list.length == 0) {
            return;
        }
        withService(context, new ServiceAction() {
            @Override
            public void run(IMediaPlaybackService service) throws RemoteException {
                // A position outside the list falls back to the first track: with 3 tracks,
                // position 5 becomes 0.
                int pos = position < 0 || position >= list.length ? 0 : position;
                long[] queue = service.getQueue();
                // If the service already holds exactly this list at this position and is not
                // streaming, it only resumes with play instead of reopening the queue.
                if (!service.isStreaming() && queue != null && java.util.Arrays.equals(list, queue)
                        && service.getQueuePosition() == pos) {
                    // The same track of the same list: it just goes on.
                    service.play();
                    return;
                }
                service.open(list, pos);
            }
        });
        // The player screen is opened even when the list is sent later, after binding.
        launch(context, true, false, false, false, true);
    }

    /** Puts list into the queue with the given action (MediaPlaybackService.NOW, NEXT or LAST). */
    public static void playNext(final Context context, final long[] list, final int action) {
        if (list == null || list.length == 0) {
            return;
        }
        withService(context, new ServiceAction() {
            @Override
            public void run(IMediaPlaybackService service) throws RemoteException {
                // The action value is passed through unchanged; its meaning is up to the service's
                // enqueue.
                service.enqueue(list, action);
            }
        });
    }

    public static void addToQueue(Context context, long[] list) {
        // Appends at the end of the queue.
        playNext(context, list, MediaPlaybackService.LAST);
    }

    /** Turns shuffle on and plays the tracks of the cursor's _id column in random order, and opens the player screen. */
    public static void shuffleAll(Context context, Cursor cursor) {
        // The ids are read first and the cursor is closed here, so the caller must not use it
        // afterwards.
        final long[] list = getIds(cursor);
        if (cursor != null) {
            cursor.close();
        }
        if (list.length == 0) {
            return;
        }
        withService(context, new ServiceAction() {
            @Override
            public void run(IMediaPlaybackService service) throws RemoteException {
                // Shuffle is switched on before open, and open gets -1 instead of a track index.
                service.setShuffleMode(MediaPlaybackService.SHUFFLE_NORMAL);
                service.open(list, -1);
            }
        });
        launch(context, true, false, false, false, true);
    }

    /* ================================================================ the library */

    /** A media store query; null when it fails. limit > 0 caps the rows. */
    public static Cursor query(Context context, Uri uri, String[] projection, String selection,
                               String[] selectionArgs, String sortOrder, int limit) {
        try {
            ContentResolver resolver = context.getContentResolver();
            // No resolver means no cursor, the same result as a failed query.
            if (resolver == null) {
                return null;
            }
            // What the user hid (the blacklist) is left out of the library.
            selection = BlacklistManager.getInstance(context).filterSelection(uri, selection);
            // The cap travels as a "limit" query parameter on the uri; whether it is applied is up
            // to the provider.
            if (limit > 0) {
                uri = uri.buildUpon().appendQueryParameter("limit", String.valueOf(limit)).build();
            }
            return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (UnsupportedOperationException | SecurityException | IllegalArgumentException e) {
            AppLogger.warn(TAG, "query " + uri + ": " + e.getMessage());
            return null;
        }
    }

    public static Cursor query(Context context, Uri uri, String[] projection, String selection,
                               String[] selectionArgs, String sortOrder) {
        // Limit 0 means no cap.
        return query(context, uri, projection, selection, selectionArgs, sortOrder, 0);
    }

    private static long[] getIds(Cursor c) {
        if (c == null) {
            return new long[0];
        }
        // Sized from getCount so each row has a slot.
        long[] list = new long[c.getCount()];
        // Playlist and genre member cursors carry the track in AUDIO_ID, while their _id is the
        // member row, so AUDIO_ID wins when present; a cursor with neither column throws.
        int col = c.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID);
        if (col < 0) {
            col = c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
        }
        int n = 0;
        // Rewinds before reading, so a cursor that was already moved is still read from its first
        // row.
        c.moveToPosition(-1);
        while (c.moveToNext()) {
            list[n++] = c.getLong(col);
        }
        return list;
    }

    private static long[] queryIds(Context context, Uri uri, String selection, String[] args, String sort) {
        // Only the _id column is fetched since only ids are returned.
        Cursor c = query(context, uri, new String[]{MediaStore.Audio.Media._ID}, selection, args, sort);
        try {
            return getIds(c);
        } finally {
            // The cursor is closed here even when reading throws.
            if (c != null) {
                c.close();
            }
        }
    }

    private static int count(Context context, Uri uri, String selection, String[] args) {
        // A failed query counts as 0 rows.
        Cursor c = query(context, uri, new String[]{"_id"}, selection, args, null);
        if (c == null) {
            return 0;
        }
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    public static long[] getAlbumTrackIds(Context context, long albumId) {
        // Ordered by track number, so the album plays in track order.
        return queryIds(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media.ALBUM_ID + "=? AND " + MUSIC_ONLY,
                new String[]{String.valueOf(albumId)}, MediaStore.Audio.Media.TRACK);
    }

    public static long[] getArtistTrackIds(Context context, long artistId) {
        // Ordered by album key and then track number, so each album's tracks stay together.
        return queryIds(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media.ARTIST_ID + "=? AND " + MUSIC_ONLY,
                new String[]{String.valueOf(artistId)},
                MediaStore.Audio.Media.ALBUM_KEY + "," + MediaStore.Audio.Media.TRACK);
    }

    public static long[] getGenreTrackIds(Context context, long genreId) {
        // Genre members are read from the member table, and getIds takes their AUDIO_ID.
        Cursor c = query(context, MediaStore.Audio.Genres.Members.getContentUri("external", genreId),
                new String[]{MediaStore.Audio.Genres.Members.AUDIO_ID}, MUSIC_ONLY, null,
                MediaStore.Audio.Genres.Members.DEFAULT_SORT_ORDER);
        try {
            return getIds(c);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    public static long[] getPlaylistTrackIds(Context context, long playlistId) {
        // No MUSIC_ONLY filter here, so non-music entries of a playlist are kept, in the member
        // table's default order.
        Cursor c = query(context, MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID}, null, null,
                MediaStore.Audio.Playlists.Members.DEFAULT_SORT_ORDER);
        try {
            return getIds(c);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /** Music added in the last "numweeks" weeks (2 by default). */
    public static long[] getRecentlyAddedIds(Context context) {
        int weeks = loadInt(context, "numweeks", 2);
        // DATE_ADDED is in seconds, hence the division by 1000; with the default 2 weeks the
        // cut-off is 2 * 3600 * 24 * 7 = 1,209,600 seconds back, and 3600L keeps the product in
        // long arithmetic.
        long since = System.currentTimeMillis() / 1000 - weeks * 3600L * 24 * 7;
        return queryIds(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.MediaColumns.DATE_ADDED + ">? AND " + MUSIC_ONLY,
                new String[]{String.valueOf(since)}, MediaStore.MediaColumns.DATE_ADDED + " DESC");
    }

    public static long[] getPodcastIds(Context context) {
        // Podcasts are chosen by IS_PODCAST alone, without MUSIC_ONLY.
        return queryIds(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media.IS_PODCAST + "=1", null, MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
    }

    public static long getTrackCount(Context context) {
        return count(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MUSIC_ONLY, null);
    }

    /** Tracks of an album. */
    public static int getTrackCount(Context context, long albumId) {
        // Counts by fetching the album's whole id list.
        return getAlbumTrackIds(context, albumId).length;
    }

    public static long getArtistCount(Context context) {
        return count(context, MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, null, null);
    }

    public static long getAlbumCount(Context context) {
        return count(context, MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, null, null);
    }

    public static long getPlaylistCount(Context context) {
        return count(context, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null, null);
    }

    public static int getArtistTrackCount(Context context, long artistId) {
        return getArtistTrackIds(context, artistId).length;
    }

    /** Albums with music of the artist. */
    public static long getSpotifyAlbumCount(Context context, long artistId) {
        // The DISTINCT prefix is put into the projection; the rows are still counted through a set
        // below.
        Cursor c = query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"DISTINCT " + MediaStore.Audio.Media.ALBUM_ID},
                MediaStore.Audio.Media.ARTIST_ID + "=? AND " + MUSIC_ONLY,
                new String[]{String.valueOf(artistId)}, null);
        if (c == null) {
            return 0;
        }
        try {
            // A HashSet keeps the count distinct even if a provider returns repeated album ids.
            java.util.HashSet<Long> albums = new java.util.HashSet<>();
            while (c.moveToNext()) {
                albums.add(c.getLong(0));
            }
            return albums.size();
        } finally {
            c.close();
        }
    }

    public static int getGenreTrackCount(Context context, long genreId) {
        return getGenreTrackIds(context, genreId).length;
    }

    public static String getPlaylistName(Context context, long playlistId) {
        Cursor c = query(context, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists.NAME}, MediaStore.Audio.Playlists._ID + "=?",
                new String[]{String.valueOf(playlistId)}, null);
        if (c == null) {
            return null;
        }
        try {
            // Null when no playlist has this id.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /** The media store's genres of one track. */
    public static Uri buildUri(int trackId) {
        // The genre uri for a single track id, which here is an int.
        return MediaStore.Audio.Genres.getContentUriForAudioId("external", trackId);
    }

    private static ArrayList<TrackEntry> queryEntries(Context context, String selection, String[] args, String sort) {
        ArrayList<TrackEntry> entries = new ArrayList<>();
        // A failed query gives an empty list, never null.
        Cursor c = query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, trackColumns(), selection, args, sort);
        if (c == null) {
            return entries;
        }
        try {
            while (c.moveToNext()) {
                // Each TrackEntry is built from the current row of the trackColumns projection, so
                // a change there changes what every entry here receives.
                entries.add(new TrackEntry(c));
            }
        } finally {
            c.close();
        }
        return entries;
    }

    private static String[] trackColumns() {
        // The columns every library TrackEntry in this class is built from.
        return new String[]{
                MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.YEAR,
                MediaStore.Audio.Media.TRACK, MediaStore.Audio.Media.IS_PODCAST
        };
    }

    public static TrackEntry getTrackEntry(Context context, long trackId) {
        // Null when the id is not in the media store or the query failed.
        ArrayList<TrackEntry> entries = queryEntries(context, MediaStore.Audio.Media._ID + "=?",
                new String[]{String.valueOf(trackId)}, null);
        return entries.isEmpty() ? null : entries.get(0);
    }

    public static ArrayList<TrackEntry> getTrackEntries(Context context, long[] trackIds) {
        ArrayList<TrackEntry> entries = new ArrayList<>();
        if (trackIds == null) {
            return entries;
        }
        // One query per id; ids that are not found are skipped, so the result can be shorter but
        // keeps the order of trackIds.
        for (long id : trackIds) {
            TrackEntry entry = getTrackEntry(context, id);
            if (entry != null) {
                entries.add(entry);
            }
        }
        return entries;
    }

    /** The tracks of an album in track order; limit > 0 caps them. */
    public static ArrayList<TrackEntry> getAlbumTracks(Context context, long albumId, int limit) {
        // The whole album is queried and then trimmed in memory.
        ArrayList<TrackEntry> entries = queryEntries(context, MediaStore.Audio.Media.ALBUM_ID + "=?",
                new String[]{String.valueOf(albumId)}, MediaStore.Audio.Media.TRACK);
        if (limit > 0 && entries.size() > limit) {
            // For limit 1 on a 12-track album this returns a new list holding only the first
            // track; the copy does not depend on the full list.
            return new ArrayList<>(entries.subList(0, limit));
        }
        return entries;
    }

    /** The album's first track, which stands for the album. */
    public static TrackEntry getAlbumTrackEntry(Context context, long albumId) {
        // Limit 1 is enough here, since only the first track is used.
        ArrayList<TrackEntry> entries = getAlbumTracks(context, albumId, 1);
        return entries.isEmpty() ? null : entries.get(0);
    }

    /** The album of a track, or def when the track is not in the media store. */
    public static long resolveAlbumId(Context context, long trackId, int def) {
        TrackEntry entry = getTrackEntry(context, trackId);
        // The int default is widened to long.
        return entry != null ? entry.getAlbumId() : def;
    }

    /* ================================================================ playlists */

    /** The playlists submenu: "new playlist" (id base + 3), then each playlist (id base + 2, extra "playlist"). */
    public static void populatePlaylistMenu(Context context, int base, SubMenu sub) {
        // Clearing first keeps repeated calls from adding the same items twice.
        sub.clear();
        sub.add(1, base + 3, 0, R.string.new_playlist);
        Cursor c = query(context, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME},
                MediaStore.Audio.Playlists.NAME + " != ''", null, MediaStore.Audio.Playlists.NAME);
        if (c == null) {
            return;
        }
        try {
            while (c.moveToNext()) {
                Intent intent = new Intent();
                // Every playlist item shares the id base + 2, so the handler tells them apart by
                // the "playlist" extra in the item's intent.
                intent.putExtra("playlist", c.getLong(0));
                sub.add(1, base + 2, 0, c.getString(1)).setIntent(intent);
            }
        } finally {
            c.close();
        }
    }

    public static void populatePlaylistMenu(Context context, SubMenu sub) {
        // Base 0 puts the items at ids 2 and 3.
        populatePlaylistMenu(context, 0, sub);
    }

    /** Appends ids to a playlist, after its last entry. */
    public static void addToPlaylist(Context context, long[] ids, long playlistId) {
        if (ids == null || ids.length == 0 || context == null) {
            return;
        }
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        int base = 0;
        // Sorting play order descending puts the highest value first: with a highest order of 7
        // and 3 new ids, the new entries get 8, 9 and 10; an empty playlist starts at 0.
        Cursor c = query(context, uri, new String[]{MediaStore.Audio.Playlists.Members.PLAY_ORDER}, null, null,
                MediaStore.Audio.Playlists.Members.PLAY_ORDER + " DESC");
        if (c != null) {
            if (c.moveToFirst()) {
                base = c.getInt(0) + 1;
            }
            c.close();
        }
        ContentValues[] values = new ContentValues[ids.length];
        for (int i = 0; i < ids.length; i++) {
            values[i] = new ContentValues();
            values[i].put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, base + i);
            values[i].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, ids[i]);
        }
        // A single bulkInsert writes all the members.
        context.getContentResolver().bulkInsert(uri, values);
    }

    /** Creates a playlist named name; its id, or -1. */
    public static long createPlaylist(Context context, String name) {
        ContentValues values = new ContentValues(1);
        values.put(MediaStore.Audio.Playlists.NAME, name);
        Uri uri = context.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
        // A failed insert returns no uri and gives -1.
        return uri != null ? ContentUris.parseId(uri) : -1L;
    }

    /** The playlist called name, or -1. */
    public static long findPlaylist(Context context, String name) {
        Cursor c = query(context, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID}, MediaStore.Audio.Playlists.NAME + "=?",
                new String[]{name}, null);
        if (c == null) {
            return -1L;
        }
        try {
            // With several playlists of the same name the first row returned is used.
            return c.moveToFirst() ? c.getLong(0) : -1L;
        } finally {
            c.close();
        }
    }

    public static void renamePlaylist(Context context, long playlistId, String name) {
        ContentValues values = new ContentValues(1);
        values.put(MediaStore.Audio.Playlists.NAME, name);
        // Selects the playlist by its id, so only that row is renamed.
        context.getContentResolver().update(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values,
                MediaStore.Audio.Playlists._ID + "=?", new String[]{String.valueOf(playlistId)});
    }

    public static void deletePlaylist(Context context, long playlistId) {
        // Removes the playlist row by id.
        context.getContentResolver().delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Playlists._ID + "=?", new String[]{String.valueOf(playlistId)});
    }

    /** "N albums, M songs" of an artist; an unknown artist shows the songs alone. */
    public static String formatArtistCounts(Context context, int albums, int songs, boolean isUnknown) {
        StringBuilder sb = new StringBuilder();
        // An unknown artist omits the album part: 2 albums and 5 songs give the two plural strings
        // joined by ", ", an unknown artist only the songs string.
        if (!isUnknown) {
            sb.append(context.getResources().getQuantityString(R.plurals.Nalbums, albums, albums));
            sb.append(", ");
        }
        sb.append(context.getResources().getQuantityString(R.plurals.Nsongs, songs, songs));
        return sb.toString();
    }

    /** "N songs". */
    public static String formatSubtitle(Context context, int songs) {
        // The same songs plural as formatArtistCounts.
        return context.getResources().getQuantityString(R.plurals.Nsongs, songs, songs);
    }

    /* ================================================================ deleting */

    /**
     * Deletes the tracks: off the queue, their files, their media store rows. The result lists
     * the deleted ids first and the paths that could not be deleted second.
     */
    public static ScrobbleQueue prepareDeletion(Context context, final long[] ids) {
        ScrobbleQueue result = new ScrobbleQueue();
        if (ids == null || ids.length == 0) {
            // An empty or null id list does nothing and returns the empty result.
            return result;
        }
        // A running player drops them from its queue; no player is started for that.
        if (sService != null) {
            try {
                sService.removeTrackIds(ids);
            } catch (RemoteException e) {
                AppLogger.errorWithThrowable(TAG, e.getMessage(), e);
            }
        }
        ContentResolver resolver = context.getContentResolver();
        // Ids not found in the media store are skipped and do not appear in the result.
        for (TrackEntry entry : getTrackEntries(context, ids)) {
            String path = entry.getPath();
            boolean gone = true;
            // A track with no path counts as deleted.
            if (!TextUtils.isEmpty(path)) {
                File f = new File(path);
                // A file that no longer exists also counts as deleted.
                gone = !f.exists() || f.delete();
            }
            if (gone) {
                // The media store row is removed only once the file is gone, so a failed file
                // delete keeps the row.
                resolver.delete(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        entry.getTrackId()), null, null);
                // The third argument records whether the track was deleted.
                result.enqueue(entry.getTrackId(), path, true);
            } else {
                result.enqueue(entry.getTrackId(), path, false);
            }
        }
        return result;
    }

    /* ================================================================ album art and tags */

    private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

    /** albumId when the album has art in the media store, else -1. */
    public static long lookupAlbumArt(Context context, long trackId, long albumId) {
        // A negative album id or a null context gives -1 without any lookup.
        if (albumId < 0 || context == null) {
            return -1L;
        }
        try (InputStream in = context.getContentResolver().openInputStream(
                ContentUris.withAppendedId(ALBUM_ART_URI, albumId))) {
            // The stream is opened only to test that art exists and is closed again unread by
            // try-with-resources.
            return in != null ? albumId : -1L;
        } catch (Exception e) {
            return -1L;
        }
    }

    /**
     * The album's art scaled to w x h; with allowDefault a placeholder when there is none, else
     * null. It reads the file, so it runs off the main thread where it can.
     */
    public static Bitmap getArtworkBitmap(Context context, long trackId, long albumId, boolean allowDefault, int w, int h) {
        // Tries the media store's album art first, then art embedded in the track's file, then the
        // placeholder if allowed.
        Bitmap bitmap = null;
        if (albumId >= 0 && context != null) {
            try (InputStream in = context.getContentResolver().openInputStream(
                    ContentUris.withAppendedId(ALBUM_ART_URI, albumId))) {
                if (in != null) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
            } catch (Exception e) {
                // Any failure to open or decode moves on to the embedded art.
                bitmap = null;
            }
        }
        // Embedded art needs a track id and a media store entry with a path.
        if (bitmap == null && trackId >= 0 && context != null) {
            TrackEntry entry = getTrackEntry(context, trackId);
            bitmap = entry != null ? readEmbeddedArtwork(entry.getPath()) : null;
        }
        if (bitmap == null && allowDefault && context != null) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.placeholder_album);
        }
        // Scaling happens only when both sizes are positive and stretches to exactly w by h;
        // otherwise the natural size is returned.
        if (bitmap != null && w > 0 && h > 0) {
            bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
        }
        return bitmap;
    }

    private static Bitmap readEmbeddedArtwork(String path) {
        // A missing path or file gives null before the tag library is called.
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            return null;
        }
        try {
            // Any failure to read the file or its tag gives null.
            AudioFile f = AudioFileIO.read(new File(path));
            Tag tag = f.getTag();
            if (tag == null || tag.getFirstArtwork() == null) {
                return null;
            }
            // Only the first artwork of the tag is used.
            byte[] data = tag.getFirstArtwork().getBinaryData();
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (Exception e) {
            return null;
        }
    }

    /** Writes the entry's tags into the audio file at path. */
    public static void saveTrack(Context context, String path, TrackEntry entry) throws Exception {
        // Errors from reading or writing the file propagate to the caller.
        AudioFile f = AudioFileIO.read(new File(path));
        // A file without a tag gets a default one, so the fields below always have a tag to go
        // into.
        Tag tag = f.getTagOrCreateAndSetDefault();
        setField(tag, FieldKey.TITLE, entry.getTitle());
        setField(tag, FieldKey.ARTIST, entry.getArtist());
        setField(tag, FieldKey.ALBUM, entry.getAlbum());
        setField(tag, FieldKey.ALBUM_ARTIST, entry.getAlbumArtist());
        setField(tag, FieldKey.GENRE, entry.getGenre());
        setField(tag, FieldKey.YEAR, entry.getYear());
        setField(tag, FieldKey.TRACK, entry.getTrackNumber());
        setField(tag, FieldKey.DISC_NO, entry.getDiscNumber());
        // Only the file is written; this method does not update the media store row.
        f.commit();
    }

    private static void setField(Tag tag, FieldKey key, String value) throws Exception {
        // An empty value removes the field instead of writing an empty string.
        if (TextUtils.isEmpty(value)) {
            tag.deleteField(key);
        } else {
            tag.setField(key, value);
        }
    }

    /** Drops the cached covers of the track's album, so the next load reads them again. */
    public static void clearAlbumCover(Context context, long trackId) {
        TrackEntry entry = getTrackEntry(context, trackId);
        // A track missing from the media store gives album -1, but the eviction is still done for
        // the track id.
        long albumId = entry != null ? entry.getAlbumId() : -1L;
        AlbumArtLoader.getAlbumArtLoader().evictAlbumArt(trackId, albumId);
    }

    /**
     * Saves a cover for the album into the app's files and registers it in the media store;
     * the file's path, or null.
     */
    public static String saveAlbumArt(Context context, long albumId, Bitmap bitmap, boolean replace) {
        if (bitmap == null || context == null) {
            return null;
        }
        // Covers are kept in an "albumthumbs" directory under the app's private files.
        File dir = new File(context.getFilesDir(), "albumthumbs");
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        // One file per album, named after the album id.
        File file = new File(dir, albumId + ".jpg");
        // Without replace an existing cover is kept and its path returned unchanged.
        if (file.exists() && !replace) {
            return file.getAbsolutePath();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            // Written as JPEG at quality 90; a failed compress removes the partly written file.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                file.delete();
                return null;
            }
        } catch (Exception e) {
            AppLogger.errorWithThrowable(TAG, "saveAlbumArt", e);
            return null;
        }
        try {
            ContentResolver resolver = context.getContentResolver();
            // The old album art row is deleted before the insert so the album keeps a single row.
            resolver.delete(ContentUris.withAppendedId(ALBUM_ART_URI, albumId), null, null);
            ContentValues values = new ContentValues();
            values.put("album_id", albumId);
            values.put("_data", file.getAbsolutePath());
            resolver.insert(ALBUM_ART_URI, values);
        } catch (Exception e) {
            // The media store may refuse album art rows; the file is there all the same.
            AppLogger.warn(TAG, "albumart row: " + e.getMessage());
        }
        // The path is returned even when the media store row could not be written.
        return file.getAbsolutePath();
    }

    /** Embeds the image at artPath into the audio file at audioPath. */
    public static boolean applyCoverArt(Context context, String audioPath, String artPath) {
        try {
            AudioFile f = AudioFileIO.read(new File(audioPath));
            Tag tag = f.getTagOrCreateAndSetDefault();
            // Existing artwork is removed first, so the file ends up with just the new cover.
            tag.deleteArtworkField();
            tag.setField(ArtworkFactory.createArtworkFromFile(new File(artPath)));
            f.commit();
            return true;
        } catch (Exception e) {
            AppLogger.errorWithThrowable(TAG, "applyCoverArt " + audioPath, e);
            // Any failure to read, change or commit the file gives false.
            return false;
        }
    }

    /* ================================================================ lyrics of local tracks */

    /**
     * New lyrics were posted for a local track: its stored model is refreshed from the lyrics
     * service, in the background when remote.
     */
    public static void updateTrack(Context context, long localTrackId, long mxmTrackId, boolean replace, boolean remote) {
        // The entry is null when the local track is not in the media store; it is passed on as is.
        TrackEntry entry = getTrackEntry(context, localTrackId);
        // The request carries a MXMTurkey tagged "lyrics_posted" with REFRESH priority, and remote
        // is handed through to RefreshService.
        RefreshService.refreshTrack(context, mxmTrackId, localTrackId, entry, replace,
                new MXMTurkey("lyrics_posted", RequestPriority.REFRESH), RefreshReason.NONE,
                "lyrics_posted", remote);
    }
}
