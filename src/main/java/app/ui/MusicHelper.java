/*
 * Reads and writes track data in the device's media store and runs file recognition through the
 * active music-id service. getActiveService picks the service; recognizeFile hands a file to the
 * cloud fingerprint client and blocks on a shared FingerprintState until it completes, then logs
 * the outcome. updateTrackMetadata writes tag fields and, when the fix feature is on, moves the
 * track to its genre. Fingerprint results go through upsertFingerprint, which updates the row for
 * a track id or inserts one. The two placeholder names are static and filled from resources the
 * first time isUnknownName runs.
 */
package app.ui;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.landalor.android.model.MXMAlbum;
import com.landalor.android.model.MXMCoreFeedback;
import com.landalor.android.model.MXMCoreTrack;
import com.landalor.android.model.MXMFingerprint;
import com.landalor.android.model.MXMTurkey;
import com.landalor.android.model.service.MXMApiService;
import com.landalor.android.ui.fragment.fixmeta.FixMetadataFragment;
import com.landalor.android.ui.fragment.mymusic.TrackEntry;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;

public class MusicHelper {
	
	/**
	 * Cached from resources on the first isUnknownName call and reused for every later call,
	 * whatever context is passed then.
	 */
	private static String unknownArtistName = null;
	
	private static String unknownAlbumName = null;

    /**
     * @param trackArtistName
     * @return true if the name is blank or one of the placeholder names used for a missing artist or album
     */
    public static boolean isUnknownName(Context context, String trackArtistName) {

    	// Both names are loaded together, so a null in either one reloads both.
    	if (unknownAlbumName == null || unknownArtistName == null) {
	    	unknownArtistName = context.getString(R.string.unknown_artist_name);
	    	unknownAlbumName = context.getString(R.string.unknown_album_name);
    	}
        // For example, null, "", the localized unknown-artist or unknown-album string, "<unknown>"
        // and " <unknown> " all count as unknown.
        return StringHelper.isBlank(trackArtistName) ||
        		trackArtistName.equals(unknownArtistName) ||
        		trackArtistName.equals(unknownAlbumName) ||
        		"<unknown>".equals(trackArtistName) ||
        		trackArtistName.trim().equals("<unknown>");
    }

    public static MXMAlbum getAlbum(Context context, long albumId, MXMTurkey turkey) {
    	return MainApplication.getUserSession().fetchAlbum(context, albumId, turkey).getResult();
    }

