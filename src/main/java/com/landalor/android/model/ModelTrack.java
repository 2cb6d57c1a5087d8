/*
 * Holds one track with its artist, lyrics, snippet, crowd lyrics and translation, filled from a
 * remote API, from a content provider cursor or from a Parcel. fetchTrack is the remote entry
 * point: its confidence code picks how it calls fetchMacro, and it may fall back to matchTrack,
 * which fingerprints a local file and calls fetchMacro again with the recognized names. fetchMacro
 * overwrites the shared track, artist, snippet, lyrics and translation fields, and successful
 * paths end in loadStarred reading the starred flag from the tracks table. toContentValues and
 * fillFromCursor convert between these fields and table rows, with fillFromCursor reading by
 * TrackColumns.projection index.
 */
package com.landalor.android.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.landalor.android.core.api.config.StatusCode;
import com.landalor.android.model.store.MXMCoreStoreElement;

import java.util.HashMap;
import java.util.List;

import app.ui.AmazonStoreFinder;
import app.ui.ArtistCache;
import app.ui.ConfigManager;
import app.ui.AppLogger;
import app.ui.LongValues;
import app.ui.MacroCrowdLyricsHandler;
import app.ui.MacroTrackHandler;
import app.ui.MusicHelper;
import app.ui.MusixmatchContract;
import app.ui.MxmApplication;
import app.ui.RequestPriority;
import app.ui.SpotifyHelper;
import app.ui.TranslationsHelper;
import app.ui.StringHelper;
import app.ui.TrackCursorMapper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe ModelTrack. Mantiene le informazioni relative al Track.
 */
public class ModelTrack extends MXMCoreModelTrack {
	
	public MXMCoreTrack getTrack() {
		return track;
	}
	
	public MXMCoreArtist getModelArtist() {
		return getArtist();
	}

	/**
	 * The track of this model, under the names the screens use for it (same as getTrack()).
	 */
	public MXMCoreTrack initFields() {
		return track;
	}

	/**
	 * Returns the track object itself, the same result as getTrack().
	 */
	public MXMCoreTrack getTrackStatusCodeOrNull() {
		return track;
	}

	/**
	 * The artist of this model (same as getArtist()).
	 */
	public MXMCoreArtist getTrackArtist() {
		return getArtist();
	}

	/**
	 * Queries the tracks provider by this track's ID and copies the first row's starred flag and
	 * timestamp into the track. An empty result leaves the track's starred values as they were,
	 * while a null cursor sets them to 0 and 0. The track must be non-null.
	 */
	private void loadStarred(Context ctx) {
		Cursor c;
		c = ctx.getContentResolver().query(MusixmatchContract.TracksTable.buildTrackUri(null, String.valueOf(track.getTrackId())),
				new String[]{"track_starred","track_starred_timestamp"}, null, null, null);
		if (c!=null) {
			try {
				if (c.moveToFirst()) {
					track.setStarred(c.getInt(0), c.getLong(1));
				}
			} finally {
				c.close();
			}
		}else{
			track.setStarred(0, 0);
		}
	}

