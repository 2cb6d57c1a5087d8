/*
 * Runs a bound service that keeps a queue of track ids, plays it through the Spotify SDK player
 * and fetches playlists and tracks from the Spotify Web API. SpotifyServiceStub, returned from
 * onBind, calls the package-private methods. Slow requests each run on a new thread through
 * inBackground and answer through the callback passed in, while player changes go to every
 * registered SpotifyServiceCallback through notifyClients. queue holds the playing order,
 * originalQueue the loaded order, currentIndex points into queue, and tracksById caches fetched
 * tracks. The player arrives asynchronously after connectPlayer, so player calls first check that
 * it is non-null.
 */
package app.ui;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.landalor.spotify.model.SpotifyConfiguration;
import com.landalor.spotify.model.SpotifyPlaylist;
import com.landalor.spotify.model.SpotifyTrack;
import com.spotify.sdk.android.player.Config;
import com.spotify.sdk.android.player.Error;
import com.spotify.sdk.android.player.PlaybackState;
import com.spotify.sdk.android.player.Player;
import com.spotify.sdk.android.player.Spotify;
import com.spotify.sdk.android.player.SpotifyPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

import kaaes.spotify.webapi.android.SpotifyError;
import kaaes.spotify.webapi.android.models.Pager;
import kaaes.spotify.webapi.android.models.PlaylistSimple;
import kaaes.spotify.webapi.android.models.PlaylistTrack;
import kaaes.spotify.webapi.android.models.Track;
import kaaes.spotify.webapi.android.models.Tracks;

/**
 * The Spotify service: the queue of Spotify tracks that the Spotify player plays, the signed-in
 * account's access token (renewed through its clients), and the Spotify Web API requests for
 * playlists and tracks. SpotifyManager binds it (SpotifyServiceStub is its binder) and hears of
 * the player through SpotifyServiceCallback.
 * <p>
 * The Spotify player comes from the Spotify SDK (Spotify.getPlayer), for the stored access token;
 * without one there is no player: the queue is kept and the Web API answers, but nothing sounds.
 */
public class SpotifyService3 extends Service {

    private static final String TAG = "SpotifyService";

    /* state read and changed by SpotifyServiceStub and the listeners */
    List<String> queue = new ArrayList<>();
    /**
     * The order as loaded; applyShuffle rebuilds queue from it, so turning shuffle off brings back
     * this order.
     */
    List<String> originalQueue = new ArrayList<>();
    /**
     * Index into queue of the current track, -1 when there is none; queueTrackId returns null for
     * any out-of-range value.
     */
    int currentIndex = -1;
    SpotifyTrack currentTrack;
    /**
     * Filled by remember under two keys per track, so a lookup works with either the full uri or
     * its last segment; background threads write it.
     */
    final Map<String, SpotifyTrack> tracksById = new ConcurrentHashMap<>();
    Player player;
    /**
     * Keyed by client id, so adding with an id already present replaces the earlier callback.
     */
    final Map<Integer, SpotifyServiceCallback> callbacks = new ConcurrentHashMap<>();
    Stack<SpotifyServiceCallback> pendingCallbacks = new Stack<>();
    boolean playing;
    /**
     * Playback position in milliseconds; startPlayback starts the player from here, so every track
     * change resets it to 0.
     */
    int position;
    /**
     * Length of the current track in milliseconds, set in updateCurrentTrack; it keeps its last
     * value while no track is current.
     */
    int duration;
    int volume = 100;
    boolean shuffle;
    boolean repeat;
    SpotifyConfiguration configuration;
    boolean refreshingAccessToken;

    private boolean autoplay = true;
    /**
     * Set whenever the queue is replaced or reordered, and cleared by the first isQueueFlagSet
     * read after that.
     */
    private boolean queueChanged;
    /**
     * Posts to the main thread; token refresh runnables go through it, and onDestroy drops any
     * that are still waiting.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SpotifyApiClient api;
    /**
     * Raw playlist objects, cleared by a page-0 fetch and then appended page by page;
     * getPlaylistIndex and getTracksFromPlaylistId index into it, and every access locks on the
     * list.
     */
    private final List<PlaylistSimple> playlists = new ArrayList<>();
    private ConnectivityReceiver connectivityReceiver;
    private final SpotifyServiceStub binder = new SpotifyServiceStub(this);

