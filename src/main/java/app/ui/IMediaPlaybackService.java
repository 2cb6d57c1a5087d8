package app.ui;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.landalor.android.model.MXMCoreTrack;
import com.landalor.android.streaming.model.StreamingTrack;
import com.landalor.android.ui.fragment.mymusic.TrackEntry;

import java.util.List;

/**
 * Binder interface of the music player service (com.landalor.android.MediaPlaybackService).
 * The service runs in the application's process, so Stub.asInterface hands back the service's
 * own stub and every call is a direct one; there is no marshalling proxy.
 * <p>
 * Times are in milliseconds. Several callers reach the same value under another name; those
 * names are the default methods at the end, each reading the same value as the method it calls.
 */
public interface IMediaPlaybackService extends IInterface {

    String DESCRIPTOR = "com.landalor.android.IMediaPlaybackService";

    abstract class Stub extends Binder implements IMediaPlaybackService {

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The interface behind a binder handed to onServiceConnected, or null when the binder
         * is null or is not the player service's.
         */
        public static IMediaPlaybackService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IMediaPlaybackService) {
                return (IMediaPlaybackService) iin;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /* transport */

    boolean isPlaying() throws RemoteException;

    void play() throws RemoteException;

    void pause() throws RemoteException;

    void next() throws RemoteException;

    /** Goes to the previous track of the queue. */
    void prev() throws RemoteException;

    long position() throws RemoteException;

    long duration() throws RemoteException;

    long seek(long positionMs) throws RemoteException;

    /* current track */

    long getAudioId() throws RemoteException;

    long getAlbumId() throws RemoteException;

    long getArtistId() throws RemoteException;

    String getTrackName() throws RemoteException;

    String getArtistName() throws RemoteException;

    String getAlbumName() throws RemoteException;

    String getGenre() throws RemoteException;

    /** Path of the current local file. */
    String getPath() throws RemoteException;

    /** content:// uri of the current local track in the media store. */
    String getMediaUri() throws RemoteException;

    /** Where the track comes from: the streaming id while streaming, else the media store uri. */
    String getSourceId() throws RemoteException;

    TrackEntry getCurrentEntry() throws RemoteException;

    int getAudioSessionId() throws RemoteException;

    /** Badge drawable of the streaming service that plays, 0 for local playback. */
    int getStreamingBadge() throws RemoteException;

    /* queue */

    /** Plays list from position; a negative position with shuffle on starts anywhere. */
    void open(long[] list, int position) throws RemoteException;

    /** Adds list: MediaPlaybackService.NOW plays it at once, NEXT after the current track, LAST at the end. */
    void enqueue(long[] list, int action) throws RemoteException;

    /** Takes every entry of these tracks (deleted ones) off the queue; how many went. */
    int removeTrackIds(long[] ids) throws RemoteException;

    /** Plays the streaming ids from position through the streaming service. */
    void openStreaming(List<String> ids, int position) throws RemoteException;

    long[] getQueue() throws RemoteException;

    int getQueuePosition() throws RemoteException;

    void setQueuePosition(int index) throws RemoteException;

    /** Moves the queue item at from to to. */
    void moveQueueItem(int from, int to) throws RemoteException;

    /** Removes the queue items first..last (inclusive); returns how many went. */
    int removeTracks(int first, int last) throws RemoteException;

    /* streaming */

    boolean isStreaming() throws RemoteException;

    String getStreamingId() throws RemoteException;

    List<String> getStreamingQueue() throws RemoteException;

    int getStreamingQueuePosition() throws RemoteException;

    StreamingTrack getStreamingTrack(String streamingId) throws RemoteException;

    /* modes */

    int getRepeatMode() throws RemoteException;

    void setRepeatMode(int mode) throws RemoteException;

    int getShuffleMode() throws RemoteException;

    void setShuffleMode(int mode) throws RemoteException;

    /** Gapless playback: the next track is prepared while the current one plays. */
    void setGaplessEnabled(boolean gapless) throws RemoteException;

    /**
     * Sync mode, on while a lyrics sync or quick edit screen drives the player: the track does
     * not move on to the next one when it ends.
     */
    void setSyncMode(boolean syncMode) throws RemoteException;

    /* clients */

    /** A screen of the given PlaybackController.ActivityType value became visible. */
    void notifyClientStarted(int clientType) throws RemoteException;

    /** A screen of the given PlaybackController.ActivityType value left the screen. */
    void notifyClientStopped(int clientType) throws RemoteException;

    /** Transport controls for the lyrics resync. */
    LyricsMaster getPlaybackInfo() throws RemoteException;

    /* video player */

    /** The tracks of the video player's playlist. */
    void setQueue(List<MXMCoreTrack> tracks) throws RemoteException;

    /** The track that the video player plays now. */
    void setCurrentTrack(MXMCoreTrack track) throws RemoteException;

    /* Last.fm scrobbling account */

    /** Signs in to Last.fm; true on success. */
    boolean signInToLastFm(String username, String password) throws RemoteException;

    /** True while a Last.fm session is stored. */
    boolean isLastFmSignedIn() throws RemoteException;

    /** Signs out of Last.fm. */
    void signOutOfLastFm() throws RemoteException;

    /* the same values under the names other callers use */

    default boolean isPlayingNow() throws RemoteException { return isPlaying(); }

    default void pauseMusic() throws RemoteException { pause(); }

    default long seekTo(long positionMs) throws RemoteException { return seek(positionMs); }

    default long getPosition() throws RemoteException { return position(); }

    default long getDuration() throws RemoteException { return duration(); }

    default long getDurationMillis() throws RemoteException { return duration(); }

    default long getTrackLengthFromService() throws RemoteException { return duration(); }

    default long getCurrentAudioId() throws RemoteException { return getAudioId(); }

    default long getCurrentArtistId() throws RemoteException { return getArtistId(); }

    default String getStreamUrl() throws RemoteException { return getPath(); }

    default List<String> getQueueList() throws RemoteException { return getStreamingQueue(); }

    default long[] getQueueIds() throws RemoteException { return getQueue(); }

    default void playQueueItem(int index) throws RemoteException { setQueuePosition(index); }
}