	/**
	 * Fallback for fetchTrack: resolves the content URI to a file path and fingerprints the file.
	 * A generic error maps to 404, not-found-from-file-id to 905 and a service timeout to 701. A
	 * successful recognition tags the tracker with "fileid" and looks the track up again by the
	 * recognized names.
	 */
	private void matchTrack(Context ctx, long artistId, long duration, String fpUri, String language, int prefLanguage, HashMap<String, Object> payload, MXMTurkey tracker) {
		MXMFingerprint fp = null;
		String filePath = MusicHelper.getFilePathFromUri(ctx, Uri.parse(fpUri));
			 if(TextUtils.isEmpty(filePath)){
				 track = new MXMCoreTrack(404);
			  }
		try {
			 fp = MusicHelper.recognizeFile(ctx,filePath,true).getFingerprint();
		}catch(InterruptedException ie) {
			AppLogger.errorWithThrowable(TAG, "getMatchingTrack: InterruptedException -> "+ie.getMessage(), ie);
			track = new MXMCoreTrack(703);
		} 
		if (fp!=null) {
			if (fp.getStatus().isGenericError()) {
				track = new MXMCoreTrack(404);
			}else if (fp.getStatus().isNotFoundFromFileId()) {
				track = new MXMCoreTrack(905);
			}else if (fp.getStatus().isServiceTimeout()) {
				track = new MXMCoreTrack(701);
			}else{
				tracker.addTag("fileid");
				MacroTrackHandler handler = 
						fetchMacro(ctx, artistId, fp.getTrackName(), fp.getArtistName(), 
								fp.getAlbumName(), language, duration, true, 0, prefLanguage, fp.getTrackGnId(),payload, tracker);
				// If the second lookup still finds nothing, the track is marked 904 and given the
				// fingerprint's names; fetchTrack's 904 branch later queries with exactly these
				// stored names.
				if (handler != null) {
					if (handler.getTrack().getStatusCode().isNotFound()) {
						track.setStatusCode(StatusCode.fromCode(904));
						track.setAlbumName(fp.getAlbumName());
						track.setTrackName(fp.getTrackName());
						track.setArtistName(fp.getArtistName());
					}
				}
				// In this branch the local names always take the fingerprint's names, whether or
				// not the lookup matched.
				track.setTrackLocalName(fp.getTrackName());
				track.setAlbumLocalName(fp.getAlbumName());
				track.setArtistLocalName(fp.getArtistName());
			}

		}
	}
	/**
	 * Merges the payload (plus gn_track_id when given) into the API parameters and copies the
	 * returned snippet, track and artist into this model first. For a missing or not-found track
	 * it returns right there, leaving lyrics untouched. It returns null when the API returns null
	 * or anything throws, and callers treat that as a failed lookup.
	 */
	private MacroTrackHandler fetchMacro(Context ctx, long artistId, String trackName, String artistName, String albumName,
			String language, long duration, boolean filters,int confidence, int prefLanguage, String gnId,HashMap<String, Object> payload,
			MXMTurkey tracker) {
		try {
			HashMap<String,Object> params = new HashMap<String,Object>();
        	// The payload is copied into a new map, so this code adds gn_track_id without touching
        	// the caller's map.
        	if (payload != null)
        		params.putAll(payload);
        	if (!TextUtils.isEmpty(gnId)) {
        		params.put("gn_track_id", gnId);
        	}
        	MacroCrowdLyricsHandler track = MxmApplication.getApi().getMacroLyricsWithParams(ctx, artistId, trackName, artistName, albumName, 
        			duration, language, filters, confidence, prefLanguage, params, tracker);
        	if (track == null) {
        		return null;
        	}
			
			snippet = track.getSnippet();
			this.track = track.getTrack();
			artist = track.getArtist();
			if (this.track==null || this.track.getStatusCode().isNotFound()){
				return track;
			}
    		// When the result flag is false, lyrics become a 404 entry, but crowd lyrics are still
    		// taken.
    		if (track.getBooleanResult()) {
    			lyrics = track.getLyrics();
    			crowdLyrics = track.getCrowdLyrics();
    			// A translation is requested only when a current language is set, the track lists
    			// translations, that language differs from the source and a translation for it
    			// exists; with source "en", current "it" and an "it" translation listed, the extra
    			// request runs.
    			if (!TextUtils.isEmpty(TranslationsHelper.getCurrentLanguage(ctx)) && 
    				this.track.getTranslations() != null &&
    				!TextUtils.equals (this.track.getTranslations().getSourceLanguage(), TranslationsHelper.getCurrentLanguage(ctx)) &&
    				TranslationsHelper.hasTranslation(this.track.getTranslations(),TranslationsHelper.getCurrentLanguage(ctx))) {
    				MXMCoreTranslation coreTranslation = MxmApplication.getApi().getTranslationsWithFlag(ctx, this.track.getTrackId(), 
    								TranslationsHelper.getCurrentLanguage(ctx), filters, new MXMTurkey("playing", RequestPriority.FOREGROUND)).getData();
    				translation = new MXMTranslation(coreTranslation);
        		}
    		}else{
    			this.lyrics = new MXMCoreLyrics(404);
    			crowdLyrics = track.getCrowdLyrics();
    		}
			// this.track was already checked non-null above, and loadStarred needs its ID.
			if (getTrack()!=null) {
				loadStarred(ctx);
			}
			return track;
		}catch(Exception e){
			AppLogger.errorWithThrowable(TAG, "Problem with macro!",e);
		}
		return null;
	}
	/**
	 * Same as fetchTrack with no payload.
	 */
	public MXMCoreTrack lookupTrack(Context ctx, String trackName,
			String artistName, String albumName, String language, long duration,
			boolean filters,String uri, int confidence,int prefLanguage, MXMTurkey tracker) {
		return fetchTrack(ctx, trackName, artistName,
				albumName,language,duration, filters, uri, confidence, prefLanguage, null, tracker);
	}
	