    @Override
    public void onCreate() {
        super.onCreate();
        // The API client's refresh listener calls back into this service; the client is created
        // before the token is set and before the player is requested.
        api = new SpotifyApiClient(new SpotifyServiceRefreshListener(this));
        api.setAccessToken(SpotifyPrefs.getAccessToken(this));
        // Asynchronous: player stays null until the SDK's initialization callback runs.
        connectPlayer();
        // the binder's load and subscribe requests wait in the job queue until it runs
        StreamingJobManager.getInstance().start();
        connectivityReceiver = new ConnectivityReceiver(this);
        // Connectivity changes are watched from here until onDestroy unregisters the receiver.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Dropping pending posts first keeps a scheduled token refresh from running after the
        // service is torn down.
        handler.removeCallbacksAndMessages(null);
        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // is ignored.
        try {
            unregisterReceiver(connectivityReceiver);
        } catch (IllegalArgumentException ignored) {
        }
        // Pauses without telling clients before the SDK player is released; player is then nulled
        // so later hasPlayer checks fail.
        stopPlayback(false);
        Spotify.destroyPlayer(this);
        player = null;
        super.onDestroy();
    }

    /* ------------------------------------------------------------ clients */

    void addCallback(int id, SpotifyServiceCallback callback) {
        // A null callback is skipped rather than stored, because ConcurrentHashMap rejects null
        // values.
        if (callback != null) {
            callbacks.put(id, callback);
        }
    }

    /**
     * One message for a client, so that notifyClients can send the same message to each registered
     * callback.
     */
    private interface Notice {
        void send(SpotifyServiceCallback callback) throws RemoteException;
    }

    private void notifyClients(Notice notice) {
        for (SpotifyServiceCallback callback : callbacks.values()) {
            try {
                // A RemoteException from one client is logged and the loop goes on to the next, so
                // a client that has gone away does not stop the others.
                notice.send(callback);
            } catch (RemoteException e) {
                AppLogger.warnWithThrowable(TAG, "client gone", e);
            }
        }
    }

    /* ------------------------------------------------------------ player */

    boolean hasPlayer() {
        return player != null;
    }

    /** Asks the SDK for a player with the stored access token; its events go to SpotifyServiceNotificationListener. */
    private void connectPlayer() {
        if (player != null) {
            return;
        }
        // The SDK calls back with a player or an error; on error player stays null, and later
        // commands only update the fields.
        Spotify.getPlayer(new Config(this, SpotifyPrefs.getAccessToken(this)), this, new SpotifyPlayer.InitializationObserver() {
            @Override
            public void onInitialized(SpotifyPlayer spotifyPlayer) {
                // The listener is attached before player is set, so the player's events are routed
                // from the moment commands can reach it.
                spotifyPlayer.addNotificationCallback(new SpotifyServiceNotificationListener(SpotifyService3.this));
                player = spotifyPlayer;
            }

            @Override
            public void onError(Throwable error) {
                AppLogger.warn(TAG, "no player: " + error.getMessage());
            }
        });
    }

    /** Whether a player is there to take commands (none can be made without the Spotify SDK). */
    boolean ensurePlayer(boolean connect) {
        // With connect false only a player is needed; with connect true the stored token must also
        // exist and not be expired. Example: player present, token expired, so ensurePlayer(true)
        // is false and ensurePlayer(false) is true.
        return hasPlayer() && (!connect || isUserLoggedIn());
    }

    /**
     * Used only for playUri: a failed play moves to the next track through getNextMusic.
     */
    private final Player.OperationCallback operationCallback = new Player.OperationCallback() {
        @Override
        public void onSuccess() {
        }

        @Override
        public void onError(Error error) {
            AppLogger.warn(TAG, "player: " + error);
            getNextMusic();
        }
    };

    /**
     * Used for pause and seek, where a failure is only logged.
     */
    private final Player.OperationCallback commandCallback = new Player.OperationCallback() {
        @Override
        public void onSuccess() {
        }

        @Override
        public void onError(Error error) {
            AppLogger.warn(TAG, "player: " + error);
        }
    };

