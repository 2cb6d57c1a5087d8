/*
 * Serves the remote service interface by reading and changing fields of a SpotifyService3
 * directly. Playback and queue calls work on queue, originalQueue, currentIndex and playing, and
 * getTrackAt chooses between the two lists according to playing. Fetch calls wrap the client
 * callback in a StreamingJob handed to the StreamingJobManager singleton. That job's result
 * callback later forwards the reply and calls cancel on the job. setAccessToken saves a changed
 * token to SpotifyPrefs and clears refreshingAccessToken, the flag TokenRefreshRunnable sets when
 * it starts a refresh.
 */
package app.ui;

import android.os.RemoteException;
import android.text.TextUtils;

import com.landalor.spotify.model.SpotifyConfiguration;
import com.landalor.spotify.model.SpotifyPlaylist;
import com.landalor.spotify.model.SpotifyTrack;
import com.spotify.sdk.android.player.PlaybackState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;

/**
 * Most methods delegate straight to the service. The fetch methods, loadNamedPlaylists,
 * loadPlaylists, subscribeTrack, checkTrackPlayable and reloadQueue instead queue a StreamingJob
 * and answer through the given callback rather than a return value.
 */
class SpotifyServiceStub extends ISpotifyService.SpotifyServiceStub {
	SpotifyServiceStub(SpotifyService3 spotifyService3) {
		this.service = spotifyService3;
	}

	/**
	 * Registration is delegated to the service. removeCallback removes entries from
	 * service.callbacks by the same id, and that map's values are what broadcastPlaybackResumed
	 * and TokenRefreshRunnable walk.
	 */
	@Override
	public void addCallback(int i, SpotifyServiceCallback callback) throws RemoteException {
		service.addCallback(i, callback);
	}

	@Override
	public void setVolume(int i) throws RemoteException {
		service.applyVolume(i);
	}

	@Override
	public void pause() throws RemoteException {
		service.pausePlayback();
	}

	@Override
	public void play() throws RemoteException {
		service.startPlayback();
	}

	/**
	 * stopPlayback(true) is also what removeTracks reaches through this method when it removes the
	 * current track.
	 */
	@Override
	public void stop() throws RemoteException {
		service.stopPlayback(true);
	}

	@Override
	public void seekTo(int i) throws RemoteException {
		service.seekToPosition(i);
	}

	@Override
	public void previous() throws RemoteException {
		service.changeTrack(false);
	}

	@Override
	public void next() throws RemoteException {
		service.changeTrack(true);
	}

