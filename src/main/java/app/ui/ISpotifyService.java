/*
 * Declares the calls of a streaming player service: playback, volume, a queue of track ids,
 * playlist and track lookups, and session setup through an access token and a configuration. A
 * service object extends the nested stub, whose constructor registers it under DESCRIPTOR. A
 * client passes the binder it receives to asInterface, which looks that descriptor up and casts
 * the result. Some methods return their results directly, while the loading and fetching methods
 * return void and take a callback object instead.
 */
package app.ui;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.landalor.spotify.model.SpotifyConfiguration;
import com.landalor.spotify.model.SpotifyPlaylist;
import com.landalor.spotify.model.SpotifyTrack;

import java.util.List;

/**
 * Binder interface of the Spotify player service (SpotifyService3), which SpotifyManager drives.
 * The service runs in the application's process, so asInterface hands back the service's own stub
 * (SpotifyServiceStub) and the calls are direct ones.
 */
public interface ISpotifyService extends IInterface {

    /**
     * The single key shared by registration and lookup; if the stub and asInterface used different
     * strings, asInterface would return null even for this service's own binder.
     */
    String DESCRIPTOR = "com.landalor.spotify.ISpotifyService";

    abstract class SpotifyServiceStub extends Binder implements ISpotifyService {

        public SpotifyServiceStub() {
            // attachInterface stores this object under DESCRIPTOR, so queryLocalInterface on this
            // binder returns the object itself; without this call asInterface has nothing to find
            // and yields null.
            attachInterface(this, DESCRIPTOR);
        }

        /** The service's interface behind a binder, or null when it is not the Spotify service's. */
        public static ISpotifyService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            // A binder from another process answers queryLocalInterface with null, and no proxy is
            // built here, so such a binder also yields null. An interface of another type yields
            // null rather than a ClassCastException.
            return iin instanceof ISpotifyService ? (ISpotifyService) iin : null;
        }

        @Override
        public IBinder asBinder() {
            // The stub is its own binder, so the interface and the object handed to clients are
            // the same instance.
            return this;
        }
    }

    /**
     * The int passed here goes with removeCallback(int id), which takes the same kind of key.
     */
    void addCallback(int i, SpotifyServiceCallback callback) throws RemoteException;
    void setVolume(int i) throws RemoteException;
    void pause() throws RemoteException;
    void play() throws RemoteException;
    void stop() throws RemoteException;
    void seekTo(int i) throws RemoteException;
    void previous() throws RemoteException;
    void next() throws RemoteException;
    void togglePause() throws RemoteException;
    int getPosition() throws RemoteException;
    void moveTrack(int beginIndex, int finalIndex) throws RemoteException;
    int removeTracks(int beginIndex, int endIndex) throws RemoteException;
    void setCurrentIndex(int index) throws RemoteException;
    /**
     * loadPlaylistQueue and loadTrackIds take a boolean flag and a PagerCallback. By contrast,
     * loadPlaylist and loadTracks take a start position and a SpotifyOpenCallback.
     */
    void loadPlaylistQueue(String playlistUri, boolean shuffle, PagerCallback callback) throws RemoteException;
    void loadTrackIds(List<String> idList, boolean b, PagerCallback callback) throws RemoteException;
    void loadPlaylist(String playlistId, int position, SpotifyOpenCallback callback) throws RemoteException;
    void loadTracks(List<String> idList, int position, SpotifyOpenCallback callback) throws RemoteException;
    void reconnect() throws RemoteException;
    void setAutoplay(boolean b) throws RemoteException;
    void setVolumeLevel(int i) throws RemoteException;
    boolean isPlaying() throws RemoteException;
    int getVolume() throws RemoteException;
    SpotifyTrack getCurrentTrack() throws RemoteException;
    void broadcastPlaybackResumed() throws RemoteException;
    void fetchPlaylists(int index, PlaylistsCallback callback) throws RemoteException;
    /**
     * Returns a list directly, whereas fetchPlaylists, given the same kind of int argument, takes
     * a PlaylistsCallback and returns nothing.
     */
    List<SpotifyPlaylist> getPlaylists(int index) throws RemoteException;
    void fetchPlaylistTracks(int index, TracksCallback callback) throws RemoteException;
    List<SpotifyTrack> getTrackPage(int playlistId) throws RemoteException;
    void subscribeTrack(String trackId, TracksCallback callback) throws RemoteException;
    int getPlaylistIndex(String playlistId) throws RemoteException;
    void checkTrackPlayable(String trackId, LyricsCallback callback) throws RemoteException;
    boolean isShuffling() throws RemoteException;
    int getCurrentQueueIndex() throws RemoteException;
    List<String> getQueueIds() throws RemoteException;
    SpotifyTrack findTrack(String trackId) throws RemoteException;
    SpotifyTrack getTrackAt(int offset) throws RemoteException;
    boolean clearQueueFlag() throws RemoteException;
    void setShuffle(boolean flag) throws RemoteException;
    void reloadQueue(ReloadQueueCallback callback) throws RemoteException;
    boolean isLoggedIn() throws RemoteException;
    int indexOfTrack(String id) throws RemoteException;
    void disconnect() throws RemoteException;
    String getSpotifyUserId() throws RemoteException;
    /**
     * The expiry is passed as a long next to the token, and a SeekCallback object is handed in
     * with them.
     */
    void setAccessToken(String token, long expire, SeekCallback callback) throws RemoteException;
    boolean isReady() throws RemoteException;
    void configure(SpotifyConfiguration cfg) throws RemoteException;
    List<SpotifyTrack> getTracks(List<String> idList) throws RemoteException;
    void fetchTracksByIds(List<String> idList, TracksCallback callback) throws RemoteException;
    void loadNamedPlaylists(ConnectionCallback callback) throws RemoteException;
    void loadPlaylists(PlaylistsCallback callback) throws RemoteException;
    void logout() throws RemoteException;
    String getAccessToken() throws RemoteException;
    String getUserId() throws RemoteException;
    int getDuration() throws RemoteException;
    void fetchPlaylist(String playlistUri, PlaylistCallback callback) throws RemoteException;
    void setRepeat(boolean value) throws RemoteException;

    /** Index of the track that plays in the queue, -1 without one. */
    int getCurrentIndex() throws RemoteException;

    /** The player is set up and signed in. */
    boolean isConnected() throws RemoteException;

    /** Drops the client callback registered under id. */
    void removeCallback(int id) throws RemoteException;
}