    void startPlayback() {
        // Plays the track at currentIndex from position. An invalid index falls back to the first
        // track: currentIndex -1 with queue [a, b] sets the index to 0 and plays a. An empty queue
        // returns without any notice.
        String id = queueTrackId();
        if (id == null) {
            if (!queue.isEmpty()) {
                currentIndex = 0;
                id = queue.get(0);
            } else {
                return;
            }
        }
        currentTrack = tracksById.get(id);
        // Without a player or a valid token, clients hear that the queue ended, while the queue
        // and the index are kept.
        if (!ensurePlayer(true)) {
            // Nothing can sound: the clients hear that the queue cannot be played.
            playing = false;
            notifyClients(new Notice() {
                @Override
                public void send(SpotifyServiceCallback c) throws RemoteException {
                    c.notifyQueueEnded();
                }
            });
            return;
        }
        // The id is passed as the uri to play; 0 is the index within that uri and position is the
        // start offset in milliseconds.
        player.playUri(operationCallback, id, 0, position);
        // playing is set as soon as the request is sent; a later failure reaches
        // operationCallback, which moves the queue on.
        playing = true;
        notifyClients(new Notice() {
            @Override
            public void send(SpotifyServiceCallback c) throws RemoteException {
                c.notifyPlaybackStarted();
            }
        });
    }

    void pausePlayback() {
        pausePlayback(true, true);
    }

    /** Pauses the player; notify tells the clients, keepPosition keeps where it was. */
    void pausePlayback(boolean notify, boolean keepPosition) {
        if (hasPlayer()) {
            PlaybackState state = player.getPlaybackState();
            // With keepPosition false, or with no playback state, position keeps its stored value
            // instead of the player's.
            if (state != null && keepPosition) {
                position = (int) state.positionMs;
            }
            player.pause(commandCallback);
        }
        // Cleared even without a player, so clients still see the paused state.
        playing = false;
        if (notify) {
            notifyClients(new Notice() {
                @Override
                public void send(SpotifyServiceCallback c) throws RemoteException {
                    c.notifyPlaybackPaused();
                }
            });
        }
    }

    /**
     * A stop is a pause plus a reset of position to 0, so the next startPlayback begins the track
     * from its start.
     */
    void stopPlayback(boolean notify) {
        if (hasPlayer()) {
            player.pause(commandCallback);
        }
        playing = false;
        position = 0;
        if (notify) {
            notifyClients(new Notice() {
                @Override
                public void send(SpotifyServiceCallback c) throws RemoteException {
                    c.notifyPlaybackStopped();
                }
            });
        }
    }

    void seekToPosition(final int ms) {
        // Negative requests clamp to 0, so seekToPosition(-500) stores 0. The value is stored even
        // without a player, so the next startPlayback begins there.
        position = Math.max(ms, 0);
        if (hasPlayer()) {
            player.seekToPosition(commandCallback, position);
        }
        notifyClients(new Notice() {
            @Override
            public void send(SpotifyServiceCallback c) throws RemoteException {
                c.notifyPositionChanged(position);
            }
        });
    }

    /** The player started (true) or paused (false) by itself. */
    void changePlayState(boolean nowPlaying) {
        // Only the flag and the clients are updated; the player itself gets no command.
        playing = nowPlaying;
        notifyClients(new Notice() {
            @Override
            public void send(SpotifyServiceCallback c) throws RemoteException {
                if (playing) {
                    // (the manager reads notifyPlaybackResumed as a sign-out)
                    c.notifyPlaybackStarted();
                } else {
                    c.notifyPlaybackPaused();
                }
            }
        });
    }

    /** Next (true) or previous (false) track of the queue. */
    void changeTrack(boolean forward) {
        if (queue.isEmpty()) {
            return;
        }
        // Stepping past either end wraps with repeat and otherwise stays on the edge track.
        // Example with 3 tracks: forward from index 2 gives 3, which becomes 0 with repeat and 2
        // without; backward from 0 gives -1, which becomes 2 with repeat and 0 without.
        int next = currentIndex + (forward ? 1 : -1);
        if (next >= queue.size()) {
            next = repeat ? 0 : queue.size() - 1;
        } else if (next < 0) {
            next = repeat ? queue.size() - 1 : 0;
        }
        currentIndex = next;
        // Position resets so the track starts from its beginning, even when the index stayed the
        // same at an end.
        position = 0;
        startPlayback();
        // Runs after startPlayback, so clients get the new track and duration set from it.
        updateCurrentTrack();
    }

    /** The player changed track (the one startPlayback asked for): where it plays is taken. */
    void readPlayerPosition() {
        if (hasPlayer()) {
            PlaybackState state = player.getPlaybackState();
            // A null state leaves position as it was.
            if (state != null) {
                position = (int) state.positionMs;
            }
        }
    }

