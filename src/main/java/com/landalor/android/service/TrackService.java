/*
 * Handles a background "missing lyrics" intent by posting lyrics feedback through the user
 * session, and offers static helpers that build a ModelTrack from the content provider's tracks
 * table. Both loaders query the table, fill the model from the first row and call checkCacheState.
 * If that call asks for a refresh, or no row was found, they refresh over the network and write
 * the result back through saveTrack. refreshTrack uses the model's lookupTrack, while
 * refreshTrackById uses the session's fetchMacro. When detail is requested for a successful track
 * with no usable artist, the artist is taken from ArtistCache.
 */
package com.landalor.android.service;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.landalor.android.core.api.config.StatusCode;
import com.landalor.android.model.MXMCoreArtist;
import com.landalor.android.model.MXMCoreTrack;
import com.landalor.android.model.MXMTurkey;
import com.landalor.android.model.ModelTrack;
import com.landalor.android.ui.fragment.mymusic.TrackEntry;

import java.util.HashMap;

import app.ui.ArtistCache;
import app.ui.AppLogger;
import app.ui.MacroCrowdLyricsHandler;
import app.ui.MusixmatchContract;
import app.ui.MxmApplication;
import app.ui.NetworkUtils;
import app.ui.RatingHelper;
import app.ui.RefreshReason;

public class TrackService extends IntentService {

	/**
	 * Each action and extra key is prefixed with the application package name, so senders must use
	 * these constants rather than bare strings.
	 */
	public static final String ACTION_MISSING_LYRICS =
			MxmApplication.getAppPackageName() + ".TrackService.ACTION_MISSING_LYRICS";
			
	public static final String EXTRA_LOAD_FROM_DB =
			MxmApplication.getAppPackageName() + ".TrackService.EXTRA_LOAD_FROM_DB";
			
	public static final String EXTRA_TRACK_ID =
			MxmApplication.getAppPackageName() + ".TrackService.EXTRA_TRACK_ID";
			
	public static final String EXTRA_SPOTIFY_ID =
			MxmApplication.getAppPackageName() + ".TrackService.EXTRA_SPOTIFY_ID";			
	
	public static final String EXTRA_TRACK_NAME =
			MxmApplication.getAppPackageName() + ".TrackService.EXTRA_TRACK_NAME";		
	
	public static final String EXTRA_ALBUM_NAME =
			MxmApplication.getAppPackageName() + ".TrackService.EXTRA_ALBUM_NAME";
	
	public static final String EXTRA_ARTIST_NAME =
			MxmApplication.getAppPackageName() + ".TrackService.EXTRA_ARTIST_NAME";			
	
	public static final String ACTION_MACRO_SEARCH_RESULT =
			MxmApplication.getAppPackageName() + ".TrackService.ACTION_MACRO_SEARCH_RESULT";	

	public TrackService() {
		super("TrackService");
	}	

	@Override
	protected void onHandleIntent(Intent intent) {
		// An intent with no action is dropped without doing anything.
		if(intent != null && intent.getAction() != null)
		{
			final String action = intent.getAction();

			if (ACTION_MISSING_LYRICS.equals(action)) {
				// A missing id reads as -1, and only positive ids lead to a feedback post.
				long trackId = intent.getLongExtra(EXTRA_TRACK_ID, -1);
				
				if(trackId > 0)	
				{
					// This extra is read under a literal key rather than one of the constants
					// above.
					MXMTurkey turkey = intent.getParcelableExtra("MXMTurkey.EXTRA_OBJECT");
					
					MxmApplication.getUserSession().postLyricsFeedback(getApplicationContext(),
							trackId, 
							intent.getStringExtra(EXTRA_TRACK_NAME),
							intent.getStringExtra(EXTRA_ARTIST_NAME),
							intent.getStringExtra(EXTRA_ALBUM_NAME),
							turkey);			
				}
			} 			
		}
	}