	// Toggles between pause and resume depending on the current playback state.
	@Override
	public void togglePause() throws RemoteException {
		// Does nothing when the service has no player. A RejectedExecutionException from pause or
		// resume is printed and swallowed, so the call still returns normally.
		if (service.hasPlayer()) {
			PlaybackState playbackState = service.player.getPlaybackState();
			try {
				if (playbackState.isPlaying) {
					service.player.pause(null);
				} else {
					service.player.resume(null);
				}
			} catch (RejectedExecutionException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public int getPosition() throws RemoteException {
		// A currentIndex of -1 means nothing is selected, and in that case 0 is reported instead
		// of the stored position.
		return service.currentIndex != -1 ? service.position : 0;
	}

	@Override
	public void moveTrack(int beginIndex, int finalIndex) throws RemoteException {
		// Both indices are clamped to the last slot, and a target of 0 becomes 1 when the queue
		// holds more than one track, so nothing can be moved to the front. For example, with
		// 5 tracks, moveTrack(7, 0) moves index 4 to
		// index 1. On an empty queue the clamp gives -1 and remove throws.
		if (beginIndex >= service.queue.size()) {
			beginIndex = service.queue.size() - 1;
		}
		if (finalIndex >= service.queue.size()) {
			finalIndex = service.queue.size() - 1;
		}
		if (finalIndex == 0 && service.queue.size() > 1) {
			finalIndex = 1;
		}
		String trackId = service.queue.remove(beginIndex);
		service.queue.add(finalIndex, trackId);
		// While not playing, the same index move is applied to originalQueue, so both lists stay
		// in the same order. During playback only queue is reordered, so the two lists can then
		// differ.
		if (!service.playing) {
			service.originalQueue.remove(beginIndex);
			service.originalQueue.add(finalIndex, trackId);
		}
		// Clients are told about the new order after both lists have been updated.
		service.notifyQueueChanged();
	}

	@Override
	public int removeTracks(int beginIndex, int endIndex) throws RemoteException {
		// A reversed range removes nothing and returns 0. Otherwise the range is clamped to the
		// queue. For example, removeTracks(-2, 10) on 4 tracks removes indices 0 to 3 and returns
		// 4.
		if (endIndex < beginIndex) {
			return 0;
		} else {
			if (beginIndex < 0)
				beginIndex = 0;
			if (endIndex >= service.queue.size())
				endIndex = service.queue.size() - 1;
			boolean inTransition = false;
			// If the current track lies in the range, currentIndex moves to the first removed
			// slot, where the next surviving track will land, and inTransition is set. If it lies
			// after the range, it shifts down by the range length. For example, a range of 2 to 4
			// with currentIndex 6 gives 6 - 3 = 3.
			if (beginIndex <= service.currentIndex && service.currentIndex <= endIndex) {
				service.currentIndex = beginIndex;
				inTransition = true;
			} else if (service.currentIndex > endIndex) {
				service.currentIndex = service.currentIndex - (endIndex - beginIndex + 1);
			}
			ArrayList<String> identifiers = new ArrayList();
			// After clamping, count can be zero or negative, for example when beginIndex is past
			// the end. The loop then does not run and 0 is returned.
			int count = endIndex - beginIndex + 1;
			// Each removal at beginIndex shifts the rest left, so removing there count times takes
			// out the whole range.
			for (int x = 0; x < count; x++) {
				identifiers.add(service.queue.remove(beginIndex));
			}
			// originalQueue is pruned by id rather than by index, because its order need not match
			// queue. remove(Object) drops only the first matching id.
			for (String id : identifiers)
				service.originalQueue.remove(id);

			// If the current track was removed, an empty queue stops playback and clears the
			// selection. Otherwise the index wraps to 0 when past the end, and playback is stopped
			// and paused, restarting only if it was playing.
			if (inTransition) {
				if (service.queue.size() == 0) {
					stop();
					service.currentIndex = -1;
					service.currentTrack = null;
				} else {
					if (service.currentIndex >= service.queue.size())
						service.currentIndex = 0;
					// isPlaying is sampled before stop and pause, so the earlier state decides
					// whether play is called again.
					boolean wasPlaying = isPlaying();
					stop();
					pause();
					if (wasPlaying) {
						play();
					}
				}
			}
			return identifiers.size();
		}
	}

	@Override
	public void setCurrentIndex(int index) throws RemoteException {
		// Only stores the index. It neither starts playback nor updates currentTrack.
		service.currentIndex = index;
	}

	@Override
	public void loadPlaylistQueue(String playlistUri, boolean shuffle, PagerCallback callback) throws RemoteException {
		service.queuePlaylist(playlistUri, shuffle, callback);
	}

	@Override
	public void loadTrackIds(List<String> idList, boolean b, PagerCallback callback) throws RemoteException {
		service.loadTracks(idList, b, callback);
	}

	@Override
	public void loadPlaylist(String playlistId, int position, SpotifyOpenCallback callback) throws RemoteException {
		service.requestPlaylist(playlistId, position, callback);
	}

	@Override
	public void loadTracks(List<String> idList, int position, SpotifyOpenCallback callback) throws RemoteException {
		service.loadTracks_(idList, position, callback);
	}

	@Override
	public void reconnect() throws RemoteException {
		service.reconnectService();
	}

	@Override
	public void setAutoplay(boolean b) throws RemoteException {
		service.setAutoplay(b);
	}

	@Override
	public void setVolumeLevel(int i) throws RemoteException {
		// Only stores the level on the service, under this stub's lock. setVolume goes through
		// applyVolume instead.
		synchronized (this) {
			service.volume = i;
		}
	}

	@Override
	public boolean isPlaying() throws RemoteException {
		return service.playing;
	}

	@Override
	public int getVolume() throws RemoteException {
		return service.volume;
	}

	@Override
	public SpotifyTrack getCurrentTrack() throws RemoteException {
		return service.currentTrack;
	}

	@Override
	public void broadcastPlaybackResumed() throws RemoteException {
		// Every registered client is notified before the service takes the player's state. A
		// RemoteException from one client is printed and the loop goes on to the rest.
		Iterator callbacks = service.callbacks.values().iterator();
		while (callbacks.hasNext()) {
			SpotifyServiceCallback callback = (SpotifyServiceCallback) callbacks.next();
			try {
				callback.notifyPlaybackResumed();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		service.readPlayerPosition();
	}

	@Override
	public void fetchPlaylists(int index, PlaylistsCallback callback) throws RemoteException {
		// Like the other fetch methods, this only queues the job and returns. The job's doWork
		// runs when StreamingJobManager schedules it, and the reply comes through
		// PlaylistsByIndexCallback.
		LoadPlaylistsByIndexTask task = new LoadPlaylistsByIndexTask(this, index, callback);
		StreamingJobManager.getInstance().addJob(task);
	}

	@Override
	public List<SpotifyPlaylist> getPlaylists(int index) throws RemoteException {
		// Synchronous counterpart of fetchPlaylists: it returns the service's getPlaylists result
		// for the index directly.
		return service.getPlaylists(index);
	}

	@Override
	public void fetchPlaylistTracks(int index, TracksCallback callback) throws RemoteException {
		LoadTracksByIndexTask task = new LoadTracksByIndexTask(this, index, callback);
		StreamingJobManager.getInstance().addJob(task);
	}

	@Override
	public List<SpotifyTrack> getTrackPage(int playlistId) throws RemoteException {
		return service.getTracksFromPlaylistId(playlistId);
	}

	@Override
	public void subscribeTrack(String trackId, TracksCallback callback) throws RemoteException {
		// The trackId becomes the name argument of LoadTracksByNameTask, which passes it on to
		// loadTracksById.
		LoadTracksByNameTask task = new LoadTracksByNameTask(this, trackId, callback);
		StreamingJobManager.getInstance().addJob(task);
	}

	@Override
	public int getPlaylistIndex(String playlistId) throws RemoteException {
		return service.getPlaylistIndex(playlistId);
	}

	@Override
	public void checkTrackPlayable(String trackId, LyricsCallback callback) throws RemoteException {
		LoadToggleTask task = new LoadToggleTask(this, trackId, callback);
		StreamingJobManager.getInstance().addJob(task);
	}

	@Override
	public boolean isShuffling() throws RemoteException {
		return service.shuffle;
	}

	@Override
	public int getCurrentQueueIndex() throws RemoteException {
		return service.currentIndex;
	}

	@Override
	public List<String> getQueueIds() throws RemoteException {
		return service.queue;
	}

	@Override
	public SpotifyTrack findTrack(String trackId) throws RemoteException {
		return service.tracksById.get(trackId);
	}

	@Override
	public SpotifyTrack getTrackAt(int offset) throws RemoteException {
		// A negative offset gives null at once. The queue is read while playing and originalQueue
		// otherwise. An offset past the end of the chosen list leaves trackId null, which is then
		// looked up in tracksById.
		if (offset < 0)
			return null;
		String trackId = null;
		if (service.playing) {
			if (service.queue.size() > offset)
				trackId = service.queue.get(offset);
		} else {
			if (service.originalQueue.size() > offset)
				trackId = service.originalQueue.get(offset);
		}

		SpotifyTrack track = service.tracksById.get(trackId);
		return track;
	}

	@Override
	public boolean clearQueueFlag() throws RemoteException {
		// Only reports the service's isQueueFlagSet result and changes nothing here.
		return service.isQueueFlagSet();
	}

	@Override
	public void setShuffle(boolean flag) throws RemoteException {
		service.applyShuffle(flag);
	}

	@Override
	public void reloadQueue(ReloadQueueCallback callback) throws RemoteException {
		DebugLog.logDebug("SpotifyService", "reloadQueue add to queue");
		ReloadQueueTask task = new ReloadQueueTask(this, callback);
		StreamingJobManager.getInstance().addJob(task);
	}

	@Override
	public boolean isLoggedIn() throws RemoteException {
		return service.isUserLoggedIn();
	}

	@Override
	public int indexOfTrack(String id) throws RemoteException {
		return service.indexOfTrackId(id);
	}

	@Override
	public void disconnect() throws RemoteException {
		service.disconnectService();
	}

	@Override
	public String getSpotifyUserId() throws RemoteException {
		return service.getSignedInUserId();
	}

	@Override
	public void setAccessToken(String token, long expire, SeekCallback callback) throws RemoteException {
		DebugLog.logDebug("SpotifyService", String.format(Locale.getDefault(), "setAccessToken %d", expire));
		String prevToken = SpotifyPrefs.getAccessToken(service);
		long prevExpire = SpotifyPrefs.getExpireTimestamp(service);
		// The token is saved and setMediaSource is called with the callback only when the token or
		// its expiry differs from what SpotifyPrefs holds. A repeat of the same pair skips both
		// steps.
		if (!TextUtils.equals(token, prevToken) || expire != prevExpire) {
			SpotifyPrefs.saveAccessToken(service, token, expire);
			service.setMediaSource(callback);
		}
		synchronized (this) {
			DebugLog.logDebug("SpotifyService", "setAccessToken");
			// Cleared on every call, whether or not the token changed, so TokenRefreshRunnable can
			// start another refresh.
			service.refreshingAccessToken = false;
		}
	}

	@Override
	public boolean isReady() throws RemoteException {
		// Readiness here is only whether SpotifyPrefs reports an access token.
		return SpotifyPrefs.hasAccessToken(service);
	}

	@Override
	public void configure(SpotifyConfiguration cfg) throws RemoteException {
		service.configuration = cfg;
	}

	@Override
	public List<SpotifyTrack> getTracks(List<String> idList) throws RemoteException {
		return service.loadTrack(idList);
	}

	@Override
	public void fetchTracksByIds(List<String> idList, TracksCallback callback) throws RemoteException {
		LoadTracksListTask task = new LoadTracksListTask(this, idList, callback);
		StreamingJobManager.getInstance().addJob(task);
	}

	@Override
	public void loadNamedPlaylists(ConnectionCallback callback) throws RemoteException {
		LoadNamedPlaylistsTask task = new LoadNamedPlaylistsTask(this, callback);
		StreamingJobManager.getInstance().addJob(task);
	}

	@Override
	public void loadPlaylists(PlaylistsCallback callback) throws RemoteException {
		LoadPlaylistsTask task = new LoadPlaylistsTask(this, callback);
		StreamingJobManager.getInstance().addJob(task);
	}

	@Override
	public void logout() throws RemoteException {
		service.clearSession();
	}

	@Override
	public String getAccessToken() throws RemoteException {
		return service.getAccessToken();
	}

	@Override
	public String getUserId() throws RemoteException {
		return service.getSpotifyUserId();
	}

	@Override
	public int getDuration() throws RemoteException {
		return service.duration;
	}

	@Override
	public void fetchPlaylist(String playlistUri, PlaylistCallback callback) throws RemoteException {
		LoadPlaylistTask task = new LoadPlaylistTask(this, playlistUri, callback);
		StreamingJobManager.getInstance().addJob(task);
	}

	@Override
	public void setRepeat(boolean value) throws RemoteException {
		service.applyRepeat(value);
	}

	@Override
	public int getCurrentIndex() throws RemoteException {
		// Returns the same field as getCurrentQueueIndex.
		return service.currentIndex;
	}

	@Override
	public boolean isConnected() throws RemoteException {
		// Needs both a player on the service and a logged-in user.
		return service.hasPlayer() && service.isUserLoggedIn();
	}

	@Override
	public void removeCallback(int id) throws RemoteException {
		// Removes the entry registered under id, so that client is left out of later broadcasts
		// and refresh snapshots.
		service.callbacks.remove(id);
	}

	final SpotifyService3 service;
}