	/**
	 * Keeps the current track when it exists, its ID is not negative and confidence is a success
	 * code. Otherwise confidence picks the path: 905 retries the given names with the configured
	 * minimum confidence, and 904 retries with confidence 0 using the names stored on the current
	 * track. Any other code does a plain lookup that may fall back to fingerprinting. With no
	 * Context it returns the current track without doing any work.
	 */
	public MXMCoreTrack fetchTrack(Context ctx, String trackName,
			String artistName, String albumName, String language, long duration,
			boolean filters,String uri, int confidence,int prefLanguage, HashMap<String,Object> payload, MXMTurkey tracker) {
		long beginTime = System.currentTimeMillis();
    	AppLogger.info(TAG, "doInBackground prima di getTrack -> "+(System.currentTimeMillis()-beginTime));
        	
		if (ctx == null)
			return  getTrack();
        long artistId    = -1;
        
        // The current track's ID is passed on as artistId; it stays -1 when there is no track.
        if (track != null)
        	artistId = track.getTrackId();
        
        // For example, an existing track with ID 42 and a success confidence goes straight to
        // loadStarred, while a null track or ID -1 forces a lookup.
        if (track == null || !StatusCode.isSuccess(confidence)||(track!=null && track.getTrackId()<0)) {
			if (confidence == 905) {
				if (fetchMacro(ctx, artistId, trackName, artistName,
						albumName, language, duration, filters, ((Integer) ConfigManager.getValue("mxm_api_min_confidence")).intValue(), prefLanguage, null, payload, tracker) == null) {
					return getTrack();
				}
				// A not-found result is relabeled with the requested code, so a 905 lookup that
				// finds nothing keeps status 905.
				if (getTrack().getStatusCode().isNotFound()) {
					getTrack().setStatusCode(StatusCode.fromCode(confidence));
				}
				return getTrack();
			}else if (confidence == 904) {
				// The current track must be non-null here, because its stored names form the
				// query.
				if (fetchMacro(ctx, artistId, getTrack().getTrackName(), getTrack().getArtistName(),
						getTrack().getAlbumName(), language, duration, filters, 0, prefLanguage ,  null,payload, tracker) == null) {
					return getTrack();
				}
				// Unlike the 905 branch, this one falls through to loadStarred below.
				if (getTrack().getStatusCode().isNotFound()) {
					getTrack().setStatusCode(StatusCode.fromCode(confidence));
				}
			} else {
	        	MacroTrackHandler handler = fetchMacro(ctx, artistId, trackName, artistName,
	        			 			albumName, language,duration, filters, 0, prefLanguage,null, payload, tracker);
        		// A found result returns at once; fetchMacro has already run loadStarred on that
        		// path.
        		if (handler != null && !handler.getStatusCode().isNotFound() && !handler.getTrack().getStatusCode().isNotFound())
        			return getTrack();	
				// When isSpotifyEnabled() is true, the not-found result is kept and execution
				// continues to loadStarred. Otherwise, with no music-ID service the handler's
				// track (or a 703 track if the call failed) is returned, and with one matchTrack
				// fingerprints the file at uri.
				if (!SpotifyHelper.isSpotifyEnabled())  {
					if (!ConfigManager.hasMusicIdService()) {
						if (handler == null) {
							this.track = new MXMCoreTrack(703);
						}else{
							this.track = handler.getTrack();
						}
						return getTrack();
					}
					matchTrack(ctx,artistId,duration,uri,language,prefLanguage, payload, tracker);
				}
			}
	        
        }
        // Every path that reaches here refreshes the starred flag from the local table.
        if (this.getTrack()!=null) {
			loadStarred(ctx);
		}
        return getTrack();
	}