	/**
	 * Runs on the caller's thread and does not catch exceptions, unlike getModelTrack; the finally
	 * block only closes the cursor. When useLookup is false the cursor stays null, so the track is
	 * always refreshed and saved.
	 */
	public static ModelTrack loadTrack(Context context, TrackEntry track, boolean useLookup, boolean detail, String reason, MXMTurkey turkey) {
		ModelTrack finalTrack = null;
		Cursor cursor = null;

		try {
		if (useLookup ) {
			// The second id in the URI is -1, so this lookup matches on the entry's local track id
			// only.
			cursor = context.getContentResolver().query(
					MusixmatchContract.TracksTable.buildTrackUri(String.valueOf(track.getTrackId()), String.valueOf(-1)),
					ModelTrack.TrackColumns.projection,
					null,
					null,
					"tracks.track_id DESC");
		}

		finalTrack = new ModelTrack();

		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			finalTrack.fillFromCursor(cursor);
			
			// A reason other than NONE triggers a refresh. saveTrack receives true as its isDetail
			// flag only when the reason is TIMEOUT.
			final RefreshReason refreshReason = finalTrack.checkCacheState(reason);
			if(!refreshReason.equals(RefreshReason.NONE))
			{
				finalTrack = refreshTrack(true, context, finalTrack, track, detail, turkey);
				saveTrack(context, finalTrack, track, RefreshReason.TIMEOUT.equals(refreshReason), -1);
			}
			
			// The artist is fetched only when detail is requested, the track status succeeded, and
			// the artist is missing or failed. turkey is dereferenced on this path, so it must not
			// be null.
			if(detail && finalTrack.getTrackStatusCodeOrNull() != null 
					&& finalTrack.getTrackStatusCodeOrNull().getStatusCode().isSuccess()
					&& (finalTrack.getArtist() == null || !finalTrack.getArtist().getStatus().isSuccess()))
			{
				final MXMCoreArtist artist = ArtistCache.getInstance().getArtist(context, 
						finalTrack.getTrackStatusCodeOrNull().getArtistId(),
						-1L,
						turkey.getSource());
				
				if(artist != null && artist.getStatus().isSuccess())
				{
					finalTrack.setArtist(artist);
				}
			}			
		} else {									
			// With no stored row, the refresh starts with no snapshot to restore (haveTrack is
			// false). The result is saved with isDetail set to true.
			finalTrack = refreshTrack(false, context, finalTrack, track, detail, turkey);
			saveTrack(context, finalTrack, track, true, -1);
		}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return finalTrack;		
	}
	