	/**
	 * Returns the file path stored in the media store's DATA column for the first row the URI
	 * yields, or null when the query returns no cursor, no rows or no such column.
	 */
	public static String getFilePathFromUri(Context context, Uri uri) {
		try {
			String[] filePathColumn = { MediaStore.MediaColumns.DATA };
			Cursor cursor = context.getContentResolver().query(uri, filePathColumn, null, null, null);
			if (cursor == null)
				return null;
			try {
				// The cursor is closed in the finally block even when a row is found and returned.
				if (cursor.moveToFirst()) {
					String filePath = cursor.getString(cursor.getColumnIndexOrThrow(filePathColumn[0]));
					return filePath;
				}
			} finally {
				cursor.close();
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Blocks the calling thread until recognition ends, so it must not run on the UI thread. It
	 * returns null for a null context, a stopped state when no service is active or the service is
	 * not ACRCLOUD, and otherwise the filled state; the sync flag is not read.
	 */
	public static FingerprintState recognizeFile(final Context context, final String filePath, final boolean sync) throws InterruptedException {
    	if (context == null)
    		return null;
    	FingerprintState result = null;
    	MXMApiService service = getActiveService(context);
    	if (service != null) {
    		AppLogger.info("MusicHelper", "GNOperations.recognizeMIDFileFromFile");
    		AnalyticsHelper.sendView("i:fileid.start");
    		AnalyticsHelper.logContextEvent(context, "i:fileid.start");
			AnalyticsHelper.logEvent("i:fileid.start");
			// A state marked stopped stands for "unsupported", and it is returned before any cloud
			// request is made.
			if (!service.getServiceType().equals(ServiceType.ACRCLOUD)) {
				FingerprintState unsupported = new FingerprintState();
				unsupported.setStopped(true);
				return unsupported;
			}
			AnalyticsHelper.sendView("i:fileid.acr.start");
			AnalyticsHelper.logContextEvent(context, "i:fileid.acr.start");
    		result = new FingerprintState();
    		//cloud fingerprinter
    		CloudFingerprintClient.getInstance().recognize(context, filePath, result);
    		// block until the recognition completes
    		synchronized (result) {
	        	while (!result.isCompleted()) {
					result.wait();
	        	}
    		}
    		// A paused state is logged as "not found", a stopped one as an error carrying the
    		// request id, and anything else as "found".
    		if (result.isPaused()) {
    			if (service.getServiceType().equals(ServiceType.GRACENOTE)) {
    	    		AnalyticsHelper.sendView("i:fileid.gn.notfound");
    	    		AnalyticsHelper.logContextEvent(context, "i:fileid.gn.notfound");
    			}
    			else if (service.getServiceType().equals(ServiceType.ACRCLOUD)) {
    				AnalyticsHelper.sendView("i:fileid.acr.notfound");
    				AnalyticsHelper.logContextEvent(context, "i:fileid.acr.notfound");
            	}
    		}
    		else if (result.isStopped()) {
    			HashMap eventMap = new HashMap();
    			eventMap.put("meta","code:"+result.getRequestId());
    			
    			if (service.getServiceType().equals(ServiceType.GRACENOTE)) {
    	    		AnalyticsHelper.sendView("i:fileid.gn.error");
    	    		AnalyticsHelper.logContextEventWithMeta(context, "i:fileid.gn.error",eventMap);
    			}
    			else if (service.getServiceType().equals(ServiceType.ACRCLOUD)) {
    				AnalyticsHelper.sendView("i:fileid.acr.error");
    				AnalyticsHelper.logContextEventWithMeta(context, "i:fileid.acr.error",eventMap);
            	}
    		}
    		else {
    			if (service.getServiceType().equals(ServiceType.GRACENOTE)) {
    	    		AnalyticsHelper.sendView("i:fileid.gn.found");
    	    		AnalyticsHelper.logContextEvent(context, "i:fileid.gn.found");
    			}
    			else if (service.getServiceType().equals(ServiceType.ACRCLOUD)) {
    				AnalyticsHelper.sendView("i:fileid.acr.found");
    				AnalyticsHelper.logContextEvent(context, "i:fileid.acr.found");
            	}
    		}
    	}
    	else {
    		result = new FingerprintState();
    		result.setStopped(true);
    	}
    	return result;
    }
	
	/**
	 * Builds a key from artist, album and a time rounded down to whole seconds, then
	 * Base64-encodes it; returns null if any step throws.
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
    public static String getSyncHash(String artist, String album, long timestamp)
    {
        try
        {
            String hashedArtist = artist;
            if (StringHelper.isBlank(artist))
                hashedArtist = "<unknown>";
            String hashedAlbum = album;
            if (StringHelper.isBlank(album))
                hashedAlbum = "<unknown>";
            // Integer division drops the milliseconds first, e.g. 1234567 gives 1234, and so
            // 1234000.
            long dateTime = (long) (Math.floor(timestamp / 1000L) * 1000);
            // For artist "ABBA", a blank album and timestamp 1234567 the key is
            // "abba_<unknown>_1234000". The artist is lowercased with the Italian locale and the
            // album with the default locale.
            String concat = new StringBuilder().append(hashedArtist.toLowerCase(Locale.ITALIAN)).append("_").append(hashedAlbum.toLowerCase()).append("_").append(dateTime).toString();
            String hashStr = android.util.Base64.encodeToString(concat.getBytes(), 0, concat.length(), android.util.Base64.NO_WRAP);
            AppLogger.info("MusicHelper", "getSyncHash -> "+hashStr);
            return hashStr;
        }
        catch (Exception ex)
        {
        	AppLogger.debugWithThrowable("MusicHelper", "getSyncHash Exception" , ex);
    	}
        return null;
    }
	
	/**
	 * Returns true only when the media-store row update changed at least one row; the genre steps
	 * do not affect the result. Exceptions from the update are swallowed, but the genre queries
	 * and inserts are outside that try.
	 */
	public static boolean updateTrackMetadata(Context context, TrackEntry track) {
		int count = 0;
		try{
			ContentValues values = new ContentValues();
			values.put("title", track.getTitle());
			values.put("artist", track.getArtist());
			values.put("album", track.getAlbum());
			values.put("album_artist", track.getAlbumArtist());
			values.put("track", track.getFullTrackNumber());
			String year = track.getYear();
			// An empty year is written as SQL NULL instead of an empty string.
			if (TextUtils.isEmpty(year))
				values.putNull("year");
			else
				values.put("year", year);
				
			Uri trackUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, track.getTrackId());
			count = context.getContentResolver().update(trackUri, values, null, null);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		// Genre syncing runs only when FixMetadataFragment.isFixFeatureEnabled() returns true.
		if (FixMetadataFragment.isFixFeatureEnabled()) {
		boolean exist = false;
		// Lists the genres the track belongs to now, using the track id narrowed to an int.
		Cursor c = context.getContentResolver().query(SpotifyHelper.buildUri((int) track.getTrackId()), new String[] {MediaStore.Audio.Genres._ID,
	            MediaStore.Audio.Genres.NAME }, null,null,null);
	    try {
	    if (c!=null&&c.getCount()>0&&c.moveToFirst()) {
			while (!c.isAfterLast()) {
				
				long id = c.getLong(c.getColumnIndex(MediaStore.Audio.Genres._ID));
			   	boolean sameGenre = c.getString(c.getColumnIndex(MediaStore.Audio.Genres.NAME)).equals(track.getGenre());
			   	if (sameGenre) {//the genre exist
			   		exist = true;
			   	}
			   	// The track is removed from each genre whose name differs from the track's genre;
			   	// a failed removal is ignored.
			   	if (!sameGenre) {
			   			//try deleting the relative genre id
			   			try{
			   				int deleted = context.getContentResolver().delete(MediaStore.Audio.Genres.Members.getContentUri("external", id),
			   					MediaStore.Audio.Genres.Members.AUDIO_ID+"="+track.getTrackId(), 
			   					null);
		   					AppLogger.info("MusicHelper", "DEleted rows: "+deleted);
			   			}catch (Exception e) {
						}
				  
			   	}
			   	c.moveToNext();	
			}
	    }
	    } finally {
			if (c!=null)
				c.close();
	    }
			
		// Only when the track is not already in its genre: find the genre by exact name, create it
		// if absent, then add the track as a member.
		if (!exist) {
			   //the genre does not exist yet
			long genreId = -1;
			Cursor genreQuery = context.getContentResolver().query(MediaStore.Audio.Genres.getContentUri("external"), new String[] {MediaStore.Audio.Genres._ID,
		            MediaStore.Audio.Genres.NAME }, "name=?",new String[]{track.getGenre()},null);
				  if (genreQuery!=null&&genreQuery.getCount()!=0&&genreQuery.moveToFirst()) {
					  genreQuery.moveToFirst();
					  genreId = genreQuery.getLong(genreQuery.getColumnIndex(MediaStore.Audio.Genres._ID));
					  genreQuery.close();
				  }
			   //genre object does not exist, create a new entry
				  else{
					  if (genreQuery!=null)
						  genreQuery.close();
					  ContentValues values = new ContentValues();
					  values.put(MediaStore.Audio.Genres.NAME, track.getGenre());
					  Uri newUri = context.getContentResolver().insert(MediaStore.Audio.Genres.getContentUri("external"), values);
					  if (newUri!=null) {
						  AppLogger.info("MusicHelper","New uri -> "+newUri);
						  // The new genre's id is the last path segment of the returned URI; if
						  // the insert returns null, genreId stays -1 and no membership is added.
						  genreId=  Long.valueOf(newUri.getLastPathSegment());
					  }
				  }
				  //  insert audio in this genre
				  if (genreId!=-1){
					  ContentValues values = new ContentValues();
					  values.put(MediaStore.Audio.Genres.Members.AUDIO_ID, track.getTrackId());
					  Uri uri = MediaStore.Audio.Genres.Members.getContentUri("external", genreId);
					  context.getContentResolver().insert(uri, values);
				  }
		   }
		}
		return count > 0;
	}
	
	/**
	 * Copies the feedback's track ids, names, key and last-updated time into a new fingerprint
	 * record and stores it.
	 */
	public static void saveFeedbackFingerprint(Context context, MXMCoreFeedback feedback){
		MXMFingerprint fp = new MXMFingerprint();
		MXMCoreTrack track = feedback.getTrack();
		fp.setDate(feedback.getLastUpdatedMillis());
		fp.setArtistMxmId(track.getArtistId());
		fp.setTrackMxmId(track.getTrackId());
		fp.setAlbumName(track.getAlbumName());
		fp.setArtistName(track.getArtistName());
		fp.setTrackName(track.getTrackName());
		fp.setFeedbackKey(feedback.getKey());
		upsertFingerprint(context, fp);
	}
	
	public static void saveFingerprint(Context context, MXMFingerprint fp){
		if (context == null)
			return;
		upsertFingerprint(context, fp);
	}

	/**
	 * Returns false only when the fingerprint cannot be turned into content values; the result of
	 * the insert is not checked.
	 */
	private static boolean upsertFingerprint(Context context, MXMFingerprint fp){
		ContentValues values = null;
		try {
			values = fp.toContentValues();
		} catch (JSONException e) {
			// values stays null and nothing is saved
		}
		if (values != null){
			//UPDATE if trackId already exists, INSERT if not
			if (context.getContentResolver().update(MusixmatchContract.FingerprintSearchesTable.contentUri, values, "mxm_track_id="+fp.getTrackId(), null) <=0){
				context.getContentResolver().insert(MusixmatchContract.FingerprintSearchesTable.contentUri, values);
			}
			return true;
		}
		return false;
	}
	
    /**
     * Uses the configured best service unless music id is enabled and the debug preference names
     * ACRCLOUD or GRACENOTE, in which case that service replaces it. Any other preference value
     * keeps the default, and the result may be null.
     */
    public static MXMApiService getActiveService(Context context) {
    	MXMApiService eService = ConfigManager.getBestMusicIdService();
    	if (MainApplication.isMusicIdEnabled())
    	{
    		String musicIdInternalProvider = DebugPreferences.getInstance(context).getMusicIdInternalProvider();
    		if (ServiceType.ACRCLOUD.getServiceName().equals(musicIdInternalProvider))
    			eService = ConfigManager.getService(ServiceType.ACRCLOUD);
    		else if (ServiceType.GRACENOTE.getServiceName().equals(musicIdInternalProvider))
    			eService = ConfigManager.getService(ServiceType.GRACENOTE);
    	}
    	return eService;
    }
	
}