	/**
	 * Replaces the artist with the result from ArtistCache, then returns it through
	 * getModelArtist.
	 */
	public MXMCoreArtist fetchArtist(Context ctx, long artistId, MXMTurkey tracker) {
		artist = ArtistCache.getInstance()
				.fetchArtist(ctx, artistId, tracker);
		return getModelArtist();
	}

	/**
	 * Loads only the snippet, and only for a track whose status is success; otherwise nothing
	 * changes.
	 */
	public void fetchLyrics(Context ctx, MXMTurkey tracker) {
			if (track!=null && getTrack().getStatusCode().isSuccess()) {
				snippet = MxmApplication.getApi().getTrackSnippet(ctx, getTrack().getTrackId(), tracker).getCoreSnippet();
			}
	}
	/**
	 * Names come from a valid track first, then from the fingerprint, else all null. Then the
	 * first element of each list in storeElements is added.
	 */
	public AmazonStoreFinder buildSearchParams(Context ctx, MXMFingerprint fp) {
		AmazonStoreFinder params;
		if (getTrack()!=null && getTrack().isValid() ) {
			params = new AmazonStoreFinder(getTrack().getTrackName(), getTrack().getArtistName(),getTrack().getAlbumName());
		}else if (fp!=null) {
			params = new AmazonStoreFinder(fp.getTrackName(),fp.getArtistName(),fp.getAlbumName());
		}else{
			params = new AmazonStoreFinder(null, null, null);
		}
		if (storeElements!=null && storeElements.size()>0) {
			for (List<MXMCoreStoreElement> listInfo:storeElements.values()) {
					params.addElement(listInfo.get(0));
			}
		}
		return params;
	}
	