	/**
	 * Returns null when context is null. Any exception is printed and swallowed, so the result may
	 * be null if the failure came before the model was created, or a partly refreshed model if it
	 * came later.
	 */
	public static ModelTrack getModelTrack(Context context, final long trackId, long localTrackId, TrackEntry track, boolean useLookup, boolean detail, String reason, MXMTurkey turkey) {
		ModelTrack finalTrack = null;
		
		if(context == null)
		{
			AppLogger.warn("TrackService", "Unable to get modelTrack, context is null!!!");
			return null;
		}
		
		Cursor cursor = null;

		try {			
			// Prefers a lookup by ids: the entry's track id (or -1 without an entry) paired with
			// trackId. It falls back to the row keyed by localTrackId only when neither of those
			// ids is positive.
			if (useLookup && (trackId > 0 || (track != null && track.getTrackId() > 0))) {
				long tid = -1;
				
				if(track != null)
				{
					tid = track.getTrackId();
				}
				
				cursor = context.getContentResolver().query(
						MusixmatchContract.TracksTable.buildTrackUri(String.valueOf(tid), String.valueOf(trackId)),
						ModelTrack.TrackColumns.projection,
						null,
						null,
						"tracks.track_id DESC");
			} else if(useLookup && localTrackId > 0) {
				cursor = context.getContentResolver().query(
						ContentUris.withAppendedId(MusixmatchContract.TracksTable.contentUri, localTrackId),
						ModelTrack.TrackColumns.projection,
						null,
						null,
						"tracks.track_id DESC");
			}

			finalTrack = new ModelTrack();

			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				finalTrack.fillFromCursor(cursor);			
				
				final RefreshReason refreshReason = finalTrack.checkCacheState(reason);
				if(!refreshReason.equals(RefreshReason.NONE))
				{
					finalTrack = refreshTrackById(true, context, finalTrack, trackId, track, detail, turkey);
					saveTrack(context, finalTrack, track, RefreshReason.TIMEOUT.equals(refreshReason), localTrackId);
				}

				
				if(detail && finalTrack.getTrackStatusCodeOrNull() != null && finalTrack.getTrackStatusCodeOrNull().getStatusCode().isSuccess()
						&& (finalTrack.getArtist() == null || !finalTrack.getArtist().getStatus().isSuccess()))
				{
					final MXMCoreArtist artist = ArtistCache.getInstance().getArtist(context,
							finalTrack.getTrackStatusCodeOrNull().getArtistId(),
							-1L,
							turkey.getSource());
					
					if(artist != null && artist.getStatus().isSuccess())
					{
						finalTrack.setArtist(artist);
					}
				}			
			} else {				

				finalTrack = refreshTrackById(false, context, finalTrack, trackId, track, detail, turkey);
				// A model that was not found is saved with isDetail set to false, which differs
				// from loadTrack's true.
				saveTrack(context, finalTrack, track, false, localTrackId);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{			
			if (cursor!= null)
			{
				cursor.close(); 
			}
		}

		return finalTrack;		
	}

	/**
	 * When the network is down, the model is returned untouched. Otherwise it is looked up again
	 * by the entry's tags, and the stored core track fields are layered back on top of the result.
	 */
	private static ModelTrack refreshTrack(boolean haveTrack, Context context, ModelTrack finalTrack, TrackEntry track,
			boolean detail, MXMTurkey turkey) {
		if (NetworkUtils.isNetworkConnected(context)) {
			
			MXMCoreTrack preCopy = null;
			if(haveTrack)
			{
				try {
					// A failed clone leaves preCopy null, and the final copyFrom restore is then
					// skipped.
					preCopy = (MXMCoreTrack) finalTrack.getTrackStatusCodeOrNull().clone();
				} catch (CloneNotSupportedException exception) {					
				}
			}
			
			ModelTrack premodel= (ModelTrack)finalTrack.clone();
			String title = track == null ? null : track.getTitle(),
					artist = track == null ? null : track.getArtist(),
					album = track == null ? null : track.getAlbum(),
					albumArtist = track == null ? null : track.getAlbumArtist(),
					filepath = track == null ? null : track.getPath();
			long duration = track == null ? -1 : track.getDuration();
			
			// The attributes are built but not passed to the lookup
			HashMap<String, Object> trackAttributes = null;
			if(track != null && track.hasExternalId() && !TextUtils.isEmpty(track.getExternalId()))
			{
				trackAttributes = new HashMap<String, Object>();
				trackAttributes.put("track_spotify_id", track.getExternalId());
			}
			
			// premodel must be taken before this call, because lookupTrack changes finalTrack in
			// place.
			finalTrack.lookupTrack(context, title, artist, album, albumArtist, duration, detail, filepath, 404, finalTrack.getTrackStatusCodeOrNull().getExplicit(), turkey);
			
			// If the old model had a vanity id and the new result lost it, the lookup is retried
			// with the local names from the new result. The retry happens only when that title
			// differs from the entry's title.
			if(premodel != null && hasVanityId(premodel.getTrackStatusCodeOrNull()) && !hasVanityId(finalTrack.getTrackStatusCodeOrNull()))
			{
				String preTitle = finalTrack.getTrackStatusCodeOrNull().getTrackLocalName();
				String preArtist = finalTrack.getTrackStatusCodeOrNull().getArtistLocalName();
				String preAlbum = finalTrack.getTrackStatusCodeOrNull().getAlbumLocalName();
				
				if(!TextUtils.isEmpty(preTitle) && !preTitle.equals(track.getTitle()))
				{
					finalTrack.lookupTrack(context, preTitle, preArtist, 
							preAlbum, track.getAlbumArtist(), track.getDuration(), detail, track.getPath(), 404,
							finalTrack.getTrackStatusCodeOrNull().getExplicit(), turkey);
				}
			}
			// If the vanity id is still missing after the retry, the whole pre-lookup model is
			// restored.
			if(premodel != null && hasVanityId(premodel.getTrackStatusCodeOrNull()) && !hasVanityId(finalTrack.getTrackStatusCodeOrNull())){
				finalTrack=premodel;
			}
			
			if(finalTrack.hasLyrics() && StatusCode.isSuccess(finalTrack.getLyricsStatusCode()))
			{
				RatingHelper.incrementLyricsCount(context);
			}
			
			// preCopy's fields are copied back onto the refreshed core track with the flag false.
			if((finalTrack.getTrackStatusCodeOrNull() != null) && (preCopy != null))
			{
				finalTrack.getTrackStatusCodeOrNull().copyFrom(preCopy, false);
			}
		}
		
		return finalTrack;
	}
	
	/**
	 * Like refreshTrack, but fetches by server trackId through fetchMacro, and passes the
	 * attribute map, which holds the external id when the entry has one.
	 */
	private static ModelTrack refreshTrackById( boolean haveTrack, Context context,
			ModelTrack finalTrack,long trackId,TrackEntry track,boolean detail, MXMTurkey turkey) {
		if (NetworkUtils.isNetworkConnected(context)) {
			
			MXMCoreTrack preCopy = null;
			if(haveTrack)
			{
				try {
					preCopy = (MXMCoreTrack) finalTrack.getTrackStatusCodeOrNull().clone();
				} catch (CloneNotSupportedException exception) {					
				}
			}

			String title = track == null ? null : track.getTitle(),
					artist = track == null ? null : track.getArtist(),
					album = track == null ? null : track.getAlbum(),
					albumArtist = track == null ? null : track.getAlbumArtist();
			    long duration = track == null ? -1 : track.getDuration();
			    
			   
			    HashMap<String, Object> trackAttributes = null;
			    if(track != null && track.hasExternalId() && !TextUtils.isEmpty(track.getExternalId()))
			    {
			    	trackAttributes = new HashMap<String, Object>();
					trackAttributes.put("track_spotify_id", track.getExternalId());
			    }

			MacroCrowdLyricsHandler handler = MxmApplication.getUserSession().fetchMacro(context, trackId,
					title,artist, album, duration, albumArtist, detail, 0, finalTrack.getTrackStatusCodeOrNull().getExplicit(), trackAttributes, turkey);
			
			if((finalTrack != null) && 
					hasVanityId(finalTrack.getTrackStatusCodeOrNull()))
			{
				// The retry uses the stored model's local names, and only when the first fetch
				// failed and that title differs from the entry's title.
				if(!handler.getTrack().getStatusCode().isSuccess())
				{
					String preTitle = finalTrack.getTrackStatusCodeOrNull().getTrackLocalName();
					String preArtist = finalTrack.getTrackStatusCodeOrNull().getArtistLocalName();
					String preAlbum = finalTrack.getTrackStatusCodeOrNull().getAlbumLocalName();
					
					if(!TextUtils.isEmpty(preTitle) && !preTitle.equals(title))
					{
						handler = MxmApplication.getUserSession().fetchMacro(context, trackId, preTitle, preArtist, preAlbum, duration, albumArtist, detail, 0,
								finalTrack.getTrackStatusCodeOrNull().getExplicit(), trackAttributes, turkey);					  					
					}
				}
			}
			
			// When a model with a vanity id still gets a failed fetch, its existing track, snippet
			// and crowd lyrics are kept. Otherwise all three are replaced from the handler.
			if((finalTrack != null) && hasVanityId(finalTrack.getTrackStatusCodeOrNull()) 
					&& !handler.getTrack().getStatusCode().isSuccess())
			{
				//ignore.
			}
			else
			{
				finalTrack.setTrack(handler.getTrack());
				finalTrack.setSnippet(handler.getSnippet());
				finalTrack.setCrowdLyrics(handler.getCrowdLyrics());				
			}
			if(finalTrack.hasLyrics() && StatusCode.isSuccess(finalTrack.getLyricsStatusCode()))
			{
				RatingHelper.incrementLyricsCount(context);
			}
			
			if((finalTrack.getTrackStatusCodeOrNull() != null) && (preCopy != null))
			{
				finalTrack.getTrackStatusCodeOrNull().copyFrom(preCopy, false);
			}
		}
		
		return finalTrack;
	}
	
	
	/**
	 * Writes the model in up to three steps: an update keyed by the entry's track id and the
	 * model's server track id, then an update by localTrackId, then an insert. Returns false
	 * when toContentValues returns null. Otherwise returns true if a row was updated or the insert
	 * returned a URI.
	 */
	private static boolean saveTrack(Context context, ModelTrack track, TrackEntry track2,
			boolean isDetail, long localTrackId) {
		
		// oldId is the server track id, which the URI's second id matches (track_mxm_id), so a
		// refreshed track replaces its stored row. It is taken only from a successful track;
		// otherwise it stays -1.
		long oldId = -1;
			
		if((track != null) && (track.getTrackStatusCodeOrNull() != null) 
				&& track.getTrackStatusCodeOrNull().getStatusCode().isSuccess())
		{
			oldId = track.getTrackStatusCodeOrNull().getTrackId();
		}
		
		// The entry's local artist and track ids are written onto the core track before it is
		// converted to content values.
		if(track2 != null)
		{
			track.getTrackStatusCodeOrNull().setLocalArtistIdRaw(track2.getArtistId());
			track.getTrackStatusCodeOrNull().setLocalTrackId(track2.getTrackId());
		}		

		AppLogger.info("TrackService", "save");
		// Each entry field defaults to -1 when there is no entry.
		ContentValues values = track.toContentValues(track2 == null ? -1 : track2.getTrackId(),
				track2 == null ? -1 : track2.getArtistId(),
				track2 == null ? -1 : track2.getDuration(), isDetail);

		if(values == null)
			return false;

		long tid = -1;
		if (track2 != null) {
			tid = track2.getTrackId();
		}
		int rv = context.getContentResolver().update(
				MusixmatchContract.TracksTable.buildTrackUri(String.valueOf(tid), String.valueOf(oldId)),				
				values,
				null,
				null);
		
		// The update by localTrackId runs only when the id-pair update matched nothing. loadTrack
		// passes -1 as localTrackId, and any exception leaves rv at 0.
		if(rv == 0)
		{
			try
			{
				rv = context.getContentResolver().update(ContentUris.withAppendedId(MusixmatchContract.TracksTable.contentUri, localTrackId),				
						values,
						null,
						null);
			}
			catch(Exception exception)
			{
				exception.printStackTrace();
			}
		}
		
		// A zero or negative count falls through to an insert.
		if(rv <= 0) {
			 return context.getContentResolver().insert(MusixmatchContract.TracksTable.contentUri, values) != null;
		}else{
			return true;
		}
	}

	/** Whether the track carries a common track vanity id. */
	private static boolean hasVanityId(MXMCoreTrack track) {
		// A null track counts as having no vanity id.
		return track != null && !TextUtils.isEmpty(track.getCommonTrackVanityId());
	}
}
