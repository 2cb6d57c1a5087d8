/*
 * Keeps one shared registry that maps integer service ids to StreamingService instances, and
 * forwards each call to the instance registered under the given id. createService has to run for
 * an id before most calls can act. Until then, calls do nothing and return a fixed fallback (null,
 * 0, false or -1). Calls that take a listener or callback report ERROR_NOT_SUPPORTED instead. A
 * few account and availability queries for id 1 fall back to static SpotifyManager helpers, so
 * they can answer from stored data before any instance exists. Every caller shares the same map
 * through getInstance.
 */
package app.ui;

import android.content.Context;

import com.landalor.android.streaming.model.StreamingPlaylist;
import com.landalor.android.streaming.model.StreamingServiceConfiguration;
import com.landalor.android.streaming.model.StreamingTrack;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StreamingManager {

	/**
	 * Error code passed to a listener or callback when no service is registered for the requested
	 * id. The message sent with it is always an empty string.
	 */
	public static final int ERROR_NOT_SUPPORTED = 1;

	/**
	 * Created on the first getInstance call. The private constructor makes getInstance the only
	 * way to obtain one.
	 */
	private static StreamingManager instance = null;
	/**
	 * Holds at most one service per id, because a second createService for the same id replaces
	 * the earlier entry through put. Nothing in this class removes entries, so release and stop
	 * leave the instance in the map.
	 */
	private HashMap<Integer, StreamingService> services = new HashMap<Integer, StreamingService>();

	private StreamingManager() {
		StreamingLog.log("StreamingManager", "StreamingManager created");
	}

	/**
	 * Lazy creation: the first call builds the instance and logs its creation, and later calls
	 * return the same object.
	 */
	public static StreamingManager getInstance() {
		if (instance == null) {
			instance = new StreamingManager();
		}
		return instance;
	}

	/**
	 * Only id 1 is handled here: SpotifyManager.getInstance builds a service from context, config
	 * and completionListener, and that service is stored under id 1. Any other id reaches default
	 * and nothing is stored. completionListener is not touched in that case, so an unknown id
	 * produces no signal here.
	 */
	public <T extends StreamingServiceConfiguration> void createService(int service, final Context context, T config, CompletionListener completionListener) {
		switch (service) {
			case 1: {
				StreamingService s = SpotifyManager.getInstance(context, config, completionListener);
				services.put(service, s);
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Calls start on every registered service with the same context. The order follows HashMap
	 * iteration, so nothing should rely on which service starts first.
	 */
	public void startAll(Context context) {


		for (Map.Entry<Integer, StreamingService> e : services.entrySet()) {
			e.getValue().start(context);
		}
	}

	/**
	 * A registered service answers for itself. Before registration, id 1 is answered from stored
	 * credentials, so a previous login can make this true before createService runs. Other
	 * unregistered ids give false.
	 */
	public boolean isServiceSupported(int service, Context context) {
		StreamingService s = services.get(service);
		if (s == null) {
			switch (service) {
				case 1: {
					return SpotifyManager.hasStoredCredentials(context);
				}
				default:
					return false;
			}
		}
		return s.isSupported(context);
	}

	/**
	 * Same fallback as isServiceSupported: an unregistered id 1 is checked with
	 * SpotifyManager.checkSpotifyAvailable, and other unknown ids give false.
	 */
	public boolean canPlay(int service, Context context) {
		StreamingService s = services.get(service);

		if (s == null) {
			switch (service) {
				case 1: {
					return SpotifyManager.checkSpotifyAvailable(context);
				}
				default:
					return false;
			}
		}
		return s.canPlay(context);
	}

	/**
	 * Without a registered service, onError(ERROR_NOT_SUPPORTED, "") is called synchronously and
	 * nothing plays. A null listener is allowed on this path and is passed through unchanged
	 * otherwise.
	 */
	public void playTrack(int service, Context context, String trackId, long playtime, PlaybackListener l) {
		StreamingService s = services.get(service);
		if (s == null) {
			if (l != null) l.onError(ERROR_NOT_SUPPORTED, "");
			return;
		}
		s.playTrack(context, trackId, playtime, l);
	}

	/**
	 * Starts one service only; for an unregistered id it returns silently.
	 */
	public void startService(int service, final Context context) {
		StreamingService s = services.get(service);
		if (s == null) return;
		s.start(context);
	}

	/**
	 * An unregistered id 1 reads the user id saved by SpotifyManager, so an earlier session can
	 * still be identified. Other unknown ids give null.
	 */
	public String getUserId(int service, final Context context) {
		StreamingService s = services.get(service);
		if (s == null) {
			switch (service) {
				case 1: {
					return SpotifyManager.loadStoredSpotifyUserId(context);
				}
				default:
					return null;
			}
		}
		return s.getUserId(context);
	}

	/**
	 * For an unregistered id 1 this reads the stored display name. Other unregistered ids return null.
	 */
	public String getAccountName(int service, final Context context) {
		StreamingService s = services.get(service);
		if (s == null) {
			switch (service) {
				case 1: {
					return SpotifyManager.loadStoredDisplayName(context);
				}
				default:
					return null;
			}
		}
		return s.getAccountName(context);
	}

	/**
	 * The released service stays in the map, so later calls for this id still reach the same
	 * instance.
	 */
	public void release(int service) {
		StreamingService s = services.get(service);
		if (s == null) return;
		s.release();
	}

	/**
	 * An unregistered id 1 counts as logged in whenever a stored user id exists. No token or
	 * connection is checked on that path.
	 */
	public boolean isLoggedIn(int service, final Context context) {
		StreamingService s = services.get(service);
		if (s == null) {
			switch (service) {
				case 1: {
					return SpotifyManager.hasStoredUserId(context);
				}
				default:
					return false;
			}
		}
		return s.isLoggedIn(context);
	}


	/**
	 * Returns null when no service is registered, which lets callers tell a missing service apart
	 * from a list the service returned.
	 */
	public List<StreamingPlaylist> getPlaylists(int service, int limit) {
		StreamingService s = services.get(service);
		if (s == null) return null;
		return s.getPlaylists(limit);
	}

    /**
     * Asynchronous form of getPlaylists. An unregistered id gets onError right away instead of a
     * null result.
     */
    public void fetchPlaylists(int service, int limit, ResultCallback<List<StreamingPlaylist>> callback) {
		StreamingService s = services.get(service);
		if (s == null) {
			if (callback != null) callback.onError(ERROR_NOT_SUPPORTED, "");
			return;
		}
		s.fetchPlaylists(limit, callback);
    }

	public void searchTracks(int service, String query, ResultCallback<List<StreamingTrack>> callback) {
		StreamingService s = services.get(service);
		if (s == null) {
			if (callback != null) callback.onError(ERROR_NOT_SUPPORTED, "");
			return;
		}

		s.searchTracks(query, callback);
	}

	public List<StreamingTrack> getTracksByIds(int service, List<String> mSpotifyIds) {
		StreamingService s = services.get(service);
		if (s == null) return null;
		return s.getTracksByIds(mSpotifyIds);
	}

	public void stop(int service) {
		StreamingService s = services.get(service);
		if (s == null) return;
		s.stop();
	}

	/**
	 * Returns 0 for an unregistered id. Compare getBufferedPosition, which returns -1 instead.
	 */
	public long getDuration(int service) {
		StreamingService s = services.get(service);
		if (s == null) return 0L;
		return s.getDuration();
	}

	public String getCurrentTrackId(int service) {
		StreamingService s = services.get(service);
		if (s == null) return null;
		return s.getCurrentTrackId();
	}

	public String getCurrentPlaylistId(int service) {
		StreamingService s = services.get(service);
		if (s == null) return null;
		return s.getCurrentPlaylistId();
	}

	/**
	 * -1 marks an unregistered id, so callers can tell it apart from a real position of 0.
	 */
	public long getBufferedPosition(int service) {
		StreamingService s = services.get(service);
		if (s == null) return -1L;
		return s.getBufferedPosition();
	}

	public int getProgress(int service) {
		StreamingService s = services.get(service);
		if (s == null) return 0;
		return s.getProgress();
	}

	/**
	 * Short-circuit: hasTrack on the service is only called when one is registered; otherwise the
	 * result is false.
	 */
	public boolean hasTrack(int service) {
		StreamingService s = services.get(service);
		return (s != null) && s.hasTrack();
	}

	public String getLastError(int service) {
		StreamingService s = services.get(service);
		if (s == null) return null;
		return s.getLastError();
	}

	public StreamingTrack findTrack(int service, String trackId) {
		StreamingService s = services.get(service);
		if (s == null) return null;
		return s.findTrack(trackId);
	}

	public StreamingTrack getTrack(int service, int pos) {
		StreamingService s = services.get(service);
		if (s == null) return null;
		return s.getTrack(pos);
	}

	public void setStateListener(int service, StreamingPlayerListener listener) {
		StreamingService s = services.get(service);
		if (s == null) return;
		s.setStateListener(listener);
	}

	public void addListener(int service, StreamingControlListener listener) {
		StreamingService s = services.get(service);
		if (s == null) return;
		s.addListener(listener);
	}

	public void removeListener(int service, StreamingControlListener listener) {
		StreamingService s = services.get(service);
		if (s == null) return;
		s.removeListener(listener);
	}

	/**
	 * Calls bind on every registered service. unbindAll is the matching pass that calls unbind.
	 */
	public void bindAll(final Context context) {
		for (Map.Entry<Integer, StreamingService> e : services.entrySet()) {
			e.getValue().bind(context);
		}
	}

	/**
	 * Counterpart to bindAll: it goes through the same map and calls unbind on each entry.
	 */
	public void unbindAll(final Context context) {

		for (Map.Entry<Integer, StreamingService> e : services.entrySet()) {
			e.getValue().unbind(context);
		}
	}

	public int getTrackCount(int service) {
		StreamingService s = services.get(service);
		if (s == null) return 0;
		return s.getTrackCount();
	}

	public List<String> getTrackIds(int service) {
		StreamingService s = services.get(service);
		if (s == null) return null;
		return s.getTrackIds();
	}

	/**
	 * Failure goes through onFailure, which is the error method of ResultListener. Every listener
	 * type here receives the same ERROR_NOT_SUPPORTED code with an empty message.
	 */
	public void loadPlaylistQueue(int service, String playlistUri, boolean shuffle, ResultListener<Integer> listener) {
		StreamingService s = services.get(service);
		if (s == null) {
			if (listener != null) listener.onFailure(ERROR_NOT_SUPPORTED, "");
			return;
		}
		s.loadPlaylistQueue(playlistUri, shuffle, listener);
	}

	public void loadTrackIds(int service, List<String> ids, boolean shuffle, ResultListener<Integer> listener) {
		StreamingService s = services.get(service);
		if (s == null) {
			if (listener != null) listener.onFailure(ERROR_NOT_SUPPORTED, "");
			return;
		}
		s.loadTrackIds(ids, shuffle, listener);
	}

	/**
	 * StatusListener reports the missing service through onStatusError. pos is passed on
	 * unchecked, so range rules belong to the service.
	 */
	public void playPlaylist(int service, final String playlistUri, final int pos, final StatusListener l) {
		StreamingService s = services.get(service);
		if (s == null) {
			if (l != null) l.onStatusError(ERROR_NOT_SUPPORTED, "");
			return;
		}
		s.playPlaylist(playlistUri, pos, l);
	}

	public void playTracks(int service, final List<String> trackIds, final int pos, final StatusListener l) {
		StreamingService s = services.get(service);
		if (s == null) {
			if (l != null) l.onStatusError(ERROR_NOT_SUPPORTED, "");
			return;
		}
		s.playTracks(trackIds, pos, l);
	}

	public void resume(int service) {
		StreamingService s = services.get(service);
		if (s == null) return;
		s.resume();
	}

	public void setVolume(int service, int volume) {
		StreamingService s = services.get(service);
		if (s == null) return;
		s.setVolume(volume);
	}

	public void setShuffle(int service, boolean shuffle) {
		StreamingService s = services.get(service);
		if (s == null) return;
		s.setShuffle(shuffle);
	}

	public void pausePlayback(int service) {
		StreamingService s = services.get(service);
		if (s == null) return;
		s.pausePlayback();
	}

	public int getPlaylistIndex(int service, String playlistUri) {
		StreamingService s = services.get(service);
		if (s == null) return 0;
		return s.getPlaylistIndex(playlistUri);
	}

	public void setMute(int service, final boolean setting) {
		StreamingService s = services.get(service);
		if (s == null) return;
		s.setMute(setting);
	}

	/**
	 * The missing-service case is reported through StreamingStatusListener.onStreamingError.
	 */
	public void reloadQueue(int service, StreamingStatusListener listener) {
		StreamingService s = services.get(service);
		if (s == null) {
			if (listener != null) listener.onStreamingError(ERROR_NOT_SUPPORTED, "");
			return;
		}
		s.reloadQueue(listener);
	}

	public void moveTrack(int service, int beginIndex, int finalIndex) {
		StreamingService s = services.get(service);
		if (s == null) return;
		s.moveTrack(beginIndex, finalIndex);
	}

	public boolean isPlaying(int service) {
		StreamingService s = services.get(service);
		return (s != null) && s.isPlaying();
	}

	public void play(int service) {
		StreamingService s = services.get(service);
		if (s == null) return;
		s.play();
	}

	public void pause(int service) {
		StreamingService s = services.get(service);
		if (s == null) return;
		s.pause();
	}

	public void previous(int service) {
		StreamingService s = services.get(service);
		if (s == null) return;
		s.previous();
	}

	public void skipTrack(int service) {
		StreamingService s = services.get(service);
		if (s == null) return;
		s.skipTrack();
	}

	/**
	 * Returns 0 when unregistered; otherwise it returns whatever count the service's removeTracks
	 * gives.
	 */
	public int removeTracks(int service, int first, int last) {
		StreamingService s = services.get(service);
		if (s == null) return 0;
		return s.removeTracks(first, last);
	}

	public void setVolumeLevel(int service, int level) {
		StreamingService s = services.get(service);
		if (s == null) return;
		s.setVolumeLevel(level);
	}

	public int getQueueSize(int service) {
		StreamingService s = services.get(service);
		if (s == null) return 0;
		return s.getQueueSize();
	}

	public String getTitle(int service) {
		StreamingService s = services.get(service);
		if (s == null) return null;
		return s.getTitle();
	}

	public long getPosition(int service) {
		StreamingService s = services.get(service);
		if (s == null) return 0L;
		return s.getPosition();
	}

	public void seekTo(int service, long position) {
		StreamingService s = services.get(service);
		if (s == null) return;
		s.seekTo(position);
	}

	/**
	 * For an unregistered id the listener is not stored; it receives onPlaylistError once,
	 * immediately.
	 */
	public void setErrorListener(int service, PlaylistListener listener) {
		StreamingService s = services.get(service);
		if (s == null) {
			if (listener != null) listener.onPlaylistError(ERROR_NOT_SUPPORTED, "");
			return;
		}
		s.setErrorListener(listener);
	}

	public void loadPlaylists(int service, ResultCallback<List<StreamingPlaylist>> result) {
		StreamingService s = services.get(service);
		if (s == null) {
			if (result != null) result.onError(ERROR_NOT_SUPPORTED, "");
			return;
		}
		s.loadPlaylists(result);
	}

	public List<StreamingTrack> getTrackList(int service, int limit) {
		StreamingService s = services.get(service);
		if (s == null) return null;
		return s.getTrackList(limit);
	}

	public void reset(int service) {
		StreamingService s = services.get(service);
		if (s == null) return;
		s.reset();
	}

	public int getPlayerDuration(int service) {
		StreamingService s = services.get(service);
		if (s == null) return 0;
		return s.getPlayerDuration();
	}

	/**
	 * Unlike fetchPlaylists, an unregistered id returns here without calling result, so a caller
	 * waiting on the callback hears nothing.
	 */
	public void fetchPlaylist(int service, final String id, ResultCallback<StreamingPlaylist> result) {
		StreamingService s = services.get(service);
		if (s == null) return;
		s.fetchPlaylist(id, result);
	}

	/**
	 * The token and its lifetime in seconds go straight to the service. An unregistered id drops
	 * them.
	 */
	public void updateAccessToken(int service, Context context, String accessToken, long expiresInSeconds) {
		StreamingService s = services.get(service);
		if (s == null) return;
		s.updateAccessToken(context, accessToken, expiresInSeconds);
	}

	public void setRepeat(int service, boolean repeat) {
		StreamingService s = services.get(service);
		if (s == null) return;
		s.setRepeat(repeat);
	}
}