	/**
	 * Reads a row laid out as TrackColumns.projection, by column index, into the track, lyrics,
	 * translation and artist; the cursor must already sit on a row. lastUpdate takes column 18,
	 * track_ttl.
	 */
	public void fillFromCursor(Cursor cursor ) {
		
		lastUpdate = cursor.getLong(18);
		if (track == null)
			track = new MXMCoreTrack();
		TrackCursorMapper.fillTrackFromCursor(this.track, cursor);

		// The projection has 50 columns, so a translation is built only when the cursor carries at
		// least two columns beyond it.
		if (cursor.getColumnCount()>51) {
			translation =new MXMTranslation(cursor);
		}
		// Lyrics are rebuilt when the lyrics ID in column 13 is above 0, the has-subtitle flag in
		// column 25 is 1, or the track is instrumental. An instrumental row with lyrics ID 0 still
		// gets a 200 lyrics object; a row meeting none of these gets a 404 one.
		if (cursor.getLong(13)>0 || cursor.getInt(25)==1 || track.getInstrumental()==1 ) {
			if (lyrics==null)
				lyrics = new MXMCoreLyrics();
			lyrics.setStatusCode(StatusCode.fromCode(200));
			lyrics.setBody(cursor.getString(12));
			lyrics.setLyricsId(cursor.getLong(13));
			lyrics.setCopyright(cursor.getString(14));
			lyrics.setScriptTrackingUrl(cursor.getString(15));
			lyrics.setHtmlTrackingUrl(cursor.getString(27));
			lyrics.setRestricted(cursor.getInt(26));
			lyrics.setPixelTrackingUrl(cursor.getString(32));
			lyrics.setCanEdit(cursor.getInt(35) == 1 ? true : false);
			lyrics.setVerified(cursor.getInt(36) == 1 ? true : false);
			lyrics.setLocked(cursor.getInt(40) == 1 ? true : false);
			lyrics.setSubtitleLength(cursor.getInt(42));
			// Every lyrics object read from a row is flagged true.
			lyrics.setFlagged(true);
			lyrics.setLanguage(cursor.getString(45));
			// Each crowd user is parsed on its own, so a null or malformed JSON column only logs a
			// warning and skips that user while the others still load.
			try {
				lyrics.setLyricsUser(new MXMCrowdUser(new JSONObject(cursor.getString(43)),"user"));
			}catch(Exception e) {
				AppLogger.warnWithThrowable(TAG, "Unable to read crowd user for lyrics",e);
			}
			try {
				lyrics.setSubtitleUser(new MXMCrowdUser(new JSONObject(cursor.getString(44)),"user"));
			}catch(Exception e) {
				AppLogger.warnWithThrowable(TAG, "Unable to read crowd subtitle user for lyrics",e);
			}
			try {
				lyrics.setVerifiedUser(new MXMCrowdUser(new JSONObject(cursor.getString(49)),"user"));
			}catch(Exception e) {
				AppLogger.warnWithThrowable(TAG, "Unable to read verifier user for lyrics",e);
			}
		}else{
			lyrics = new MXMCoreLyrics(404);
		}
		// Column 48 is the artists table's artist_json; the artist is replaced only when it
		// parses, otherwise the previous one stays.
		try {
			String jsonArtist =  cursor.getString(48);
			if (!TextUtils.isEmpty(jsonArtist)) {
				MXMCoreArtist parsedArtist = new MXMCoreArtist();
				parsedArtist.fillFromJson(null, new JSONObject(jsonArtist));
				parsedArtist.setStatus(StatusCode.fromCode(200));
				artist = parsedArtist;
			}
		} catch (JSONException | NullPointerException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Builds the row stored for this track, or null when there is no track or its status is none
	 * of success, not found, not-found-after-file-id or not-found-from-file-id. As a side effect
	 * it stamps the track's TTLs: both when isPlaying, only the second otherwise. trackId,
	 * artistId and duration are caller overrides. A negative duration uses the track length, an
	 * invalid trackId the local track ID, and an artistId below 1 a positive local artist ID.
	 */
	public ContentValues toContentValues(long trackId, long artistId, long duration, boolean isPlaying) {
		MXMCoreLyrics lyricsData;
		ContentValues data = new ContentValues();
		MXMCoreTrack track = getTrack();
		lyricsData = getLyrics();
		if (track == null)
			return null;
		boolean allowCaching = track.getStatusCode()!=null && (track.getStatusCode().isSuccess() || 
							track.getStatusCode().isNotFound() || track.getStatusCode().isNotFoundAfterFileId() ||
							track.getStatusCode().isNotFoundFromFileId());
		if (!allowCaching) {
			return null;
		}
		String body = null, copyright = null, trackingUrl = null,trackingHtml = null, 
				trackingPixelUrl = null,language=null;
		// Defaults written when there are no lyrics: editable, not verified, not locked,
		// unrestricted, subtitle length -1 and null texts.
		boolean canEdit = true, verified = false, locked = false;
		int isRestricted = 0;
		int subtitleLength = -1;
		String lyricsUser = null, subtitleUser = null, verifierUser = null;
		if (lyricsData!=null) {
			body       = lyricsData.getBody();
			copyright  = lyricsData.getCopyright();
			trackingUrl= lyricsData.getScriptTrackingUrl();
			isRestricted = lyricsData.getRestricted();
			trackingHtml = lyricsData.getHtmlTrackingUrl();
			trackingPixelUrl = lyricsData.getPixelTrackingUrl();
			canEdit = lyricsData.isCanEdit();
			verified = lyricsData.isVerified();
			locked = lyricsData.isLocked();
			subtitleLength = lyricsData.getSubtitleLength();
			lyricsUser = lyricsData.getLyricsUser()!=null?lyricsData.getLyricsUser().getJsonString():null;
			subtitleUser = lyricsData.getSubtitleUser()!=null?lyricsData.getSubtitleUser().getJsonString():null;
			verifierUser = lyricsData.getVerifiedUser()!=null?lyricsData.getVerifiedUser().getJsonString():null;
			language= lyricsData.getLanguage();
		}
		if (isPlaying) {
			track.setTrackTtlToNow();
			track.setTrackTtl2ToNow();
		}else{
			track.setTrackTtl2ToNow();
		}
		if (duration<0) {
			duration = track.getTrackLength();
		}
		if (!LongValues.isValid(trackId)) {
			trackId = track.getLocalTrackId();
		}
		if (artistId<1 && track.getLocalArtistId() > 0) {
			artistId = track.getLocalArtistId();
		}
		if (LongValues.isValid(trackId))
			data.put("track_id", trackId);
		if (artistId>0)
			data.put("artist_id", artistId);
		data.put("track_status", track.getStatusCode().getCode());
		data.put("artist_mxm_id", track.getArtistId());
		// Blank artist and track titles are stored as empty strings, whereas blank local names and
		// cover art URLs are left out of the values.
		data.put("track_artist_title", StringHelper.isBlank(track.getArtistName())?"":track.getArtistName());
		if (!TextUtils.isEmpty(track.getArtistLocalName()))
			data.put("track_local_artist_title", track.getArtistLocalName());
		data.put("track_mxm_id", track.getTrackId());
		data.put("track_title", StringHelper.isBlank(track.getTrackName())?"":track.getTrackName());
		if (!TextUtils.isEmpty(track.getTrackLocalName()))
			data.put("track_local_title", track.getTrackLocalName());
		data.put("track_album_title", track.getAlbumName());
		if (!TextUtils.isEmpty(track.getAlbumLocalName()))
			data.put("track_local_album_title", track.getAlbumLocalName());
		if (!StringHelper.isBlank(track.getCoverArt100()))
			data.put("track_album_coverart", track.getCoverArt100());
		if (!StringHelper.isBlank(track.getCoverArt350()))
			data.put("track_album_coverart_350_350", track.getCoverArt350());
		if (!StringHelper.isBlank(track.getCoverArt500()))
			data.put("track_album_coverart_500_500", track.getCoverArt500());
		if (!StringHelper.isBlank(track.getCoverArt800()))
			data.put("track_album_coverart_800_800", track.getCoverArt800());
		
		data.put("track_duration",duration);
		// A starred value of -1 is not written, and the timestamp is written only for a starred
		// value of 1 with a positive timestamp.
		if (track.getStarred()!=-1)
			data.put("track_starred", track.getStarred());
		if (track.getStarredTimestamp()>0 && track.getStarred()==1)
			data.put("track_starred_timestamp", track.getStarredTimestamp());
		data.put("track_lyric_mxm_id",track.getLyricsId());
		data.put("track_lyric", body);
		data.put("track_lyric_copyright", copyright);
		data.put("track_lyric_tracking", trackingUrl);
		// These are the TTLs just stamped above.
		data.put("track_ttl", getTrack().getTrackTtl());
		data.put("track_ttl2", getTrack().getTrackTtl2());
		// A negative confidence is left out of the values.
		if (getTrack().getTrackConfidence()>=0)
			data.put("track_confidence", getTrack().getTrackConfidence());
		data.put("track_feedback_sent", track.isFeedbackSent()?1:0);
		data.put("track_instrumental", track.getInstrumental());
		data.put("track_has_subtitle", track.getSubtitlesFlag());
		data.put("track_lyrics_is_restricted", isRestricted);
		data.put("track_lyrics_tracking_html", trackingHtml);
		data.put("track_lyrics_tracking_pixel_url", trackingPixelUrl);
		data.put("track_explicit", track.getExplicit());
		data.put("track_edit_url", track.getTrackEditUrl());
		data.put("track_share_url", track.getTrackShareUrl());
		data.put("track_spotify_id", track.getSpotifyId());
		data.put("track_can_edit", canEdit);
		data.put("track_verified", verified);
		data.put("track_locked", locked);
		if (track.getTranslations()!=null)
			data.put("track_translations", track.getTranslations().getRawJson());
		data.put("track_subtitle_length", subtitleLength);
		data.put("track_lyrics_language", language);
		data.put("track_lyrics_user", lyricsUser);
		data.put("track_subtitle_user", subtitleUser);
		data.put("track_verifier_user", verifierUser);
		data.put("track_vanity_url", track.getCommonTrackVanityId());
		data.put("track_abs_id", track.getCommontrackId());
		return data;
	}

	/**
	 * fillFromCursor reads by these positions, so inserting or reordering an entry shifts every
	 * index it uses. artist_json comes from the joined artists table.
	 */
	public interface TrackColumns {

    	public static final String projection[] = {
    	    "tracks._id", "tracks.track_id", "tracks.track_mxm_id", "tracks.track_title",
    	    "tracks.track_album_title", "tracks.track_album_coverart", "tracks.track_album_coverart_350_350",
    	    "tracks.track_album_coverart_500_500", "tracks.track_album_coverart_800_800", "tracks.track_duration",
    	    "tracks.track_artist_title", "tracks.artist_id", "tracks.track_lyric", "tracks.track_lyric_mxm_id",
    	    "tracks.track_lyric_copyright", "tracks.track_lyric_tracking", "tracks.artist_mxm_id",
    	    "tracks.track_status", "tracks.track_ttl", "tracks.track_starred", "tracks.track_starred_timestamp",
    	    "tracks.track_local_title", "tracks.track_local_artist_title", "tracks.track_feedback_sent",
    	    "tracks.track_instrumental", "tracks.track_has_subtitle", "tracks.track_lyrics_is_restricted",
    	    "tracks.track_lyrics_tracking_html", "tracks.track_explicit", "tracks.track_edit_url",
    	    "tracks.track_share_url", "tracks.track_spotify_id", "tracks.track_lyrics_tracking_pixel_url",
    	    "tracks.track_played_counter", "tracks.track_last_played", "tracks.track_can_edit",
    	    "tracks.track_verified", "tracks.track_ttl2", "tracks.track_confidence",
    	    "tracks.track_local_album_title", "tracks.track_locked", "tracks.track_translations",
    	    "tracks.track_subtitle_length", "tracks.track_lyrics_user", "tracks.track_subtitle_user",
    	    "tracks.track_lyrics_language", "tracks.track_vanity_url", "tracks.track_abs_id", "artists.artist_json",
    	    "tracks.track_verifier_user"
    	};                                                         
	}
	
	private static final String TAG = "ModelTrack";
	
	public ModelTrack() { }
	
	/**
	 * Gestione campi Parcel 
	 */
    public ModelTrack(Parcel source) {
		// All fields are restored by the parent's Parcel constructor.
		super(source);
	}
	/**
	 * Lets the Android framework rebuild a ModelTrack from a Parcel.
	 */
	public static final Parcelable.Creator<ModelTrack> CREATOR = new Parcelable.Creator<ModelTrack>() {
        public ModelTrack createFromParcel(Parcel in) {
            return new ModelTrack(in);
        }

		public ModelTrack[] newArray(int size) {
            return new ModelTrack[size];
        }
    };
  
}
