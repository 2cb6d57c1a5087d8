/*
 * Runs lyrics fetch jobs in the background, with one LyricsFletcher per origin, each on a single
 * worker thread so its jobs run one at a time in submission order. fletchNow picks one of three
 * paths: lyrics for a supplied core track, a video-driven match, or a lookup of the track row in
 * the content provider followed by a cache refresh or network lookup and a write back. Each path
 * ends with the job's execute, but execute is skipped when the database path stops on an interrupt
 * or when an exception escapes to enqueue's handler. A static lock serializes provider access
 * across all instances.
 */
package app.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.landalor.android.core.api.config.StatusCode;
import com.landalor.android.model.MXMCoreLyrics;
import com.landalor.android.model.MXMCoreTrack;
import com.landalor.android.model.MXMCoreTrackVideo;
import com.landalor.android.model.MXMTurkey;
import com.landalor.android.model.ModelTrack;
import com.landalor.android.ui.fragment.mymusic.TrackEntry;

import java.util.EnumMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * A simple "fire and forget" handler for lyrics fetching jobs.
 */
public class LyricsFletcher {
	
	public enum FletchOrigin {
		MAIN(0), WIDGET(1), CHROMECAST(2);
		
		public int id;
		FletchOrigin(int id) { this.id = id; }
	};
	
	private static EnumMap<FletchOrigin, LyricsFletcher> instances = new EnumMap<FletchOrigin, LyricsFletcher>(FletchOrigin.class);
	
	/**
	 * Creates the instance for an origin on its first request and returns the same one afterwards.
	 */
	public static LyricsFletcher getInstance(FletchOrigin origin) {
		if(instances.get(origin) == null)
			instances.put(origin, new LyricsFletcher());
		
		return instances.get(origin);
	}

	private final int poolSize;

	private ExecutorService executor;
	
	private static Object lock = new Object();

	private LyricsFletcher() {
		poolSize = 1;
		// One worker thread, so jobs on the same instance never run concurrently.
		executor = Executors.newFixedThreadPool(1);
	}

	/**
	 * Exceptions from a job are logged and swallowed here, so a failing job does not stop later
	 * ones.
	 */
	public synchronized void enqueue(final Context context, final FletchJob job) {
		Runnable task = new Runnable() {
			public void run() {
				try {
					fletchNow(context, job);
				} catch (Exception e) {
					AppLogger.warnWithThrowable("LyricsFletcher", "Fletching error", e);
				}
			}
		}; 
		
		executor.execute(task);
	}
	
	public synchronized void restartExecutor() {
		try {
			// shutdownNow interrupts the running job, which notices through the isInterrupted
			// checks, and discards queued jobs; after waiting up to 3 seconds, a fresh pool
			// replaces the old one whether or not it ended.
			executor.shutdownNow();
			if (!executor.awaitTermination(3, TimeUnit.SECONDS))
				System.err.println("Pool did not terminate");
		} catch (InterruptedException ie) {
			ie.printStackTrace();
			executor.shutdownNow();
			Thread.currentThread().interrupt();
		}
		
		executor = Executors.newFixedThreadPool(1);
	}
	
	public synchronized void stop() {
		// shutdown is followed by shutdownNow inside restartExecutor, so queued jobs are dropped
		// rather than run, and the instance stays usable with a new pool.
		executor.shutdown();
		
		restartExecutor();
	}
	
	private boolean isInterrupted() {
		// Thread.interrupted clears the flag, so once a check returns true, later checks return
		// false unless the thread is interrupted again; an interrupt consumed inside
		// updateTrackStatus is not seen by fletchNow's own checks.
		return Thread.interrupted();
	}
	