    /** A track failed: the queue moves on to the next one; at its end (without repeat) it ends. */
    void getNextMusic() {
        // Moves on when another track follows or when repeat wraps. Example with 3 tracks: from
        // index 2 with repeat, (2 + 1) % 3 = 0; without repeat, playback stops and clients hear
        // that the queue ended. From index -1 with a non-empty queue, the index becomes 0.
        if (currentIndex + 1 < queue.size() || (repeat && !queue.isEmpty())) {
            currentIndex = (currentIndex + 1) % queue.size();
            position = 0;
            startPlayback();
        } else {
            // Stops without a stopped notice, since the queue-ended notice follows instead.
            stopPlayback(false);
            notifyClients(new Notice() {
                @Override
                public void send(SpotifyServiceCallback c) throws RemoteException {
                    c.notifyQueueEnded();
                }
            });
        }
        // Runs on both branches, so clients are told the current track either way.
        updateCurrentTrack();
    }

    /** Tells the clients which track is the current one. */
    void updateCurrentTrack() {
        String id = queueTrackId();
        // Track details come only from the cache, so a queued track that was never fetched into
        // tracksById reaches clients as null.
        currentTrack = id != null ? tracksById.get(id) : null;
        // Copied to a final local so the anonymous Notice can capture it.
        final SpotifyTrack track = currentTrack;
        if (track != null) {
            duration = (int) track.getDuration();
        }
        notifyClients(new Notice() {
            @Override
            public void send(SpotifyServiceCallback c) throws RemoteException {
                c.notifyTrackChanged(track);
            }
        });
    }

    /** Tries the token renewal again after delayMs. */
    void scheduleTokenRefresh(long delayMs) {
        // The runnable is posted to the main looper, and onDestroy drops it if it is still
        // waiting.
        handler.postDelayed(new TokenRefreshRunnable(this), delayMs);
    }

    boolean getAutoplay() {
        return autoplay;
    }

    void setAutoplay(boolean enabled) {
        autoplay = enabled;
    }

    void applyVolume(int level) {
        // Only stores the level; no player command is sent here.
        volume = level;
    }

    void applyRepeat(boolean enabled) {
        // Read by changeTrack and getNextMusic when they step past an end of the queue.
        repeat = enabled;
    }

    /** Shuffles the queue (the current track first) or puts it back in its order. */
    void applyShuffle(boolean enabled) {
        shuffle = enabled;
        String current = queueTrackId();
        // Always starts from originalQueue, so each shuffle gives a new order and turning shuffle
        // off restores the loaded order.
        List<String> q = new ArrayList<>(originalQueue);
        if (enabled) {
            Collections.shuffle(q);
            // The current track moves to the front so playback carries on with it. Example:
            // original [a, b, c] with current b, shuffled to [c, b, a], becomes [b, c, a] with
            // index 0.
            if (current != null && q.remove(current)) {
                q.add(0, current);
            }
        }
        queue = q;
        // The index is found again by id; when an id occurs twice, indexOf picks the first.
        currentIndex = current != null ? queue.indexOf(current) : -1;
        notifyQueueChanged();
    }

    void notifyQueueChanged() {
        queueChanged = true;
        updateCurrentTrack();
    }

    /** True once after the queue changed. */
    boolean isQueueFlagSet() {
        // Read-and-clear: after one change, two calls return true and then false.
        boolean changed = queueChanged;
        queueChanged = false;
        return changed;
    }

    String queueTrackId() {
        // The bounds check keeps -1, and an index left over after the queue shrank, from throwing.
        return currentIndex >= 0 && currentIndex < queue.size() ? queue.get(currentIndex) : null;
    }

    int indexOfTrackId(String id) {
        // -1 when the id is not queued; the first match when it occurs more than once.
        return queue.indexOf(id);
    }

    /* ------------------------------------------------------------ account */

    boolean isUserLoggedIn() {
        // Needs both a stored token and one not yet expired; an expired token counts as signed
        // out.
        return SpotifyPrefs.hasAccessToken(this) && !SpotifyPrefs.isAccessTokenExpired(this);
    }

    String getAccessToken() {
        return SpotifyPrefs.getAccessToken(this);
    }

    String getSpotifyUserId() {
        return SpotifyPrefs.getUserId(this);
    }

    /** The signed-in account (SpotifyManager.getUserId reads it; unbound it reads the stored one). */
    String getSignedInUserId() {
        return getSpotifyUserId();
    }

