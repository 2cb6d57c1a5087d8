/*
 * Contract each streaming backend fulfils so that StreamingManager can forward calls to it by id.
 * Account and availability methods take a Context. Playback and queue methods act on the service's
 * own current queue and player. Long-running work reports back through listener or callback
 * parameters rather than return values. StreamingManager calls start, bind, unbind and release on
 * these objects but does not remove them from its registry.
 */
package app.ui;

import android.content.Context;

import com.landalor.android.streaming.model.StreamingPlaylist;
import com.landalor.android.streaming.model.StreamingTrack;

import java.util.List;

public interface StreamingService {

	/**
	 * StreamingManager only calls this on registered instances; unregistered ids are answered
	 * without an instance.
	 */
	boolean isSupported(Context context);

	boolean isLoggedIn(Context context);

	boolean canPlay(Context context);

	void start(Context context);

	String getUserId(Context context);

	String getAccountName(Context context);

	void release();

	List<StreamingPlaylist> getPlaylists(final int limit);

	void fetchPlaylists(int limit, ResultCallback<List<StreamingPlaylist>> result);

	List<StreamingTrack> getTracksByIds(List<String> ids);

	void stop();

	long getDuration();

	String getCurrentTrackId();

	String getCurrentPlaylistId();

	long getBufferedPosition();

	int getProgress();

	boolean hasTrack();

	String getLastError();

	StreamingTrack findTrack(String trackId);

	StreamingTrack getTrack(int pos);

	void setStateListener(StreamingPlayerListener listener);

	void addListener(StreamingControlListener listener);

	void removeListener(StreamingControlListener listener);

	/**
	 * StreamingManager calls unbind for every registered service in unbindAll and bind for every one
	 * in bindAll.
	 */
	void unbind(Context context);

	void bind(Context context);

	int getTrackCount();

	List<String> getTrackIds();

	/**
	 * listener may be null, because StreamingManager forwards it unchanged and only checks for
	 * null on its own error path.
	 */
	void loadPlaylistQueue(String playlistUri, boolean shuffle, ResultListener<Integer> listener);

	void loadTrackIds(List<String> trackIds, boolean shuffle, ResultListener<Integer> listener);

	/**
	 * pos and l arrive exactly as given to StreamingManager.playPlaylist, with no range check and
	 * possibly a null listener.
	 */
	void playPlaylist(String playlistUri, int pos, final StatusListener l);

	void playTracks(final List<String> trackIds, final int pos, final StatusListener l);

	void resume();

	void setVolume(int level);

	void setShuffle(boolean setting);

	void pausePlayback();

	int getPlaylistIndex(String playlistUri);

	void setMute(final boolean setting);

	void reloadQueue(StreamingStatusListener listener);

	void moveTrack(int beginIndex, int finalIndex);

	boolean isPlaying();

	void pause();

	void play();

	void previous();

	void skipTrack();

	/**
	 * The returned int goes straight back to StreamingManager.removeTracks callers, which get 0
	 * when no service is registered.
	 */
	int removeTracks(int first, int last);

	void setVolumeLevel(int level);

	int getQueueSize();

	String getTitle();

	long getPosition();

	void seekTo(long position);

	void setErrorListener(PlaylistListener listener);

	void loadPlaylists(ResultCallback<List<StreamingPlaylist>> result);

	List<StreamingTrack> getTrackList(int limit);

	void reset();

	int getPlayerDuration();

	void fetchPlaylist(String id, ResultCallback<StreamingPlaylist> result);

	void updateAccessToken(Context context, String accessToken, long expiresInSeconds);

	void setRepeat(boolean repeat);

	void searchTracks(String query, ResultCallback<List<StreamingTrack>> result);

	/**
	 * playtime and l are forwarded unchanged, and l may be null.
	 */
	void playTrack(Context context, String trackId, long playtime, PlaybackListener l);

	/** Whether a track ending starts the next one. */
	void setAutoplay(boolean autoPlay);

	/** Index of the playing track in the queue. */
	int getCurrentIndex();

	/** The ids of the queue. */
	List<String> getTrackList();

	int getVolume();

	void findTracks(String query, ResultCallback<List<StreamingTrack>> callback);

	String getCurrentTrackName();

	boolean isShuffling();

	/** The first numberOfTracks tracks of the queue. */
	List<StreamingTrack> getTracks(int numberOfTracks);

	/** Signs the account out of the service. */
	void logout();

	void getCurrentPlaylist(String playlistId, ResultCallback<StreamingPlaylist> callback);
}