	private void fletchNow(Context context, FletchJob job) {
		// A null context drops the job without calling execute.
		if(context == null)
			return;

		Cursor tracksCursor = null;
		
		int trackExistsInDB;
		
		try { 
			String artistName = null, albumName = null;
			
			// Core track path: fetches the lyrics and hands the job over at once, skipping the
			// database and name cleanup below.
			if(job.useCoreTrack) {
				fetchCoreTrack(context, job);
				job.execute();
				return;
			} else if(job.isVideoMode) {
				// execute runs even if fetchVideoTrack returned early on an interrupt, no network
				// or an error, so the job must cope with a partly filled track.
				fetchVideoTrack(context, job);
				job.execute();

				return;
			} else {
				// The static lock serializes provider access across all LyricsFletcher instances,
				// whose worker threads otherwise run in parallel.
				synchronized(LyricsFletcher.lock) {
					tracksCursor = context.getContentResolver().query(MusixmatchContract.TracksTable.buildTrackUri(String.valueOf(job.trackId), String.valueOf(-1)), ModelTrack.TrackColumns.projection, null,null, "tracks.track_id DESC");
				}
				
				// 0 means the query returned at least one row, and 1 means no cursor or no rows;
				// the cursor stays open for fillFromCursor and getLong below.
				if( tracksCursor == null || !tracksCursor.moveToFirst() ){
	        		trackExistsInDB = 1;
	        	}else{
	        		trackExistsInDB = 0;
	        	}
			}
			
			// "<unknown>" placeholders become null so they are not sent to the lookup; other
			// values pass through unchanged.
			if (job.artistName != null && "<unknown>".equals(job.artistName)) {
				artistName = null;
			} else {
				artistName = job.artistName;
			}

			if (job.albumName != null && "<unknown>".equals(job.albumName)) {
				albumName = null;
			} else {
				albumName = job.albumName;
			}
			
			if(job.track == null)
				job.track = new ModelTrack();
			
			if(trackExistsInDB == 0) {
				job.track.fillFromCursor(tracksCursor);
				
				if(job.artworkUrl != null) {
					// A refresh is attempted only when the job has artwork and the cache state is
					// not NONE; REFRESH also passes true as the last argument.
					RefreshReason reason = job.track.checkCacheState("default");
					if (!reason.equals(RefreshReason.NONE)) {
						TrackEntry tempEntry = new TrackEntry(job.trackId, job.collectionId, job.artistId, job.artworkUrl, job.originalTitle, job.originalAlbum,
								job.originalArtist, null, job.videoDuration, null, null);
						// tracksCursor.getLong(0) reads the first projected column of the found
						// row.
						ModelTrack macroTrack = RefreshService.refreshTrack(context, 
								job.track.getTrack().getTrackId(), tracksCursor.getLong(0), tempEntry, false, 
										new MXMTurkey("playing", job.turkey, job.track.getTrack().getMaxTrackTtl(), reason),reason, "default", (reason.equals(RefreshReason.REFRESH) ? true : false));
						if(macroTrack != null && macroTrack.getTrack().getStatusCode().isSuccess()) {
							// The refreshed track replaces the cached one only when it succeeded
							// and its lyrics' updated time is greater than the cached track's max
							// TTL; the replacement's lyrics are then flagged.
							if(job.track.getTrack().getMaxTrackTtl() < macroTrack.getLyrics().getUpdatedTimeMillis()) {
								job.track = macroTrack;
								job.track.getLyrics().setFlagged(true);
							}
						}
					}
				}
				
				// Offline and not in the lyrics cache: both track and lyrics get status code 700.
				if(!NetworkUtils.isNetworkConnected(context)){
					if(!LyricsCacheManager.isTrackCached(job.track)){
						if(job.track.getTrack() != null)
							job.track.getTrack().setStatusCode(StatusCode.fromCode(700));
						if(job.track.getLyrics() != null)
							job.track.getLyrics().setStatusCode(StatusCode.fromCode(700));
					}
				}
			}else{
				// No row: the track is looked up by name with setTrack false and release mode 404,
				// and updateTrackStatus also stores the result.
				updateTrackStatus(context, job, false, job.trackTitle, artistName, albumName, 404);
			}

			// Returning here skips the row update below and execute.
			if(isInterrupted()) {
				if(tracksCursor != null)
					tracksCursor.close();
				return;
			}
			
			if(job.track != null && job.track.getTrack() != null) {
				// Rewrites track_id to the job's id on the row addressed by both the job's id and
				// the matched track id.
				Uri uri = MusixmatchContract.TracksTable.buildTrackUri(String.valueOf(job.trackId), String.valueOf(job.track.getTrack().getTrackId()));
				ContentValues cv = new ContentValues();
				cv.put("track_id", job.trackId);
				
				if(isInterrupted()) {
					if(tracksCursor != null)
						tracksCursor.close();
					return;
				}
				
				synchronized(LyricsFletcher.lock) {
					context.getContentResolver().update(uri, cv, null, null);
				}
			}
			
			if(job.isVideoMode) {
				TrackVideoList videoList = MxmApplication.getTrackFetcher().getTrackVideos(context, job.track.getTrack().getTrackId(), new MXMTurkey(job.turkey));
				MXMCoreTrackVideo bestVideo = null;
				
				if(videoList != null) {
					bestVideo = videoList.getBestSubtitledVideo();
					if(bestVideo != null) {
						job.videoDuration = bestVideo.getVideoLength() * 1000L;
						
						job.setLabel(bestVideo.getVideoIdentifier());
					}
				}
			}
			
			// Artist info is fetched last, and only when the job asks for it, using the matched
			// track's artist id.
			if(job.isArtistInfo()) {
				AppLogger.info("LyricsFletcher", "Getting ARTIST INFO");
				job.track.fetchArtist(context,  job.track.getTrack().getArtistId(), new MXMTurkey("playing", job.turkey));
			}
		} catch(UnsupportedOperationException e) {
			AppLogger.errorWithThrowable("LyricsFletcher", " UnsupportedOperationException ", e);
		} finally {
			if(tracksCursor != null)
				tracksCursor.close();
		}

        job.execute();
	}
	