    /** A new access token was stored: the Web API takes it, and the client hears it was taken. */
    void setMediaSource(SeekCallback callback) {
        String token = SpotifyPrefs.getAccessToken(this);
        api.setAccessToken(token);
        // A player is requested only if none exists, so a running player keeps its old
        // configuration.
        connectPlayer();
        if (callback != null) {
            try {
                // The client gets the token and whether it is non-empty; a client that has gone
                // away is only logged.
                callback.onStatus(token, !TextUtils.isEmpty(token));
            } catch (RemoteException e) {
                AppLogger.warnWithThrowable(TAG, "token client gone", e);
            }
        }
    }

    /** Asks a client for a fresh access token. */
    void startTokenRefresh() {
        // Posted rather than run directly, so the refresh runs on the main thread even when called
        // from a background thread.
        handler.post(new TokenRefreshRunnable(this));
    }

    void reconnectService() {
        // Takes up the stored token first, then restarts the current track from position if it was
        // playing.
        setMediaSource(null);
        if (playing) {
            startPlayback();
        }
    }

    void disconnectService() {
        // Clients hear that playback stopped, the SDK player is released, and then the service
        // asks the system to stop it.
        stopPlayback(true);
        Spotify.destroyPlayer(this);
        player = null;
        stopSelf();
    }

    /** Signs out: playback stops and the token is forgotten. */
    void clearSession() {
        // Clients are told playback stopped; then the token is cleared, so isUserLoggedIn turns
        // false, and the queue and playlists are emptied. The track cache and the player are kept.
        stopPlayback(true);
        SpotifyPrefs.saveAccessToken(this, null, -1L);
        api.setAccessToken(null);
        queue = new ArrayList<>();
        originalQueue = new ArrayList<>();
        currentIndex = -1;
        currentTrack = null;
        playlists.clear();
    }

    /* ------------------------------------------------------------ queue loading */

    private void setQueue(List<String> ids, int start) {
        // Replaces both orders with copies of ids and picks the start index. Unshuffled, an
        // out-of-range start falls back to 0, or -1 for no ids: ids [a, b, c] with start 5 give
        // index 0. Shuffled, the track at start moves to the front with index 0; with no valid
        // start, start becomes -1 and the fallback again gives 0. Clients are not notified here;
        // callers follow with updateCurrentTrack.
        originalQueue = new ArrayList<>(ids);
        queue = new ArrayList<>(ids);
        if (shuffle) {
            String first = start >= 0 && start < ids.size() ? ids.get(start) : null;
            Collections.shuffle(queue);
            if (first != null && queue.remove(first)) {
                queue.add(0, first);
            }
            start = first != null ? 0 : -1;
        }
        currentIndex = start >= 0 && start < queue.size() ? start : (queue.isEmpty() ? -1 : 0);
        position = 0;
        queueChanged = true;
    }

    /** The tracks of ids, fetched now (on the caller's thread) when not known yet. */
    List<SpotifyTrack> loadTrack(List<String> ids) {
        // Ids missing from the cache are requested in one synchronous call. The result follows the
        // order of ids and skips any id the API did not return, so it can be shorter than ids. A
        // failed request is logged, and the cached tracks are still returned.
        List<SpotifyTrack> result = new ArrayList<>();
        if (ids == null) {
            return result;
        }
        List<String> missing = new ArrayList<>();
        for (String id : ids) {
            if (!tracksById.containsKey(id)) {
                missing.add(id);
            }
        }
        if (!missing.isEmpty()) {
            try {
                Tracks tracks = api.getTracksSync(this, missing, SpotifyPrefs.getUserCountry(this));
                if (tracks != null && tracks.tracks != null) {
                    for (Track t : tracks.tracks) {
                        remember(new SpotifyTrack(t));
                    }
                }
            } catch (SpotifyError e) {
                AppLogger.warnWithThrowable(TAG, "tracks", e);
            }
        }
        for (String id : ids) {
            SpotifyTrack t = tracksById.get(id);
            if (t != null) {
                result.add(t);
            }
        }
        return result;
    }

    /** Keeps a track under its uri (what SpotifyTrack.getTitle() holds) and its bare id. */
    private void remember(SpotifyTrack track) {
        // Tracks without a uri are not cached.
        String uri = track.getTitle();
        if (uri == null) {
            return;
        }
        tracksById.put(uri, track);
        // The second key is the part after the last colon, so a:b:X gives X; with no colon,
        // lastIndexOf returns -1 and both keys are the whole string.
        tracksById.put(uri.substring(uri.lastIndexOf(':') + 1), track);
    }

    private interface Work {
        void run() throws Exception;
    }

