/*
 * Wraps a bound player service behind the StreamingService interface as a process-wide singleton.
 * bind and playTrack keep pending credentials in fields and start or bind the service. Once the
 * connection callback runs, it registers serviceCallback under this object's hashCode and hands
 * over the pending token and configuration. Service events and asynchronous results arrive in stub
 * callbacks and are mostly reposted through handler to the main looper before they reach
 * listeners. Synchronous queries forward to the service while it is bound; otherwise they fall
 * back to stored preferences or to 0, false or null, and most remote failures are printed and
 * swallowed.
 */
package app.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.landalor.android.streaming.model.StreamingPlaylist;
import com.landalor.android.streaming.model.StreamingServiceConfiguration;
import com.landalor.android.streaming.model.StreamingTrack;
import com.landalor.spotify.model.SpotifyConfiguration;
import com.landalor.spotify.model.SpotifyPlaylist;
import com.landalor.spotify.model.SpotifyTrack;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SpotifyManager implements StreamingService {
    /**
     * Created by the first getInstance call; nothing in this class resets it.
     */
    private static SpotifyManager instance = null;
    /**
     * Bound Spotify service
     */
    private ISpotifyService service = null;

    /**
     * Posts callbacks on the main thread
     */
    Handler handler = null;
    /**
     * Weak, so the singleton does not keep the context alive. It is read by addListener and by the
     * rebind in onServiceDisconnected.
     */
    private WeakReference<Context> contextRef = null;
    /**
     * Credentials handed to the service once it is connected
     */
    private String accessToken = null;
    /**
     * Absolute expiry in epoch milliseconds, computed by playTrack or read from preferences by
     * bind. The token is only forwarded on connect when both this and accessToken are non-null.
     */
    private Long tokenExpiry = null;
    /**
     * Set while the service is being started
     */
    private boolean connecting = false;
    /**
     * Gates startSpotifyService and the bind-only branch of bind(), which both require it non-null
     * and enabled. When non-null, it is also sent to the service on every connect.
     */
    private SpotifyConfiguration configuration = null;
    /**
     * Callbacks
     */
    private PlaybackListener loginCallback = null;
    /**
     * Notified only from notifyBufferingEnded.
     */
    private CompletionListener eventListener = null;
    /**
     * Player
     */
    private CopyOnWriteArrayList<StreamingPlayerListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Copy-on-write lists let the posted runnables iterate while listeners are added or removed on
     * other threads, without a ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<StreamingControlListener> playerListeners = new CopyOnWriteArrayList<>();

    /**
     * Receives player events from the bound service
     */
    private SpotifyServiceCallback.ServiceCallbackStub serviceCallback = new SpotifyServiceCallback.ServiceCallbackStub() {
        // Every notification except notifyBufferingEnded is reposted to the main-looper handler,
        // so listeners run on the main thread in the order the notifications were posted.
        @Override
        public void notifyTrackChanged(final SpotifyTrack track) throws RemoteException {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (StreamingPlayerListener h : listeners) {
                        h.onTrackChanged(track);
                    }
                }
            });
        }

        @Override
        public void notifyPlaybackStarted() throws RemoteException {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (StreamingPlayerListener h : listeners) {
                        h.onFinished();
                    }
                }
            });
        }

        @Override
        public void notifyPlaybackPaused() throws RemoteException {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (StreamingPlayerListener h : listeners) {
                        h.onSeekComplete();
                    }
                }
            });
        }

        @Override
        public void notifyPlaybackStopped() throws RemoteException {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (StreamingPlayerListener h : listeners) {
                        h.onPrepared();
                    }
                    // Control listeners are notified only after every player listener has run,
                    // within the same posted runnable.
                    for (StreamingControlListener g : playerListeners) {
                        g.onLoggedIn();
                    }
                }
            });
        }

        @Override
        public void notifyPlaybackResumed() throws RemoteException {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (StreamingPlayerListener h : listeners) {
                        h.onStarted();
                    }
                    // As with the stop notification, player listeners run first and control
                    // listeners second.
                    for (StreamingControlListener g : playerListeners) {
                        g.onLoggedOut();
                    }
                }
            });
        }

        @Override
        public void notifyQueueEnded() throws RemoteException {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (StreamingPlayerListener h : listeners) {
                        h.onError();
                    }
                    // Both listener lists are walked in one posted runnable, player listeners
                    // before control listeners.
                    for (StreamingControlListener g : playerListeners) {
                        g.onLoginFailed();
                    }
                }
            });
        }

        @Override
        public void notifyBufferingStarted() throws RemoteException {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (StreamingPlayerListener h : listeners) {
                        h.onBuffering();
                    }
                }
            });
        }

        // Runs eventListener directly on the calling thread, not through handler, and only when a
        // listener was given to the constructor.
        @Override
        public void notifyBufferingEnded() throws RemoteException {
            if (eventListener != null) {
                eventListener.onComplete();
            }
        }

        @Override
        public void notifyPositionChanged(final int position) throws RemoteException {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (StreamingPlayerListener h : listeners) {
                        h.onProgressChanged(position);
                    }
                }
            });
        }
    };

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Android delivers ServiceConnection callbacks on the main thread once the bind succeeds.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            DebugLog.logDebug("SpotifyManager", "onServiceConnected");
            synchronized (this) {
                // asInterface turns the raw binder into the service proxy. Clearing connecting
                // lets addListener report login state again.
                SpotifyManager.this.service = ISpotifyService.SpotifyServiceStub.asInterface(service);
                SpotifyManager.this.connecting = false;
            }
            try {
                // Registers serviceCallback under this object's hashCode, the same key
                // unbindSpotifyService later passes to removeCallback.
                SpotifyManager.this.service.addCallback(SpotifyManager.this.hashCode(), serviceCallback);
                // Forwards credentials kept by bind() or by playTrack while unbound; tokenCallback
                // routes the service's answer to loginCallback.
                if (SpotifyManager.this.accessToken != null && SpotifyManager.this.tokenExpiry != null) {
                    SpotifyManager.this.service.setAccessToken(SpotifyManager.this.accessToken, SpotifyManager.this.tokenExpiry, tokenCallback);
                }
                // The configuration is sent after the token, on every connect and reconnect.
                if (SpotifyManager.this.configuration != null) {
                    SpotifyManager.this.service.configure(SpotifyManager.this.configuration);
                }
            } catch (Exception e) {
                // A failure here is only printed; service stays set, so later calls still go to
                // it.
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Called when the service's process ends unexpectedly, not on an explicit unbind.
            DebugLog.logDebug("SpotifyManager", "onServiceDisconnected");
            synchronized (this) {
                // Clearing service makes every forwarding method fall back to its unbound result
                // until the next connect.
                SpotifyManager.this.service = null;
                SpotifyManager.this.connecting = false;
            }
            // Rebinds after an unexpected disconnect, while the context is still reachable. With
            // flags 0 this waits until the service runs again. An explicit unbind does not reach
            // this method, so unbind() does not trigger a rebind.
            if (contextRef != null && contextRef.get() != null) {
                bindSpotifyService(contextRef.get());
            }
        }
    };

    /**
     * Results of setAccessToken. loginCallback is read when the posted runnable runs, so the
     * listener set most recently by playTrack receives it.
     */
    private SeekCallback.SeekCallbackStub tokenCallback = new SeekCallback.SeekCallbackStub() {
        @Override
        public void onStatus(final String token, final boolean success) throws RemoteException {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (loginCallback != null) {
                        loginCallback.onStatus(token, success);
                    }
                }
            });
        }

        @Override
        public void onError(final int position) throws RemoteException {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (loginCallback != null) {
                        // The int from the service becomes the error code, paired with an empty
                        // message.
                        loginCallback.onError(position, "");
                    }
                }
            });
        }
    };

    /**
     * Private, so instances only come from getInstance.
     */
    private <T extends StreamingServiceConfiguration> SpotifyManager(Context context, T configuration, CompletionListener listener) {
        DebugLog.logDebug("SpotifyManager", "created");
        contextRef = new WeakReference<>(context);
        // Bound to the main looper, so every posted callback runs on the main thread whichever
        // thread created the manager.
        handler = new Handler(Looper.getMainLooper());
        // Configuration must be a SpotifyConfiguration or null, otherwise ClassCastException. A
        // null configuration means the service is never started or rebound from bind().
        this.configuration = (SpotifyConfiguration) configuration;
        this.eventListener = listener;
    }

    /**
     * Later calls return the first instance and ignore their context, configuration and listener
     * arguments.
     */
    public static <T extends StreamingServiceConfiguration> StreamingService getInstance(Context context, T configuration, CompletionListener listener) {
        if (instance == null) {
            instance = new SpotifyManager(context, configuration, listener);
        }
        return instance;
    }

    @Override
    public void bind(Context context) {
        // Stored credentials take priority: they are copied into the fields that
        // onServiceConnected forwards, and the service is started, not just bound.
        if (hasStoredCredentials(context)) {
            accessToken = loadStoredAccessToken(context);
            tokenExpiry = loadStoredTokenExpiry(context);
            startSpotifyService(context);
        } else if (configuration != null && configuration.isEnabled() && service == null) {
            // Without stored credentials it only binds with flags 0, which connects only if the
            // service is already running.
            bindSpotifyService(context);
        }
    }

    @Override
    public synchronized void unbind(Context context) {
        try {
            // Listeners are dropped before unbinding, so runnables already posted find no
            // listeners when they run.
            listeners.clear();
            playerListeners.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
        unbindSpotifyService(context);
        DebugLog.logDebug("SpotifyManager", "destroyed");
    }

    @Override
    public void pausePlayback() {
        try {
            if (service != null) {
                service.pause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void setStateListener(StreamingPlayerListener h) {
        if (h != null) {
            listeners.add(h);
        }
    }

    @Override
    public void addListener(StreamingControlListener g) {
        synchronized (this) {
            if (g != null) {
                playerListeners.add(g);
                synchronized (this) {
                    // While connecting, the immediate report is skipped; g then learns the state
                    // only from later service notifications.
                    if (connecting) {
                        return;
                    }
                }
                try {
                    // A non-empty getUserId result means onLoginFailed when unbound and onLoggedIn
                    // when bound. An empty one means onLoggedOut.
                    if (!TextUtils.isEmpty(getUserId(contextRef != null ? contextRef.get() : null))) {
                        if (service == null) {
                            g.onLoginFailed();
                        } else {
                            g.onLoggedIn();
                        }
                    } else {
                        g.onLoggedOut();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * These static helpers read SpotifyPrefs directly, so they work whether or not the service is
     * bound; the unbound fallbacks in this class use them.
     */
    public static String loadStoredSpotifyUserId(Context context) {
        return SpotifyPrefs.getUserId(context);
    }

    /**
     * True when an access token is stored. bind uses this to decide between starting the service
     * and only binding.
     */
    public static boolean hasStoredCredentials(Context context) {
        return SpotifyPrefs.hasAccessToken(context);
    }

    /**
     * Backs canPlay when there is no bound service.
     */
    public static boolean checkSpotifyAvailable(Context context) {
        return SpotifyPrefs.hasPremium(context);
    }

    public static String loadStoredDisplayName(Context context) {
        return SpotifyPrefs.getUserDisplayName(context);
    }

    public static boolean hasStoredUserId(Context context) {
        return SpotifyPrefs.hasUserId(context);
    }

    private String loadStoredEmail(Context context) {
        return SpotifyPrefs.getUserEmail(context);
    }

    private Long loadStoredTokenExpiry(Context context) {
        return SpotifyPrefs.getExpireTimestamp(context);
    }

    private String loadStoredAccessToken(Context context) {
        return SpotifyPrefs.getAccessToken(context);
    }

    @Override
    public int getPlaylistIndex(String playlistUri) {
        try {
            if (service != null) {
                return service.getPlaylistIndex(playlistUri);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public int getQueueSize() {
        StreamingTrack track = getCurrentTrack();
        if (track == null) {
            return 0;
        }
        return track.getTrackNumber();
    }

    @Override
    public boolean canPlay(Context context) {
        try {
            if (service != null) {
                return service.isConnected();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return checkSpotifyAvailable(context);
    }

    @Override
    public boolean isLoggedIn(Context context) {
        try {
            if (service != null) {
                return service.isLoggedIn();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hasStoredUserId(context);
    }

    @Override
    public synchronized void removeListener(StreamingControlListener g) {
        if (g != null) {
            playerListeners.remove(g);
        }
    }

    @Override
    public void seekTo(long position) {
        try {
            if (service != null) {
                service.seekTo((int) position);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void previous() {
        try {
            if (service != null) {
                service.previous();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stop() {
        try {
            if (service != null) {
                service.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void pause() {
        stop();
    }

    @Override
    public void play() {
        try {
            if (service != null) {
                service.play();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void skipTrack() {
        try {
            if (service != null) {
                service.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void loadPlaylistQueue(final String playlistUri, final boolean shuffle, final ResultListener<Integer> listener) {
        try {
            if (service == null) {
                throw new NotConnectedException();
            } else if (listener == null) {
                throw new IllegalArgumentException();
            }
            service.loadPlaylistQueue(playlistUri, shuffle, new PagerCallback.PagerCallbackStub() {
                @Override
                public void onPageLoaded(final int current, final int count, final int seed) throws RemoteException {
                    // Page results are posted to the main thread, with current, count and seed
                    // passed through unchanged.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResult(current, count, seed);
                        }
                    });
                }

                @Override
                public void onError(final String message) throws RemoteException {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Errors from the service always use id 0, which keeps them apart from
                            // the not-connected id 1.
                            listener.onFailure(0, message);
                        }
                    });
                }
            });
        } catch (Exception e) {
            int id = 0;
            if (e instanceof NotConnectedException) {
                id = 1;
            } else {
                e.printStackTrace();
            }
            if (listener != null) {
                // This failure path calls the listener directly on the caller's thread, not
                // through handler.
                listener.onFailure(id, e.getMessage());
            }
        }
    }

    @Override
    public void loadTrackIds(final List<String> trackIds, final boolean shuffle, final ResultListener<Integer> listener) {
        try {
            if (service == null) {
                throw new NotConnectedException();
            } else if (listener == null) {
                throw new IllegalArgumentException();
            }
            service.loadTrackIds(trackIds, shuffle, new PagerCallback.PagerCallbackStub() {
                @Override
                public void onPageLoaded(final int current, final int count, final int seed) throws RemoteException {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResult(current, count, seed);
                        }
                    });
                }

                @Override
                public void onError(final String message) throws RemoteException {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailure(0, message);
                        }
                    });
                }
            });
        } catch (Exception e) {
            int id = 0;
            if (e instanceof NotConnectedException) {
                id = 1;
            } else {
                e.printStackTrace();
            }
            if (listener != null) {
                listener.onFailure(id, e.getMessage());
            }
        }
    }

    @Override
    public void playPlaylist(final String playlistUri, int index, final StatusListener listener) {
        try {
            if (service == null) {
                throw new NotConnectedException();
            } else if (listener == null) {
                throw new IllegalArgumentException();
            }
            service.loadPlaylist(playlistUri, index, new SpotifyOpenCallback.SpotifyOpenCallbackStub() {
                @Override
                public void onErrorCode(final int statusCode) throws RemoteException {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onStatusError(statusCode, "");
                        }
                    });
                }

                @Override
                public void onOpened(final boolean isReady) throws RemoteException {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onStatusChanged(isReady);
                        }
                    });
                }
            });
        } catch (Exception e) {
            int id = 0;
            if (e instanceof NotConnectedException) {
                id = 1;
            } else {
                e.printStackTrace();
            }
            if (listener != null) {
                listener.onStatusError(id, e.getMessage());
            }
        }
    }

    @Override
    public void playTracks(final List<String> trackIds, int index, final StatusListener listener) {
        try {
            if (service == null) {
                throw new NotConnectedException();
            } else if (listener == null) {
                throw new IllegalArgumentException();
            }
            service.loadTracks(trackIds, index, new SpotifyOpenCallback.SpotifyOpenCallbackStub() {
                @Override
                public void onErrorCode(final int statusCode) throws RemoteException {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onStatusError(statusCode, "");
                        }
                    });
                }

                @Override
                public void onOpened(final boolean isReady) throws RemoteException {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onStatusChanged(isReady);
                        }
                    });
                }
            });
        } catch (Exception e) {
            int id = 0;
            if (e instanceof NotConnectedException) {
                id = 1;
            } else {
                e.printStackTrace();
            }
            if (listener != null) {
                listener.onStatusError(id, e.getMessage());
            }
        }
    }

    @Override
    public void start(Context context) {
        try {
            if (service != null) {
                service.broadcastPlaybackResumed();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void reset() {
        try {
            if (service != null) {
                service.reconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setAutoplay(boolean autoPlay) {
        try {
            if (service != null) {
                service.setAutoplay(autoPlay);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isPlaying() {
        try {
            if (service != null) {
                return service.isPlaying();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void setVolumeLevel(int level) {
        try {
            if (service != null) {
                service.setVolumeLevel(level);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getCurrentIndex() {
        try {
            if (service != null) {
                return service.getCurrentIndex();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public int removeTracks(int first, int last) {
        try {
            if (service != null) {
                return service.removeTracks(first, last);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public void moveTrack(int id, int index) {
        try {
            if (service != null) {
                service.moveTrack(id, index);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public List<String> getTrackList() {
        try {
            if (service != null) {
                return service.getQueueIds();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public StreamingTrack findTrack(String trackId) {
        try {
            if (service != null) {
                return service.findTrack(trackId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public StreamingTrack getTrack(int index) {
        try {
            if (service != null) {
                return service.getTrackAt(index);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String getCurrentPlaylistId() {
        StreamingTrack track = getCurrentTrack();
        if (track == null) {
            return null;
        }
        return track.getArtist();
    }

    @Override
    public int getVolume() {
        try {
            if (service != null) {
                return service.getVolume();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public List<StreamingPlaylist> getPlaylists(int numberOfPlaylist) {
        try {
            if (service != null) {
                List<SpotifyPlaylist> playlists = service.getPlaylists(numberOfPlaylist);
                return new ArrayList<StreamingPlaylist>(playlists);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void fetchPlaylists(int numberOfPlaylist, final ResultCallback<List<StreamingPlaylist>> callback) {
        try {
            if (service == null) {
                throw new NotConnectedException();
            } else if (callback == null) {
                throw new IllegalArgumentException();
            }
            service.fetchPlaylists(numberOfPlaylist, new PlaylistsCallback.PlaylistsCallbackStub() {
                @Override
                public void onError(final String message) throws RemoteException {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(0, message);
                        }
                    });
                }

                @Override
                public void onPlaylistsReceived(final List<SpotifyPlaylist> playlists) throws RemoteException {
                    final List<StreamingPlaylist> list = new ArrayList(playlists);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(list);
                        }
                    });
                }
            });
        } catch (Exception e) {
            int id = 0;
            if (e instanceof NotConnectedException) {
                id = 1;
            } else {
                e.printStackTrace();
            }
            if (callback != null) {
                callback.onError(id, e.getMessage());
            }
        }
    }

    @Override
    public boolean isSupported(Context context) {
        try {
            if (service != null) {
                return service.isReady();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hasStoredCredentials(context);
    }

    @Override
    public String getUserId(Context context) {
        // If the remote call throws, the catch also falls through to the stored value below.
        try {
            if (service != null) {
                return service.getSpotifyUserId();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // While unbound, this reads the stored value through loadStoredSpotifyUserId.
        return loadStoredSpotifyUserId(context);
    }

    @Override
    public void findTracks(final String query, final ResultCallback<List<StreamingTrack>> callback) {
        try {
            if (service == null) {
                throw new NotConnectedException();
            } else if (callback == null) {
                throw new IllegalArgumentException();
            }
            service.subscribeTrack(query, new TracksCallback.TracksCallbackStub() {
                @Override
                public void notifyTracksLoaded(final List<SpotifyTrack> tracks) throws RemoteException {
                    final List<StreamingTrack> list = new ArrayList(tracks);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(list);
                        }
                    });
                }

                @Override
                public void notifyMessage(final String message) throws RemoteException {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(0, message);
                        }
                    });
                }
            });
        } catch (Exception e) {
            int id = 0;
            if (e instanceof NotConnectedException) {
                id = 1;
            } else {
                e.printStackTrace();
            }
            if (callback != null) {
                callback.onError(id, e.getMessage());
            }
        }
    }

    @Override
    public long getDuration() {
        StreamingTrack track = getCurrentTrack();
        if (track == null) {
            return 0l;
        }
        return track.getDuration();
    }

    @Override
    public String getTitle() {
        StreamingTrack track = getCurrentTrack();
        if (track == null) {
            return null;
        }
        return track.getAlbum();
    }

    @Override
    public String getCurrentTrackId() {
        StreamingTrack track = getCurrentTrack();
        if (track == null) {
            return null;
        }
        return track.getSpotifyId();
    }

    @Override
    public String getCurrentTrackName() {
        StreamingTrack track = getCurrentTrack();
        if (track == null) {
            return null;
        }
        return track.getArtist();
    }

    @Override
    public long getBufferedPosition() {
        StreamingTrack track = getCurrentTrack();
        if (track == null) {
            return -1;
        }
        return track.getStableId();
    }

    @Override
    public long getPosition() {
        try {
            if (service != null) {
                return service.getPosition();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0l;
    }

    @Override
    public boolean isShuffling() {
        try {
            if (service != null) {
                return service.isShuffling();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void setVolume(int volume) {
        try {
            if (service != null) {
                service.setVolume(volume);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setRepeat(boolean loop) {
        try {
            if (service != null) {
                service.setRepeat(loop);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void reloadQueue(final StreamingStatusListener listener) {
        try {
            if (service != null) {
                // Reloads only while bound; nothing happens when unbound. The listener must be
                // non-null because it is invoked later on the main thread.
                service.reloadQueue(new ReloadQueueCallback.ReloadQueueCallbackStub() {
                    @Override
                    public void onResult(final int result) throws RemoteException {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Result codes from the service arrive through onStreamingError
                                // with an empty message.
                                listener.onStreamingError(result, "");
                            }
                        });
                    }

                    @Override
                    public void onFinished(final boolean success) throws RemoteException {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onStreamingChanged(success);
                            }
                        });
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void release() {
        try {
            if (service != null) {
                service.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void playTrack(Context context, final String accessToken, final long expiresInSeconds, PlaybackListener listener) {
        DebugLog.logDebug("SpotifyManager", "login - " + expiresInSeconds);
        // An empty token or a zero lifetime skips login: the listener gets error code 3, and a
        // bound service broadcasts playback-resumed.
        if (!TextUtils.isEmpty(accessToken) && expiresInSeconds != 0) {
            try {
                // Converts the lifetime to an absolute epoch-millisecond expiry; for example, 3600
                // s at now = 1,000,000 ms gives 1,000,000 + 3,600,000 = 4,600,000.
                final long expiry = System.currentTimeMillis() + expiresInSeconds * 1000L;
                // Set before the call so that the tokenCallback result, posted later, reaches this
                // listener; a later playTrack replaces it.
                loginCallback = listener;
                if (service != null) {
                    service.setAccessToken(accessToken, expiry, tokenCallback);
                } else {
                    SpotifyManager.this.accessToken = accessToken;
                    tokenExpiry = expiry;

                    // startSpotifyService does nothing if the configuration is null or disabled,
                    // leaving the token pending in the fields.
                    startSpotifyService(context);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (listener != null) {
                    // Synchronous failures report code 0 directly on the caller's thread.
                    listener.onError(0, "");
                }
            }
        } else {
            try {
                if (service != null) {
                    service.broadcastPlaybackResumed();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (listener != null) {
                listener.onError(3, "");
            }
        }
    }

    @Override
    public void updateAccessToken(Context context, final String accessToken, final long expiresInSeconds) {
        DebugLog.logDebug("SpotifyManager", "updateAccessToken - " + expiresInSeconds);
        try {
            // Requires a strictly positive lifetime; zero or negative values take the else branch.
            if (!TextUtils.isEmpty(accessToken) && expiresInSeconds > 0) {
                long expiry = System.currentTimeMillis() + expiresInSeconds * 1000L;
                if (service != null) {
                    // A null callback means the service's answer to this update is not reported to
                    // loginCallback.
                    service.setAccessToken(accessToken, expiry, null);
                } else {
                    // While unbound, the token goes to preferences rather than the fields. bind()
                    // picks it up later through hasStoredCredentials.
                    SpotifyPrefs.saveAccessToken(context, accessToken, expiry);
                }
            } else {
                if (service != null) {
                    service.broadcastPlaybackResumed();
                } else {
                    // While unbound, an empty token or a non-positive lifetime clears the stored
                    // token, saved with expiry -1.
                    SpotifyPrefs.saveAccessToken(context, null, -1);
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setShuffle(boolean play) {
        try {
            if (service != null) {
                service.setShuffle(play);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public List<StreamingTrack> getTracksByIds(List<String> trackIds) {
        try {
            if (service != null) {
                List<SpotifyTrack> tracks = service.getTracks(trackIds);
                return new ArrayList<StreamingTrack>(tracks);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void setErrorListener(final PlaylistListener listener) {
        try {
            if (service == null) {
                throw new NotConnectedException();
            } else if (listener == null) {
                throw new IllegalArgumentException();
            }
            service.loadNamedPlaylists(new ConnectionCallback.ConnectionCallbackStub() {
                @Override
                public void onError(final String message) throws RemoteException {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onPlaylistError(0, message);
                        }
                    });
                }

                @Override
                public void onNamedPlaylistsReceived(final String username, final List<SpotifyPlaylist> playlists) throws RemoteException {
                    final List<StreamingPlaylist> list = new ArrayList<>(playlists);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onPlaylists(username, list);
                        }
                    });
                }
            });
        } catch (Exception e) {
            int id = 0;
            if (e instanceof NotConnectedException) {
                id = 1;
            } else {
                e.printStackTrace();
            }
            if (listener != null) {
                listener.onPlaylistError(id, e.getMessage());
            }
        }
    }

    @Override
    public void loadPlaylists(final ResultCallback<List<StreamingPlaylist>> callback) {
        try {
            if (service == null) {
                throw new NotConnectedException();
            } else if (callback == null) {
                throw new IllegalArgumentException();
            }
            service.loadPlaylists(new PlaylistsCallback.PlaylistsCallbackStub() {
                @Override
                public void onError(final String message) throws RemoteException {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(0, message);
                        }
                    });
                }

                @Override
                public void onPlaylistsReceived(final List<SpotifyPlaylist> results) throws RemoteException {
                    final List<StreamingPlaylist> list = new ArrayList(results);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(list);
                        }
                    });
                }
            });
        } catch (Exception e) {
            int id = 0;
            if (e instanceof NotConnectedException) {
                id = 1;
            } else {
                e.printStackTrace();
            }
            if (callback != null) {
                callback.onError(id, e.getMessage());
            }
        }
    }

    @Override
    public List<StreamingTrack> getTracks(int numberOfTracks) {
        try {
            if (service != null) {
                List<SpotifyTrack> tracks = service.getTrackPage(numberOfTracks);
                return new ArrayList<StreamingTrack>(tracks);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void logout() {
        try {
            if (service != null) {
                service.logout();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getAccountName(Context context) {
        String name = null;
        try {
            if (service != null) {
                name = service.getAccessToken();
                if (TextUtils.isEmpty(name)) {
                    name = service.getUserId();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(name)) {
            name = loadStoredDisplayName(context);
            if (TextUtils.isEmpty(name)) {
                name = loadStoredEmail(context);
            }
        }
        return name;
    }

    @Override
    public int getPlayerDuration() {
        try {
            if (service != null) {
                return service.getDuration();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public void getCurrentPlaylist(String playlistId, final ResultCallback<StreamingPlaylist> callback) {
        try {
            if (service != null) {
                service.fetchPlaylist(playlistId, new PlaylistCallback.PlaylistCallbackStub() {
                    @Override
                    public void onError(final String message) throws RemoteException {
                        callback.onError(0, message);
                    }

                    @Override
                    public void onPlaylistReceived(SpotifyPlaylist playlist) throws RemoteException {
                        callback.onSuccess(playlist);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startSpotifyService(Context context) {
        // connecting is set before binding, so addListener defers its state report until
        // onServiceConnected clears it.
        synchronized (SpotifyManager.this) {
            if (configuration != null && configuration.isEnabled() && service == null) {
                connecting = true;
                // Binding first with flags 0 and then calling startService is needed: a flags-0
                // bind does not create the service, and the connection is delivered once
                // startService has it running.
                bindSpotifyService(context);
                context.startService(new Intent(context, SpotifyService3.class));
            }
        }
    }

    private void bindSpotifyService(Context context) {
        // Without BIND_AUTO_CREATE this never starts the service by itself. It is also the rebind
        // path used by onServiceDisconnected.
        DebugLog.logDebug("SpotifyManager", "bindService");
        context.bindService(new Intent(context, SpotifyService3.class),
                serviceConnection, 0);
    }

    private void unbindSpotifyService(Context context) {
        // Removes the callback under the same hashCode key used in onServiceConnected before
        // dropping the binding.
        DebugLog.logDebug("SpotifyManager", "unbindService");
        try {
            if (service != null) {
                service.removeCallback(hashCode());
            }
            // unbindService throws IllegalArgumentException when not bound; that is printed, and
            // the fields are still reset below.
            context.unbindService(serviceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
        synchronized (SpotifyManager.this) {
            // Reset even when unbinding failed, so the manager treats itself as unbound
            // afterwards.
            service = null;
            connecting = false;
        }
    }

    private StreamingTrack getCurrentTrack() {
        // Shared source for the track-derived getters. Returns null when unbound, when the call
        // throws, or when nothing is current.
        try {
            if (service != null) {
                return service.getCurrentTrack();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Thrown for calls made while service is null; the catch blocks map it to error id 1 and skip
     * printing its stack trace.
     */
    class NotConnectedException extends Exception {
        private NotConnectedException() {}
    }

    @Override
    public int getProgress() {
        long duration = getDuration();
        return duration > 0 ? (int) (getPosition() * 100 / duration) : 0;
    }

    @Override
    public boolean hasTrack() {
        return getCurrentTrack() != null;
    }

    @Override
    public String getLastError() {
        return lastError;
    }

    @Override
    public int getTrackCount() {
        // Same value as getQueueSize.
        return getQueueSize();
    }

    @Override
    public List<String> getTrackIds() {
        return getTrackList();
    }

    @Override
    public void resume() {
        try {
            if (service != null) {
                service.play();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setMute(boolean mute) {
        // Unmuting always sets 100, not the volume that was in effect before muting.
        setVolume(mute ? 0 : 100);
    }

    @Override
    public void fetchPlaylist(String id, ResultCallback<StreamingPlaylist> result) {
        getCurrentPlaylist(id, result);
    }

    @Override
    public void searchTracks(String query, ResultCallback<List<StreamingTrack>> result) {
        findTracks(query, result);
    }

    @Override
    public List<StreamingTrack> getTrackList(int limit) {
        return getTracks(limit);
    }

    /** The message of the last failed request, null when none failed. */
    private String lastError;
}