	private void fetchCoreTrack(Context context, FletchJob job) {
		if(context == null && job.coreTrack != null)
			return;
		
		// Priority falls back to FOREGROUND when the job has none; the result replaces job.lyrics.
		job.lyrics = MxmApplication.getApi().getLyrics(context, job.coreTrack.getTrackId(), job.coreTrack.getTrackLength(), job.coreTrack.hasSubtitles(), true,
				new MXMTurkey(job.turkey != null ? job.turkey : RequestPriority.FOREGROUND)).getCoreLyrics();
		
	}
	
	private void updateTrackStatus(Context context, FletchJob job, boolean setTrack, String overrideTrack, String overrideArtist, String overrideAlbum, int releaseMode) {
		if(isInterrupted() || context == null)
			return;
		

		// Availability is just current connectivity; when offline, control goes to the else
		// branch.
		job.track.setAvailable(NetworkUtils.isNetworkConnected( context));
		if( job.track.isAvailable()){
			MXMCoreTrack oldCoreTrack = null;
			if(setTrack) {
				try {
					// A clone of the current core track is kept so its fields can be copied back
					// with copyFrom after lookupTrack replaces the track; if cloning fails, the
					// lookup still proceeds.
					oldCoreTrack = (MXMCoreTrack) job.track.getTrack().clone();
				} catch (CloneNotSupportedException cnse) {
					// Proceed without the previous track info.
		    	}
			}

			int explicit = job.track.getTrack().getExplicit();
			job.track.lookupTrack(context, overrideTrack, 
					overrideArtist, 
					overrideAlbum, job.sourceId, job.videoDuration, false, job.artworkUrl, releaseMode, explicit, new MXMTurkey("playing", job.turkey));

			if(job.track.getTrack() != null) {
				// Blank localized names fall back to the job's own title, artist and album.
				if(StringHelper.isBlank(job.track.getTrack().getTrackLocalName()))
					job.track.getTrack().setTrackLocalName(job.trackTitle);
				if(StringHelper.isBlank(job.track.getTrack().getArtistLocalName()))
					job.track.getTrack().setArtistLocalName(job.artistName);
				if(StringHelper.isBlank(job.track.getTrack().getAlbumLocalName()))
					job.track.getTrack().setAlbumLocalName(job.albumName);

		    	if(setTrack && oldCoreTrack != null) {
		    		job.track.getTrack().copyFrom(oldCoreTrack, false);
		    	}
		    	
				if(isInterrupted())
					return;

				ContentValues values = job.track.toContentValues(job.trackId, job.artistId, job.videoDuration, true);
				if(values != null) {

					synchronized(LyricsFletcher.lock) {
						// Upsert: updates the row for both ids, and inserts only when no row was
						// changed.
						if (context.getContentResolver().update(MusixmatchContract.TracksTable.buildTrackUri(String.valueOf(job.trackId), String.valueOf(job.track.getTrack().getTrackId())), values, null, null) <= 0) {
							context.getContentResolver().insert(MusixmatchContract.TracksTable.contentUri, values);
						}
						
						// The artist is cached only when the lookup returned one with success
						// status, inside the same lock.
						if (job.track != null && job.track.getTrackArtist() != null && job.track.getTrackArtist().getStatus().isSuccess()) {
							ArtistCache.getInstance().cacheArtist(context, job.track.getTrackArtist());
						}
					}
				}
			}
		} else {
			// Offline: status 700 is set only when there is no core track or its status is still
			// the default, so a status already set is kept.
			if(job.track.getTrack() == null || job.track.getTrack().getStatusCode().isDefault()) {
				if(job.track.getTrack() != null)
					job.track.getTrack().setStatusCode(StatusCode.fromCode(700));
				if(job.track.getLyrics() != null)
					job.track.getLyrics().setStatusCode(StatusCode.fromCode(700));
			}
		}
	}