    private void inBackground(final String what, final Work work) {
        // Each call starts its own named thread. Any exception, including a RemoteException from a
        // client callback, is logged and ends that piece of work.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    work.run();
                } catch (Exception e) {
                    AppLogger.warnWithThrowable(TAG, what, e);
                }
            }
        }, "Thread - SpotifyService ~ " + what).start();
    }

    /** Plays the ids from position. */
    void loadTracks_(final List<String> ids, final int position, final SpotifyOpenCallback callback) {
        inBackground("loadTracks", new Work() {
            @Override
            public void run() throws Exception {
                // Missing details are fetched first, so updateCurrentTrack can send the current
                // track instead of null. The callback's flag says whether a player existed.
                loadTrack(ids);
                setQueue(ids, position);
                startPlayback();
                updateCurrentTrack();
                if (callback != null) {
                    callback.onOpened(hasPlayer());
                }
            }
        });
    }

    /** Plays the tracks of a playlist (its uri) from position. */
    void requestPlaylist(final String playlistUri, final int position, final SpotifyOpenCallback callback) {
        inBackground("requestPlaylist", new Work() {
            @Override
            public void run() throws Exception {
                List<String> ids = playlistTrackIds(playlistUri);
                // An empty result is reported as error code 404, whether the playlist had no
                // tracks or the request failed or timed out, and the queue is left as it was.
                if (ids.isEmpty()) {
                    if (callback != null) {
                        callback.onErrorCode(404);
                    }
                    return;
                }
                // playlistTrackIds has already cached the track details, so no loadTrack call is
                // needed before playing.
                setQueue(ids, position);
                startPlayback();
                updateCurrentTrack();
                if (callback != null) {
                    callback.onOpened(hasPlayer());
                }
            }
        });
    }

    /** The track uris of a playlist ("spotify:user:OWNER:playlist:ID"), fetched now. */
    private List<String> playlistTrackIds(String playlistUri) throws Exception {
        final List<String> ids = new ArrayList<>();
        if (playlistUri == null) {
            return ids;
        }
        // A uri with five or more colon-separated parts takes its owner from the third part;
        // shorter ones use the signed-in user. The last part is always the id. Example: a:b:O:d:P
        // gives owner O and id P, while a:b:P gives the stored user and P.
        String[] parts = playlistUri.split(":");
        String owner = parts.length >= 5 ? parts[2] : getSpotifyUserId();
        String id = parts[parts.length - 1];
        // The API answers asynchronously; the lock and the done flag turn that answer into a
        // blocking call on this thread.
        final Object lock = new Object();
        final boolean[] done = new boolean[1];
        api.getPlaylistTracks(this, owner, id, SpotifyPrefs.getUserCountry(this),
                new kaaes.spotify.webapi.android.SpotifyCallback<Pager<PlaylistTrack>>() {
                    @Override
                    public void success(Pager<PlaylistTrack> page, retrofit.client.Response response) {
                        if (page != null && page.items != null) {
                            for (PlaylistTrack item : page.items) {
                                if (item != null && item.track != null) {
                                    SpotifyTrack t = new SpotifyTrack(item.track);
                                    remember(t);
                                    // The uri from getTitle goes into the list, matching the key
                                    // remember stores.
                                    ids.add(t.getTitle());
                                }
                            }
                        }
                        // Both success and failure call finish, so the waiting thread is woken
                        // either way.
                        finish();
                    }

                    @Override
                    public void failure(SpotifyError error) {
                        AppLogger.warnWithThrowable(TAG, "playlist tracks", error);
                        finish();
                    }

                    private void finish() {
                        synchronized (lock) {
                            done[0] = true;
                            lock.notifyAll();
                        }
                    }
                });
        synchronized (lock) {
            // Waits up to 30 seconds in slices of 1 second, checking done after each. After the
            // deadline it returns whatever ids were added so far, possibly none. Only the items of
            // the single answered page are used.
            long until = System.currentTimeMillis() + 30000L;
            while (!done[0] && System.currentTimeMillis() < until) {
                lock.wait(1000L);
            }
        }
        return ids;
    }

    /** Replaces the queue with a playlist's tracks (flag: shuffled); the callback hears how many. */
    void queuePlaylist(final String playlistUri, final boolean shuffled, final PagerCallback callback) {
        inBackground("loadPlaylistQueue", new Work() {
            @Override
            public void run() throws Exception {
                List<String> ids = playlistTrackIds(playlistUri);
                if (ids.isEmpty()) {
                    callback.onError("empty playlist");
                    return;
                }
                // shuffle is set before setQueue, so the new queue is shuffled with the first
                // track in front. Nothing is played, and callback must be non-null here.
                shuffle = shuffled;
                setQueue(ids, 0);
                // The callback gets the new current index and the queue size.
                callback.onPageLoaded(currentIndex, 1, queue.size());
            }
        });
    }

    /** Replaces the queue with ids (flag: shuffled); the callback hears how many. */
    void loadTracks(final List<String> ids, final boolean shuffled, final PagerCallback callback) {
        inBackground("loadQueue", new Work() {
            @Override
            public void run() throws Exception {
                loadTrack(ids);
                // Same as queuePlaylist but from given ids; details are fetched first, so the
                // cache holds the queued tracks.
                shuffle = shuffled;
                setQueue(ids, 0);
                callback.onPageLoaded(currentIndex, 1, queue.size());
            }
        });
    }

    /** Fetches the tracks of the queue again, telling the progress. */
    void reloadQueue(final ReloadQueueCallback callback) {
        inBackground("reloadQueue", new Work() {
            @Override
            public void run() throws Exception {
                // Works on a copy, so replacing queue during the reload does not disturb the loop.
                List<String> ids = new ArrayList<>(queue);
                for (String id : ids) {
                    // Cached entries for the queued ids are dropped, so loadTrack has to fetch
                    // each one again; the other key of each track stays cached.
                    tracksById.remove(id);
                }
                int done = 0;
                // Fetches in chunks of 50 and reports a percentage after each. Example: 120 ids
                // give chunks of 50, 50 and 20 and progress 41, 83 and 100. An empty queue skips
                // the loop and reports only onFinished.
                for (int i = 0; i < ids.size(); i += 50) {
                    List<String> chunk = ids.subList(i, Math.min(i + 50, ids.size()));
                    loadTrack(chunk);
                    done += chunk.size();
                    callback.onResult(ids.isEmpty() ? 100 : done * 100 / ids.size());
                }
                callback.onFinished(true);
            }
        });
    }

    /* ------------------------------------------------------------ Web API requests */

    /** The signed-in user's playlists, page by page (page from 0), fetched now; none when the request fails. */
    List<SpotifyPlaylist> getPlaylists(int page) {
        try {
            // Page 0 also resets the playlists list through fetchPlaylists.
            return fetchPlaylists(page);
        } catch (SpotifyError e) {
            AppLogger.warnWithThrowable(TAG, "playlists", e);
            return new ArrayList<>();
        }
    }

    private List<SpotifyPlaylist> fetchPlaylists(int page) throws SpotifyError {
        List<SpotifyPlaylist> result = new ArrayList<>();
        Pager<PlaylistSimple> pager = api.getUserPlaylistsSync(this, getSpotifyUserId(), page);
        if (pager != null && pager.items != null) {
            synchronized (playlists) {
                // Page 0 clears the list before adding and later pages append, so indices are
                // positions across the pages fetched in order since the last page 0.
                if (page == 0) {
                    playlists.clear();
                }
                playlists.addAll(pager.items);
            }
            for (PlaylistSimple p : pager.items) {
                result.add(new SpotifyPlaylist(p));
            }
        }
        return result;
    }

    /** Index of a playlist (its uri) among those fetched, -1 when unknown. */
    int getPlaylistIndex(String playlistUri) {
        synchronized (playlists) {
            // The first playlist whose uri matches wins.
            for (int i = 0; i < playlists.size(); i++) {
                if (TextUtils.equals(playlists.get(i).uri, playlistUri)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** The tracks of the fetched playlist at index, fetched now. */
    List<SpotifyTrack> getTracksFromPlaylistId(int index) {
        String uri;
        synchronized (playlists) {
            if (index < 0 || index >= playlists.size()) {
                return new ArrayList<>();
            }
            // Only the uri is read under the lock; the slow fetch runs after the lock is released,
            // so other threads can use the list in the meantime.
            uri = playlists.get(index).uri;
        }
        try {
            // playlistTrackIds caches the tracks, then loadTrack returns them from the cache in
            // playlist order.
            return loadTrack(playlistTrackIds(uri));
        } catch (Exception e) {
            AppLogger.warnWithThrowable(TAG, "playlist tracks", e);
            return new ArrayList<>();
        }
    }

    void fetchPlaylistsPage(final int page, final PlaylistsCallback callback) {
        inBackground("playlistsPage", new Work() {
            @Override
            public void run() throws Exception {
                // A Web API error goes to onError; any other exception is only logged by
                // inBackground.
                try {
                    callback.onPlaylistsReceived(fetchPlaylists(page));
                } catch (SpotifyError e) {
                    callback.onError(e.getMessage());
                }
            }
        });
    }

    /** All of the signed-in user's playlists. */
    void loadAllPlaylists(final PlaylistsCallback callback) {
        inBackground("playlists", new Work() {
            @Override
            public void run() throws Exception {
                List<SpotifyPlaylist> all = new ArrayList<>();
                try {
                    // Stops at the first empty page or after 20 pages, whichever comes first. An
                    // error on any page discards the pages already gathered and reports only the
                    // error.
                    for (int page = 0; page < 20; page++) {
                        List<SpotifyPlaylist> part = fetchPlaylists(page);
                        if (part.isEmpty()) {
                            break;
                        }
                        all.addAll(part);
                    }
                } catch (SpotifyError e) {
                    callback.onError(e.getMessage());
                    return;
                }
                callback.onPlaylistsReceived(all);
            }
        });
    }

    /** The signed-in user's name with the playlists. */
    void fetchNamedPlaylists(final ConnectionCallback callback) {
        inBackground("namedPlaylists", new Work() {
            @Override
            public void run() throws Exception {
                String user = getSpotifyUserId();
                // An empty stored user id counts as signed out; otherwise only the first page of
                // playlists is sent with the name.
                if (TextUtils.isEmpty(user)) {
                    callback.onError("not signed in");
                    return;
                }
                try {
                    callback.onNamedPlaylistsReceived(user, fetchPlaylists(0));
                } catch (SpotifyError e) {
                    callback.onError(e.getMessage());
                }
            }
        });
    }

    /** A playlist (its uri) among the fetched ones. */
    void loadPlaylist_(final String playlistUri, final PlaylistCallback callback) {
        inBackground("playlist", new Work() {
            @Override
            public void run() throws Exception {
                int index = getPlaylistIndex(playlistUri);
                // On a miss, page 0 is fetched again, which resets the list, and the lookup is
                // tried once more.
                if (index < 0) {
                    getPlaylists(0);
                    index = getPlaylistIndex(playlistUri);
                }
                if (index < 0) {
                    callback.onError("playlist not found");
                    return;
                }
                PlaylistSimple p;
                synchronized (playlists) {
                    p = playlists.get(index);
                }
                callback.onPlaylistReceived(new SpotifyPlaylist(p));
            }
        });
    }

    void loadPlaylistTracks(final int playlistIndex, final TracksCallback callback) {
        inBackground("playlistTracks", new Work() {
            @Override
            public void run() throws Exception {
                // playlistIndex refers to the playlists list as last fetched; an out-of-range
                // index yields an empty list.
                callback.notifyTracksLoaded(getTracksFromPlaylistId(playlistIndex));
            }
        });
    }

    void loadTracksById(final String trackId, final TracksCallback callback) {
        inBackground("track", new Work() {
            @Override
            public void run() throws Exception {
                // Served from the cache when present, else fetched; a miss is reported as a
                // message rather than as an empty list.
                List<SpotifyTrack> tracks = loadTrack(Collections.singletonList(trackId));
                if (tracks.isEmpty()) {
                    callback.notifyMessage("track not found");
                } else {
                    callback.notifyTracksLoaded(tracks);
                }
            }
        });
    }

    void loadParent_(final List ids, final TracksCallback callback) {
        inBackground("tracks", new Work() {
            @Override
            public void run() throws Exception {
                List<String> list = new ArrayList<>();
                for (Object id : ids) {
                    // Each element is turned into its string form, so a null element becomes the
                    // string null.
                    list.add(String.valueOf(id));
                }
                callback.notifyTracksLoaded(loadTrack(list));
            }
        });
    }

    /** Whether the track can be played with the account (in the user's country). */
    void checkPlayable(final String trackId, final LyricsCallback callback) {
        inBackground("playable", new Work() {
            @Override
            public void run() throws Exception {
                List<SpotifyTrack> tracks = loadTrack(Collections.singletonList(trackId));
                // A track that cannot be found is reported through onError.
                if (tracks.isEmpty()) {
                    callback.onError("track not found");
                } else {
                    callback.onSuccess(tracks.get(0).isExplicit());
                }
            }
        });
    }
}