	private void fetchVideoTrack(Context context, FletchJob job) {
		if(isInterrupted() || context == null || job == null)
			return;

		if (NetworkUtils.isNetworkConnected(context)) {
			MacroCrowdLyricsHandler macroHandler = null;
			MXMCoreTrackVideo bestVideo = null;
			
			try {
				if(job.isVideoMode) {

					// With no video track id yet, a first macro call by title, artist and album
					// supplies the id and revision used for the video list.
					if(job.videoTrackId <= 0) {
						macroHandler = MxmApplication.getTrackFetcher().fetchMacro(context, 0L, job.trackTitle, job.artistName, job.albumName,
								job.videoDuration, job.sourceId, false, 0, job.revision, null, new MXMTurkey("playing", job.turkey));
						
						if(macroHandler != null && macroHandler.getTrack() != null) {
							job.videoTrackId = macroHandler.getTrack().getTrackId();
							job.revision = macroHandler.getTrack().getExplicit();
						}
					}
					
					if(isInterrupted())
						return;
					
					// videoLength is in seconds; for example, 215 becomes 215000 ms in
					// videoDuration.
					TrackVideoList videoList = MxmApplication.getTrackFetcher().getTrackVideos(context, job.videoTrackId, new MXMTurkey(job.turkey));
					if(videoList != null) {
						bestVideo = videoList.getBestSubtitledVideo();
						if(bestVideo != null)
							job.videoDuration = bestVideo.getVideoLength() * 1000L;
					}
				}

				if(isInterrupted())
					return;

					
				// Second macro call with the resolved id and the video's duration, so the match is
				// made against the video.
				macroHandler = MxmApplication.getTrackFetcher()
						.fetchMacro(
								context, job.videoTrackId, job.trackTitle, job.artistName, job.albumName,
								job.videoDuration, job.sourceId,
								false,
								0, job.revision, null, new MXMTurkey("playing", job.turkey));

				if(macroHandler == null)
					return;

				MXMCoreTrack macroCoreTrack = macroHandler.getTrack();
				
				// Converts back to whole seconds: 215900 ms gives 215.9, which is truncated to
				// 215.
				macroCoreTrack.setTrackLength((int)(job.videoDuration / 1000f));

				AppLogger.info("LyricsFletcher", "Duration form video is: " + job.videoDuration);		
				
				if(bestVideo != null)
					macroCoreTrack.setVideo(bestVideo);

				// Job names are replaced by the matched names; the original* fields still hold the
				// requested ones.
				job.artistName = macroCoreTrack.getArtistName();
				job.trackTitle = macroCoreTrack.getTrackName();
				job.albumName = macroCoreTrack.getAlbumName();
				
				if ((macroCoreTrack == null) || !macroCoreTrack.isStatusOk())
					return;

				// When the macro result is false, a new MXMCoreLyrics built with 404 is used
				// instead.
				MXMCoreLyrics macroCoreLyrics = macroHandler.getBooleanResult() ? macroHandler.getLyrics() : new MXMCoreLyrics(404);

				ModelTrack modelTrack = new ModelTrack();
				modelTrack.setTrack(macroCoreTrack);
				modelTrack.setLyrics(macroCoreLyrics);
				job.setTrack(modelTrack);
				
				ContentValues values = job.track.toContentValues(job.trackId, job.artistId, job.videoDuration, true);
				
				if(values != null) {
					synchronized(LyricsFletcher.lock) {
						if (context.getContentResolver().update(MusixmatchContract.TracksTable.buildTrackUri(null, String.valueOf(job.track.getTrack().getTrackId())), values, null, null) <= 0) {
							context.getContentResolver().insert(MusixmatchContract.TracksTable.contentUri, values);
						}

						if (job.track != null && job.track.getTrackArtist() != null && job.track.getTrackArtist().getStatus().isSuccess()) {
							ArtistCache.getInstance().cacheArtist(context, job.track.getTrackArtist());
						}
					}
				}
			} catch (Exception e) {
				// Any error is logged and ends the video fetch; fletchNow still calls execute
				// afterwards.
				AppLogger.warnWithThrowable("LyricsFletcher", "Problem with macro!", e);
				return;
			}
			
			// Reached only after setTrack ran above, so job.getTrack() is the new ModelTrack.
			if(job.getTrack().getTrack() != null) {
				if(StringHelper.isBlank(job.getTrack().getTrack().getTrackLocalName()))
					job.getTrack().getTrack().setTrackLocalName(job.trackTitle);
				if(StringHelper.isBlank(job.getTrack().getTrack().getArtistLocalName()))
					job.getTrack().getTrack().setArtistLocalName(job.artistName);
				if(StringHelper.isBlank(job.getTrack().getTrack().getAlbumLocalName()))
					job.getTrack().getTrack().setAlbumLocalName(job.albumName);
				
				if(isInterrupted())
					return;
			}
		} else {
			// Offline: as in updateTrackStatus, status 700 is applied only when the job has a
			// track whose core track is missing or still has the default status.
			if(job.getTrack() != null && (job.getTrack().getTrack() == null || job.getTrack().getTrack().getStatusCode().isDefault())) {
				if(job.getTrack().getTrack() != null)
					job.getTrack().getTrack().setStatusCode(StatusCode.fromCode(700));
				if(job.getTrack().getLyrics() != null)
					job.getTrack().getLyrics().setStatusCode(StatusCode.fromCode(700));
			}
		}
	}
}
