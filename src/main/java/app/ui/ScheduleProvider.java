/*
 * Exposes a local SQLite library database and search suggestions through content URIs. A static
 * UriMatcher turns each URI into an integer code. Query, update and delete turn that code into a
 * SelectionBuilder naming the table or join and the id filter, while insert switches on the code
 * and writes straight to the matching table. Reads use the expanded form, which joins tracks with
 * artists, fingerprint searches or translations; update and delete use the single-table form.
 * Search-suggestion queries skip the builders and merge local track matches with media store audio
 * matches into one five-column cursor. Each successful insert, update and delete notifies
 * observers of the URI, and applyBatch runs operations in one transaction.
 */
package app.ui;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;

import java.io.FileNotFoundException;
import java.util.ArrayList;

/**
 * Each call reaches the database through the helper created in onCreate. The only instance field
 * is that helper, so the one ordering rule is that onCreate runs before any other call.
 */
public class ScheduleProvider extends ContentProvider{
	
    /**
     * Column sets for the suggestion cursors this provider builds and for the media store query it
     * forwards.
     */
    public interface Columns {
        /**
         * Suggestion rows are built as positional arrays in exactly this order: id, first line,
         * second line, icon resource, query text. Reordering these names needs the same change in
         * queryTrackSuggestions and buildMediaRow.
         */
        public static final String[] SUGGEST_PROJECTION = new String[] {
            BaseColumns._ID,
            SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_TEXT_2,
            SearchManager.SUGGEST_COLUMN_ICON_1,
            SearchManager.SUGGEST_COLUMN_QUERY
        };

        /**
         * Requested from the media store search; buildMediaRow looks columns up by name, so the
         * order here does not affect it.
         */
        public static final String[] MEDIA_PROJECTION = new String[] {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.MIME_TYPE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.TITLE,
            "data1",
            "data2"
        };
    }
    
    
    /**
     * Evaluated once when the class loads, so a log level changed afterwards is not picked up.
     */
    private static final boolean LOGGABLE = Log.isLoggable(AppLogger.getTag(), Log.VERBOSE);
    /**
     * Set in onCreate and shared by every query and write; all database access goes through it.
     */
    private LibraryDatabase dbHelper;
    
    /**
     * Match codes are grouped by hundreds per table, with the collection URI on the round number
     * and its detail forms after it; getType, query, insert, update and both selection builders
     * switch on these values.
     */
    private static final int TRACKS = 100;
    private static final int TRACKS_STARRED = 101;
    private static final int TRACKS_DETAIL = 102;
    private static final int TRACKS_ARTIST_DETAIL = 103;
    private static final int TRACKS_SEARCH = 104;
    private static final int TRACKS_BASIC = 105;
    
    private static final int ARTISTS = 200;
    private static final int ARTISTS_ALBUMS = 201;
    
    
    private static final int FINGERPRINT_SEARCHES = 300;
    private static final int FINGERPRINT_SEARCHES_DETAIL = 301;
    private static final int FINGERPRINT_SEARCHES_TRACK = 302;

    private static final int SEARCH_SUGGEST = 400;
    private static final int MEDIA_SEARCH_SUGGEST = 401;
    
    private static final int CACHE_IMAGE_URLS = 500;
    private static final int CACHE_IMAGE_URLS_DETAIL = 501;

    private static final int SYNC_DATAS = 600;
    private static final int SYNC_DATAS_DETAIL = 601;
    
    private static final int PURCHASES = 700;
    private static final int PURCHASES_DETAIL = 701;
 
    private static final int PROFILE_ACTIVITY = 800;
    private static final int PROFILE_ACTIVITY_DETAIL = 801;

    private static final int TRANSLATIONS = 900;
    private static final int TRANSLATIONS_DETAIL = 901;
    private static final int TRANSLATIONS_TRACK = 902;

    private static final int DRAFTS = 1000;
    
    /**
     * Built once in static initialization; buildUriMatcher reads the authority from the contract
     * class at that time.
     */
    private static final UriMatcher URI_MATCHER = buildUriMatcher();

    @Override
    public boolean onCreate() {
        // Creates the helper that every other method shares, so it must be in place before any
        // query or write runs.
        final Context context = getContext();
        dbHelper = new LibraryDatabase(context);
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public String getType(Uri uri) {
        // Each code maps to a fixed type string, and the two search codes use SearchManager's
        // types. Unlike query, insert and update, an unmatched URI here throws to the caller
        // instead of being logged.
        switch (URI_MATCHER.match(uri)) {
            case TRACKS:
                return "vnd.android.cursor.dir/vnd.musixmatch.track";
            case TRACKS_STARRED:
                return "vnd.android.cursor.dir/vnd.musixmatch.track";
            case TRACKS_DETAIL:
                return "vnd.android.cursor.item/vnd.musixmatch.track";
            case TRACKS_ARTIST_DETAIL:
                return "vnd.android.cursor.item/vnd.musixmatch.artist";
            case TRACKS_SEARCH:
                return "vnd.android.cursor.item/vnd.musixmatch.track";
            case TRACKS_BASIC:
                return "vnd.android.cursor.dir/vnd.musixmatch.track";

            case ARTISTS:
                return "vnd.android.cursor.dir/vnd.musixmatch.artist";
                
            case ARTISTS_ALBUMS:
                return "vnd.android.cursor.item/vnd.musixmatch.artist";

            case FINGERPRINT_SEARCHES:
                return "vnd.android.cursor.dir/vnd.musixmatch.fingerprint_searches";
            case FINGERPRINT_SEARCHES_DETAIL:
                return "vnd.android.cursor.item/vnd.musixmatch.fingerprint_searches";
            case FINGERPRINT_SEARCHES_TRACK:
                return "vnd.android.cursor.item/vnd.musixmatch.track";

            
            case SEARCH_SUGGEST:
                return SearchManager.SUGGEST_MIME_TYPE;
                
            case MEDIA_SEARCH_SUGGEST:
                return SearchManager.SHORTCUT_MIME_TYPE;
                
            case CACHE_IMAGE_URLS:
                return "vnd.android.cursor.dir/vnd.musixmatch.cache_image_url";
            case CACHE_IMAGE_URLS_DETAIL:
                return "vnd.android.cursor.item/vnd.musixmatch.cache_image_url";
                
            case SYNC_DATAS:
                return "vnd.android.cursor.dir/vnd.musixmatch.sync_data";
            case SYNC_DATAS_DETAIL:
                return "vnd.android.cursor.item/vnd.musixmatch.sync_data";
                
            case PURCHASES:
                return "vnd.android.cursor.dir/vnd.musixmatch.purchase";
            case PURCHASES_DETAIL:
                return "vnd.android.cursor.item/vnd.musixmatch.purchase";
                
            case PROFILE_ACTIVITY:
                return "vnd.android.cursor.dir/vnd.musixmatch.profile_activity";
            case PROFILE_ACTIVITY_DETAIL:
                return "vnd.android.cursor.item/vnd.musixmatch.profile_activity";

            case TRANSLATIONS:
                return "vnd.android.cursor.dir/vnd.musixmatch.translations";
            case TRANSLATIONS_DETAIL:
            case TRANSLATIONS_TRACK:
                return "vnd.android.cursor.item/vnd.musixmatch.translations";

            case DRAFTS:
                return "vnd.android.cursor.item/vnd.musixmatch.draft";

            // Any code without a case here, including the NO_MATCH value the matcher returns for
            // unknown paths, throws.
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // The whole lookup runs inside a try, so any failure is logged and reported as a null
        // cursor. That covers an unknown URI thrown by buildExpandedSelection and a bad limit
        // parameter in the media search.
        try{
	        final SQLiteDatabase db = dbHelper.getReadableDatabase();
	        final int match = URI_MATCHER.match(uri);
	        switch (match) {
	        	// Both SEARCH_SUGGEST registrations land here, with or without a trailing query
	        	// segment.
	        	case SEARCH_SUGGEST:{
	        		return querySuggestions(uri, projection, selection, selectionArgs, sortOrder, db);
	        	}
	        	
	        	// Shortcut refresh requests receive whatever queryShortcut returns, which is null.
	        	case MEDIA_SEARCH_SUGGEST:{
	        		return queryShortcut(uri);
	        	}
	        	
	        	default:{
	                // The URI fixes the table or join and any id filter. The caller's selection
	                // and arguments are then added by where, before the query runs with the
	                // caller's projection and sort order.
	                final SelectionBuilder builder = buildExpandedSelection(uri, match);
	                return builder.where(selection, selectionArgs).query(db, projection, sortOrder);        		
	        	}
	        }
        }catch(Exception e){
        	AppLogger.errorWithThrowable("ScheduleProvider", "query Exception", e);
        	return null;
        }
    }
    
    /**
     * Track matches come first in the merged cursor and media store matches after them. Both use
     * SUGGEST_PROJECTION, so the merged rows line up column by column. The projection, selection
     * and sort arguments are passed down, but neither helper reads them.
     */
    private Cursor querySuggestions(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder, SQLiteDatabase db){
    	Cursor trackCursor = queryTrackSuggestions(uri, projection, selection, selectionArgs, sortOrder, db);
    	Cursor mediaCursor = queryMediaSuggestions(uri, projection, selection, selectionArgs, sortOrder, db);
    	
    	MergeCursor mergeCursor = new MergeCursor(new Cursor[]{trackCursor, mediaCursor});
    	
    	return mergeCursor;
    }
    
    private Cursor queryTrackSuggestions(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder, SQLiteDatabase db){
    	// The last path segment is the text typed into search. Lowercasing it does not change
    	// matching, because both comparisons below use COLLATE NOCASE.
    	String query = uri.getLastPathSegment().toLowerCase();
    	
        final SelectionBuilder builder = new SelectionBuilder();
        String[] whereArgs = new String[2];
        // A trailing % makes each test a prefix match. For example, typed "beat" becomes "beat%"
        // and matches a title or an artist name that starts with "beat" in any letter case.
        whereArgs[0] = query + "%";
        whereArgs[1] = query + "%";
        builder.table("tracks");
        // The clause has two placeholders, one per column, so whereArgs holds two copies of the
        // same pattern.
        builder.where("tracks.track_title LIKE ? COLLATE NOCASE OR tracks.track_artist_title LIKE ? COLLATE NOCASE", whereArgs);
        // Newest tracks come first by track_id, capped by the optional limit parameter that the
        // search framework appends.
        Cursor originalCursor = builder.queryLimited(db, 
        		new String[] {
	        		"_id",
		            "tracks.track_title",
		            "tracks.track_artist_title",
	        		},
            null, null, "track_id DESC", uri.getQueryParameter(SearchManager.SUGGEST_PARAMETER_LIMIT));

        // Rows are copied into a MatrixCursor so the search UI gets the fixed suggestion columns.
        // The track title is used both as the first line and as the query text that a chosen
        // suggestion submits.
        final MatrixCursor cursor = new MatrixCursor(Columns.SUGGEST_PROJECTION);

        // On an empty cursor, moveToFirst leaves isAfterLast true, so the loop does not run and an
        // empty suggestion cursor is returned.
        originalCursor.moveToFirst();
        while (!originalCursor.isAfterLast()) {       
            cursor.addRow(new Object[] {
            		originalCursor.getLong(0),
            		originalCursor.getString(1),
            		originalCursor.getString(2),
            		R.drawable.ic_mp_lyrics_playback,
            		originalCursor.getString(1)
            		});
            
            originalCursor.moveToNext();
        }
        
        // The source cursor is closed once its rows are copied; only the MatrixCursor leaves this
        // method.
        originalCursor.close();
    	return cursor;
    }
    
	/**
	 * Searches the device media store for the same text, then turns each hit into a suggestion row
	 * according to whether it is an artist, an album or a song.
	 */
	private Cursor queryMediaSuggestions(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder, SQLiteDatabase db){
        // The typed text is lowercased and URL-encoded as one path segment, so spaces or slashes
        // in it stay inside that segment.
        Uri mediaUri = Uri.parse("content://media/external/audio/search/fancy/" + Uri.encode(uri.getLastPathSegment().toLowerCase()));
        // With no limit parameter, the media store rows are not limited.
        String limitParam = uri.getQueryParameter(SearchManager.SUGGEST_PARAMETER_LIMIT);
        // Example: limit=10 gives 10, and a missing parameter gives Integer.MAX_VALUE. A
        // non-numeric value throws NumberFormatException, which query catches, so the whole
        // suggestion request returns null.
        int limit = limitParam == null ? Integer.MAX_VALUE : Integer.parseInt(limitParam);
    	// No selection, arguments or sort order are passed, so all matching comes from the search
    	// URI itself.
    	Cursor originalCursor = SpotifyHelper.query(getContext(), 
    			mediaUri,
    			Columns.MEDIA_PROJECTION, 
    			null, null, null, limit);

    	// The result is wrapped by FilteredCursor.create before any rows are read, and every later
    	// step works on the wrapper.
    	originalCursor = FilteredCursor.create(getContext(), originalCursor);
    	
    	final MatrixCursor cursor = new MatrixCursor(Columns.SUGGEST_PROJECTION);

        originalCursor.moveToFirst();
        while (!originalCursor.isAfterLast()) {  
        	// buildMediaRow returns null for MIME types it does not show, and those rows are
        	// skipped, so there can be fewer suggestions than source rows.
        	Object[] rowItem = buildMediaRow(originalCursor);
        	 if(rowItem!=null){
        		 cursor.addRow(rowItem);
        	 }
            
            originalCursor.moveToNext();
        }
        
        originalCursor.close();
    	return cursor;
    }
	
	/**
	 * Chooses the suggestion layout from the row's MIME type column. "artist" and "album" rows
	 * become artist and album suggestions, audio and Ogg types become song suggestions, and
	 * anything else yields null. Each returned array follows SUGGEST_PROJECTION order.
	 */
	private Object[] buildMediaRow(Cursor cursor){
        long id = -1;
        String artist = null;
        String album = null;
        String title = null;
        String displayName = null;
        
        
        String mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE));
        // A missing MIME type is treated as "audio/", so such rows are shown as songs.
        if(mimeType==null){
			mimeType = "audio/";
		}

		id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
		artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
		
		// Artist rows show the artist name alone with no second line, and use the artist name as
		// the query text when chosen.
		if(mimeType.equals("artist")){
			// For artists.
			displayName = artist;
			return new Object[]{
				id,
				displayName,
				null,
				R.drawable.ic_mp_artist_playback,
				artist};
		} else{
			album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
			
			// The album name is read only after the artist case is ruled out. Album rows show the
			// album name with the artist as the second line.
			if(mimeType.equals("album")){
				// For albums.
				displayName = album;
				return new Object[]{
					id,
					displayName,
					artist,
					R.drawable.ic_mp_album_playback,
					album};
			}else if (mimeType.startsWith("audio/") || mimeType.equals("application/ogg")
					|| mimeType.equals("application/x-ogg")) {
				// Song example: title "Song", artist "Band" and album "Record" give first line
				// "Song", second line "Band - Record", the song icon and query text "Song". A null
				// artist or album appears as the text "null", because of string concatenation.
				title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
				
                displayName = artist + " - " + album;
				
                return new Object[]{
					id,
					title,
					displayName,
					R.drawable.ic_mp_song_playback,
					title};
            }else{
            	return null;
            }
		}
    }    

    /**
     * Shortcut refreshes are answered with null, so this provider refreshes no shortcut.
     */
    private Cursor queryShortcut(Uri uri) {
        return null;    
    }
    
    /** {@inheritDoc} */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Any failure is logged and reported as a null URI instead of an exception. That includes
        // an unknown URI from the default case and a constraint error from insertOrThrow.
        try{
        	final SQLiteDatabase db = dbHelper.getWritableDatabase();
	        
	        switch (URI_MATCHER.match(uri)) {
	            case TRACKS: {
	                // Observers are notified only after the row is written. The URI returned below
	                // is built from ids in values, not from the row id that insertOrThrow returns.
	                db.insertOrThrow("tracks", null, values);
	                getContext().getContentResolver().notifyChange(uri, null);
	                
	                // The track ids and lyric text go to the lyric cache from the same values;
	                // getAsLong yields null for a key that is absent or cannot be converted.
	                if(values!=null){
	                	LyricsCacheManager.cacheIfHasLyrics(values.getAsLong("track_id"),
	                			values.getAsLong("track_mxm_id"),
	                			values.getAsString("track_lyric"));
	                }
	                
	                // Built from track_id and track_mxm_id, read from values as strings.
	                return MusixmatchContract.TracksTable.buildTrackUri(
	                		values.getAsString("track_id"),
	                		values.getAsString("track_mxm_id"));
	            }
	            
	            case ARTISTS: {
	                db.insertOrThrow("artists", null, values);
	                getContext().getContentResolver().notifyChange(uri, null);
	                return MusixmatchContract.ArtistsTable.buildArtistUri(
	                		values.getAsString("artist_id"),
	                		values.getAsString("artist_mxm_id"));
	            }

	            case FINGERPRINT_SEARCHES: {
	                db.insertOrThrow("fingerprint_searches", null, values);
	                getContext().getContentResolver().notifyChange(uri, null);
	                // Built from the _id in values, so it points at the new row only when the
	                // caller supplied that _id.
	                return MusixmatchContract.FingerprintSearchesTable.buildUri(values.getAsString("_id"));
	            }
	            
	            case SEARCH_SUGGEST:{
	            	db.insertOrThrow("search_suggest", null, values);
	                getContext().getContentResolver().notifyChange(uri, null);
	                // This table, like the image cache, profile activity and translation tables,
	                // returns its collection URI rather than a per-row URI.
	                return MusixmatchContract.SearchSuggestTable.contentUri;
	            }
	            
	            case CACHE_IMAGE_URLS: {
	                db.insertOrThrow("cache_image_urls", null, values);
	                getContext().getContentResolver().notifyChange(uri, null);
	                return MusixmatchContract.CacheImageUrlsTable.contentUri;
	            }
	            
	            case SYNC_DATAS: {
	                db.insertOrThrow("sync_datas", null, values);
	                getContext().getContentResolver().notifyChange(uri, null);
	                // Sync data rows are addressed by sync_data_type, the same column that
	                // SYNC_DATAS_DETAIL filters on.
	                return MusixmatchContract.SyncDatasTable.buildUri(values.getAsString("sync_data_type"));
	            }
	            
	            case PURCHASES: {
	                db.insertOrThrow("purchases", null, values);
	                getContext().getContentResolver().notifyChange(uri, null);
	                return MusixmatchContract.PurchasesTable.buildPurchaseUri(values.getAsString("_id"));
	            }

	            case PROFILE_ACTIVITY: {
	                db.insertOrThrow("profile_activity", null, values);
	                getContext().getContentResolver().notifyChange(uri, null);
	                return MusixmatchContract.ProfileActivityTable.contentUri;
	            }

	            case TRANSLATIONS: {
	                db.insertOrThrow("translations", null, values);
	                getContext().getContentResolver().notifyChange(uri, null);
	                return MusixmatchContract.TranslationsTable.contentUri;
	            }
	            
	            default: {
	                // Codes that are readable but have no insert case land here, such as
	                // TRACKS_DETAIL or DRAFTS. The exception is caught below, so the caller only
	                // sees a null URI.
	                throw new UnsupportedOperationException("Unknown uri: " + uri+" values: "+(values==null? null: values.toString()));
	            }
	        }
        }catch(Exception e){
        	AppLogger.errorWithThrowable("ScheduleProvider", "insert Exception", e);
        	return null;
        }
    }

    /** {@inheritDoc} */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // update uses the single-table selection, so the joined columns that query returns cannot
        // be changed through these URIs.
        try{
        	final SQLiteDatabase db = dbHelper.getWritableDatabase();
            final SelectionBuilder builder = buildSimpleSelection(uri);
            // where adds the caller's selection to the URI's filter, and the returned count is the
            // number of rows changed.
            int retVal = builder.where(selection, selectionArgs).update(db, values);
            // Observers are notified even when no row changed.
            getContext().getContentResolver().notifyChange(uri, null);
            
            // Only plain TRACKS updates pass values to the lyric cache. Detail URIs such as
            // TRACKS_DETAIL do not, even when values contain lyrics.
            switch (URI_MATCHER.match(uri)) {
	            case TRACKS: {
	                if (values != null) {
	                	LyricsCacheManager.cacheIfHasLyrics(values.getAsLong("track_id"),
	                			values.getAsLong("track_mxm_id"),
	                			values.getAsString("track_lyric"));
	                }
	            }
            }
            
            return retVal;
        }catch(Exception e){
        	// Any failure, including an unknown URI, reads as zero rows updated.
        	AppLogger.errorWithThrowable("ScheduleProvider", "update Exception", e);
        	return 0;
        }
    }

    /** {@inheritDoc} */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // delete has no try block, so an unknown URI or a database error reaches the caller.
        // Inside applyBatch, such an error rolls back the whole batch.
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        
        final SelectionBuilder builder = buildSimpleSelection(uri);
        int retVal = builder.where(selection, selectionArgs).delete(db);
        // Observers are notified even when nothing was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return retVal;
    }

    /** {@inheritDoc} */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        // The whole batch runs in one transaction. insert, update and delete get their database
        // from the same helper, so their writes take part in it.
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            final int numOperations = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++) {
                // Each operation receives the results so far, so it can back-reference an earlier
                // one by index. For example, operation 1 can use the URI returned by operation 0.
                results[i] = operations.get(i).apply(this, results, i);
            }
            // Reached only if every operation returned normally; an exception skips it, and
            // endTransaction in finally then rolls back all earlier operations. insert and update
            // catch their own errors and return null or 0, so their failures surface only through
            // how each operation treats that result.
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Maps a URI to one table plus an id filter for writes, and detail URIs pick their WHERE
     * columns from whichever path ids are usable. Unknown codes throw, which update catches and
     * delete passes on.
     */
    private SelectionBuilder buildSimpleSelection(Uri uri) {
        final SelectionBuilder builder = new SelectionBuilder();
        final int match = URI_MATCHER.match(uri);
        switch (match) {
        	case TRACKS: {
                return builder.table("tracks");
            }
        	
        	case TRACKS_DETAIL: {
        		// Both ids come from contract helpers. An id counts as unusable here when it is
        		// blank, "-1" or the text "null".
        		String notationId = MusixmatchContract.TracksTable.getTrackId(uri);
                String trackId = MusixmatchContract.TracksTable.getSubId(uri);
                
                // Example: getTrackId gives "-1" and getSubId gives "555", so only the sub id is
                // usable and rows match track_mxm_id=555. The reverse, "12" with "null", matches
                // track_id=12.
                if(!StringHelper.isBlank(trackId) && !trackId.equals("-1") && !trackId.equals("null")
                		&& (StringHelper.isBlank(notationId) || notationId.equals("-1") || notationId.equals("null"))){
                	return builder.table("tracks").where("track_mxm_id=?", trackId);	
                }else if(!StringHelper.isBlank(notationId) && !notationId.equals("-1") && !notationId.equals("null")
                		&& (StringHelper.isBlank(trackId) || trackId.equals("-1") || trackId.equals("null"))){
                	return builder.table("tracks").where("track_id=?", notationId);
                }else{
                	// When both ids are usable, or neither is, both columns must match the raw
                	// values.
                	return builder.table("tracks").where("track_id=? AND track_mxm_id=?", notationId, trackId);
                }
        	}
        	
        	case TRACKS_BASIC:{
        		String notationId = MusixmatchContract.TracksTable.getTrackId(uri);
                
        		// Filters on the row's _id, not on track_id.
        		return builder.table("tracks").where("_id=?", notationId);
        	}
        	
            case ARTISTS: {
                return builder.table("artists");
            }
            
            case ARTISTS_ALBUMS: {
            	String notationId = MusixmatchContract.ArtistsTable.getArtistId(uri);
            	String trackId = MusixmatchContract.ArtistsTable.getSubId(uri);
            	// A row matches when either id matches, unlike the tracks detail case, which needs
            	// both ids when both are given.
            	return builder.table("artists").where("artist_id=? OR artist_mxm_id=?", notationId, trackId);
            }

            case FINGERPRINT_SEARCHES: {
                return builder.table("fingerprint_searches");
            }
            
            case FINGERPRINT_SEARCHES_DETAIL: {
            	String originalId = MusixmatchContract.FingerprintSearchesTable.getFingerprintId(uri);
            	// The path id is compared with mxm_track_id, so every search row for that track is
            	// affected, not a single search row.
            	return builder.table("fingerprint_searches").where("mxm_track_id=?", originalId);
            }
            
            case SEARCH_SUGGEST:{
            	return builder.table("search_suggest");
            }
            
            case CACHE_IMAGE_URLS: {
                return builder.table("cache_image_urls");
            }
            
            case CACHE_IMAGE_URLS_DETAIL: {
            	String imageUrlId = MusixmatchContract.CacheImageUrlsTable.getImageUrlId(uri);
                // The id read from the URI is compared with cache_image_start_url.
                return builder.table("cache_image_urls").where("cache_image_start_url=?", imageUrlId);
            }
            
            case SYNC_DATAS: {
                return builder.table("sync_datas");
            }
            
            case SYNC_DATAS_DETAIL: {
            	String syncId = MusixmatchContract.SyncDatasTable.getSyncId(uri);
                return builder.table("sync_datas").where("sync_data_type=?", syncId);
            }
            
            case PURCHASES: {
                return builder.table("purchases");
            }
            
            case PURCHASES_DETAIL: {
            	String purchaseId = MusixmatchContract.PurchasesTable.getPurchaseId(uri);
                return builder.table("purchases").where("_id=?", purchaseId);
            }
            
            case PROFILE_ACTIVITY: {
                return builder.table("profile_activity");
            }

            case TRANSLATIONS: {
                return builder.table("translations");
            }

            // Three path values are read. The getLocale value is compared with track_id, the
            // getTrackId value with track_mxm_id and the getTranslationId value with language.
            case TRANSLATIONS_DETAIL: {
            	String locale = MusixmatchContract.TranslationsTable.getLocale(uri);
            	String notationId = MusixmatchContract.TranslationsTable.getTrackId(uri);
                String trackId = MusixmatchContract.TranslationsTable.getTranslationId(uri);
                
                // Example: getLocale "-1", getTrackId "42" and getTranslationId "en" give
                // track_mxm_id=42 AND language=en. With getTranslationId blank, every language of
                // track 42 matches.
                if(!StringHelper.isBlank(notationId) && !notationId.equals("-1") && !notationId.equals("null")
                		&& (StringHelper.isBlank(locale) || locale.equals("-1") || locale.equals("null"))){
                	if(!StringHelper.isBlank(trackId)){
                		return builder.table("translations").where("track_mxm_id=? AND language=?", notationId, trackId);
                	}else{
                		return builder.table("translations").where("track_mxm_id=?", notationId);
                	}
                }else if(!StringHelper.isBlank(locale) && !locale.equals("-1") && !locale.equals("null")
                		&& (StringHelper.isBlank(notationId) || notationId.equals("-1") || notationId.equals("null"))){
                	// In this branch the getLocale value is usable and getTrackId is not, so rows
                	// are found by track_id.
                	if(!StringHelper.isBlank(trackId)){
                		return builder.table("translations").where("track_id=? AND language=?", locale, trackId);
                	}else{
                		return builder.table("translations").where("track_id=?", locale);
                	}
                }else{
                	// When both track ids are usable, or neither is, both are required, plus
                	// language when one is given.
                	if(!StringHelper.isBlank(trackId)){
                		return builder.table("translations").where("track_id=? AND track_mxm_id=? AND language=?", locale, notationId, trackId);
                	}else{
                		return builder.table("translations").where("track_id=? AND track_mxm_id=?", locale, notationId);
                	}
                }
            }
            
            case DRAFTS: {
            	String originalId = MusixmatchContract.Drafts.getDraftId(uri);
            	// Draft rows live in the tracks table, keyed by track_mxm_id.
            	return builder.table("tracks").where("track_mxm_id=?", originalId);
            }
            

            default: {
                throw new UnsupportedOperationException("buildSimpleSelection Unknown uri: " + uri);
            }
        }
    }
    
    /**
     * Read-side counterpart of buildSimpleSelection. List and detail URIs join tracks with
     * artists, and with fingerprint searches or translations, so one cursor carries the related
     * columns. Each addColumn call passes a column name shared by the joined tables together with
     * the table to take it from.
     */
    private SelectionBuilder buildExpandedSelection(Uri uri, int match) {
        final SelectionBuilder builder = new SelectionBuilder();
         
        switch (match) {
        	// LEFT OUTER JOIN keeps tracks that have no matching artist row, with the artist
        	// columns null.
        	case TRACKS: {
                return builder.table(
                			"tracks LEFT OUTER JOIN artists ON tracks.artist_mxm_id=artists.artist_mxm_id ");
            }
        	
        	// Same join as TRACKS, limited to track_starred=1 before the caller's selection is
        	// added.
        	case TRACKS_STARRED:{
        		return builder.table(
    					"tracks LEFT OUTER JOIN artists ON tracks.artist_mxm_id=artists.artist_mxm_id ")
    					.addColumn("_id", "tracks")
    					.addColumn("artist_id", "tracks").where("track_starred=1");
        	}
        	
        	case TRACKS_DETAIL: {
        		String notationId = MusixmatchContract.TracksTable.getTrackId(uri);
                String trackId = MusixmatchContract.TracksTable.getSubId(uri);
               
                
                // Unlike the write form, only blank and "-1" count as unusable here, and the
                // fallback matches either id. Example: getTrackId "null" with getSubId "7" reaches
                // the last branch and matches track_id='null' OR track_mxm_id=7.
                if(!StringHelper.isBlank(trackId) && !trackId.equals("-1")
                		&& (StringHelper.isBlank(notationId) || notationId.equals("-1"))){
                	builder
                	.table("tracks LEFT OUTER JOIN artists ON tracks.artist_mxm_id=artists.artist_mxm_id ")
                	.where("track_mxm_id=?", trackId);
                }else if(!StringHelper.isBlank(notationId) && !notationId.equals("-1")
                		&& (StringHelper.isBlank(trackId) || trackId.equals("-1"))){
                	builder
                	.table("tracks LEFT OUTER JOIN artists ON tracks.artist_mxm_id=artists.artist_mxm_id ")
                	.where("track_id=?", notationId);
                }else{
                	builder
                	.table("tracks LEFT OUTER JOIN artists ON tracks.artist_mxm_id=artists.artist_mxm_id ")
                	.where("track_id=? OR track_mxm_id=?", notationId, trackId);
                }
                // The table choices for _id and artist_id are added after the where clause, so
                // they apply to whichever branch ran.
                return builder.addColumn("_id", "tracks").addColumn("artist_id", "tracks");
        	}
        	
        	case TRACKS_BASIC:{
        		String notationId = MusixmatchContract.TracksTable.getTrackId(uri);
                
                // Reads the tracks table alone, without the artist join, filtered on _id.
                return builder.table("tracks").where("_id=?", notationId);
        	}
        	
        	// The search text in the path is not read here, so all filtering comes from the
        	// caller's selection.
        	case TRACKS_SEARCH:{
        		return builder.table(
        				"tracks LEFT OUTER JOIN artists ON tracks.artist_mxm_id=artists.artist_mxm_id ")
        				.addColumn("_id", "tracks")
        				.addColumn("artist_id", "tracks").addColumn(
        						"track_mxm_id", "tracks");
        	}
        	
            case ARTISTS: {
                return builder.table("artists");
            }
            
            case ARTISTS_ALBUMS: {
            	String notationId = MusixmatchContract.ArtistsTable.getArtistId(uri);
            	// Matches on either artist_id or artist_mxm_id; the second value is read with the
            	// tracks contract's getSubId.
            	String trackId = MusixmatchContract.TracksTable.getSubId(uri);
            	return builder.table("artists").where("artists.artist_id=? OR artists.artist_mxm_id=?", notationId, trackId);
            }
                  
            case FINGERPRINT_SEARCHES: {
            	// Each search row is joined to its artist and its track through the mxm ids;
            	// searches with no match keep null artist and track columns.
            	return builder.table("fingerprint_searches LEFT OUTER JOIN artists ON fingerprint_searches.mxm_artist_id=artists.artist_mxm_id LEFT OUTER JOIN tracks ON fingerprint_searches.mxm_track_id=tracks.track_mxm_id")
            			.addColumn("_id", "fingerprint_searches")
            			.addColumn("mxm_artist_id", "fingerprint_searches")
            			.addColumn("mxm_track_id", "fingerprint_searches");
            }

            case FINGERPRINT_SEARCHES_DETAIL: {  
            	String originalId = MusixmatchContract.FingerprintSearchesTable.getFingerprintId(uri);
            	return builder
            			.table("fingerprint_searches LEFT OUTER JOIN artists ON fingerprint_searches.mxm_artist_id=artists.artist_mxm_id LEFT OUTER JOIN tracks ON fingerprint_searches.mxm_track_id=tracks.track_mxm_id")
            			.addColumn("_id", "fingerprint_searches")
            			.addColumn("mxm_artist_id", "fingerprint_searches")
            			.addColumn("mxm_track_id", "fingerprint_searches")
            			.where("mxm_track_id=?", originalId);
            }
            
            case CACHE_IMAGE_URLS: {
                return builder.table("cache_image_urls");
            }
            
            case CACHE_IMAGE_URLS_DETAIL: {
            	String imageUrlId = MusixmatchContract.CacheImageUrlsTable.getImageUrlId(uri);
                return builder.table("cache_image_urls").where("cache_image_start_url=?", imageUrlId);
            }
            
            case SYNC_DATAS: {
                return builder.table("sync_datas");
            }
            
            case SYNC_DATAS_DETAIL: {
            	String syncId = MusixmatchContract.SyncDatasTable.getSyncId(uri);
                return builder.table("sync_datas").where("sync_data_type=?", syncId);
            }
            
            case PURCHASES: {
                return builder.table("purchases");
            }
            
            case PURCHASES_DETAIL: {
            	String purchaseId = MusixmatchContract.PurchasesTable.getPurchaseId(uri);
                return builder.table("purchases").where("_id=?", purchaseId);
            }
            
            case PROFILE_ACTIVITY: {
                return builder.table("profile_activity");
            }
            
            case TRANSLATIONS: {
            	// Starts from tracks, so tracks without translations appear with null translation
            	// columns. No filter is added beyond the caller's.
            	return builder.table("tracks LEFT OUTER JOIN artists ON tracks.artist_mxm_id=artists.artist_mxm_id LEFT OUTER JOIN translations ON tracks.track_mxm_id=translations.mxm_track_id")
                		.addColumn("_id", "translations")
                		.addColumn("mxm_artist_id", "translations")
                		.addColumn("mxm_track_id", "translations");
            }
            

            case TRANSLATIONS_DETAIL:
            // Both translation URI forms share this branch. Whatever getTranslationId returns,
            // when not blank, becomes a language filter.
            case TRANSLATIONS_TRACK:{
            	String locale = MusixmatchContract.TranslationsTable.getLocale(uri);
            	String notationId = MusixmatchContract.TranslationsTable.getTrackId(uri);
                String trackId = MusixmatchContract.TranslationsTable.getTranslationId(uri);
                
                if(!StringHelper.isBlank(notationId) && !notationId.equals("-1") && !notationId.equals("null")
                		&& (StringHelper.isBlank(locale) || locale.equals("-1") || locale.equals("null"))){
                	if(!StringHelper.isBlank(trackId)){
                		builder.table("tracks LEFT OUTER JOIN artists ON tracks.artist_mxm_id=artists.artist_mxm_id LEFT OUTER JOIN translations ON tracks.track_mxm_id=translations.mxm_track_id")
                		.where("track_mxm_id=? AND language=?", notationId, trackId);
                	}else{
                		builder.table("tracks LEFT OUTER JOIN artists ON tracks.artist_mxm_id=artists.artist_mxm_id LEFT OUTER JOIN translations ON tracks.track_mxm_id=translations.mxm_track_id")
                		.where("track_mxm_id=?", notationId);
                	}
                }else if(!StringHelper.isBlank(locale) && !locale.equals("-1") && !locale.equals("null")
                		&& (StringHelper.isBlank(notationId) || notationId.equals("-1") || notationId.equals("null"))){
                	if(!StringHelper.isBlank(trackId)){
                		builder.table("tracks LEFT OUTER JOIN artists ON tracks.artist_mxm_id=artists.artist_mxm_id LEFT OUTER JOIN translations ON tracks.track_mxm_id=translations.mxm_track_id")
                		.where("track_id=? AND language=?", locale, trackId);
                	}else{
                		builder.table("tracks LEFT OUTER JOIN artists ON tracks.artist_mxm_id=artists.artist_mxm_id LEFT OUTER JOIN translations ON tracks.track_mxm_id=translations.mxm_track_id")
                		.where("track_id=?", locale);
                	}
                }else{
                	if(!StringHelper.isBlank(trackId)){
                		builder.table("tracks LEFT OUTER JOIN artists ON tracks.artist_mxm_id=artists.artist_mxm_id LEFT OUTER JOIN translations ON tracks.track_mxm_id=translations.mxm_track_id")
                		.where("track_id=? AND track_mxm_id=? AND language=?",
                				locale, notationId, trackId);
                	}else{
                		builder.table("tracks LEFT OUTER JOIN artists ON tracks.artist_mxm_id=artists.artist_mxm_id LEFT OUTER JOIN translations ON tracks.track_mxm_id=translations.mxm_track_id")
                		.where("track_id=? AND track_mxm_id=?",
                				locale, notationId);
                	}
                }
                // _id and mxm_track_id are taken from translations and artist_id from tracks,
                // whichever branch set the filter.
                return builder
                		.addColumn("_id", "translations")
                		.addColumn("mxm_track_id", "translations")
                		.addColumn("artist_id", "tracks");
            }
            
            case DRAFTS: {
            	String originalId = MusixmatchContract.Drafts.getDraftId(uri);
            	// Same as the write form: draft rows are tracks rows keyed by track_mxm_id, with
            	// no join.
            	return builder.table("tracks").where("track_mxm_id=?", originalId);
            }

            default: {
                // Codes without a case here throw, and query turns that into a null cursor.
                throw new UnsupportedOperationException("buildExpandedSelection Unknown uri: " + uri
                        + " match: " + match);
            }
        }
    }
    
    /** {@inheritDoc} 
     * @throws FileNotFoundException */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // No URI opens a file; every call throws UnsupportedOperationException.
        switch(URI_MATCHER.match(uri)){
        	default:{
        		throw new UnsupportedOperationException("Unknown uri: " + uri);
        	}
        }
    }
    
    /**
     * Registers every path under the contract's authority, where * matches any single segment.
     */
    private static UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = MusixmatchContract.authority;

        // UriMatcher tries the entries under one segment in the order they were added. For that
        // reason literal segments such as "starred", "search" and "artist" are registered before
        // the wildcard forms they overlap.
        matcher.addURI(authority, "tracks", TRACKS);
        matcher.addURI(authority, "tracks/starred", TRACKS_STARRED);
        matcher.addURI(authority, "tracks/search/*", TRACKS_SEARCH);
        matcher.addURI(authority, "tracks/*/artist", TRACKS_ARTIST_DETAIL);
        // Example: "tracks/12/artist" resolves to TRACKS_ARTIST_DETAIL, "tracks/12/555" to
        // TRACKS_DETAIL, "tracks/search/abc" to TRACKS_SEARCH and "tracks/12" to TRACKS_BASIC.
        matcher.addURI(authority, "tracks/*/*", TRACKS_DETAIL);
        matcher.addURI(authority, "tracks/*", TRACKS_BASIC);
        
        matcher.addURI(authority, "artists", ARTISTS);
        matcher.addURI(authority, "artists/*/*", ARTISTS_ALBUMS);

        matcher.addURI(authority, "fingerprint_searches", FINGERPRINT_SEARCHES);
        matcher.addURI(authority, "fingerprint_searches/*", FINGERPRINT_SEARCHES_DETAIL);
        matcher.addURI(authority, "fingerprint_searches/*/track", FINGERPRINT_SEARCHES_TRACK);

        matcher.addURI(authority, "cache_image_urls", CACHE_IMAGE_URLS);
        matcher.addURI(authority, "cache_image_urls/*", CACHE_IMAGE_URLS_DETAIL);
        
        matcher.addURI(authority, "sync_datas", SYNC_DATAS);
        matcher.addURI(authority, "sync_datas/*", SYNC_DATAS_DETAIL);

        matcher.addURI(authority, "purchases", PURCHASES);
        matcher.addURI(authority, "purchases/*", PURCHASES_DETAIL);
        
        matcher.addURI(authority, "profile_activity", PROFILE_ACTIVITY);
        matcher.addURI(authority, "profile_activity/*", PROFILE_ACTIVITY_DETAIL);

        matcher.addURI(authority, "translations", TRANSLATIONS);
        // A two-segment tail gives TRANSLATIONS_DETAIL and a three-segment tail gives
        // TRANSLATIONS_TRACK; both build the same query.
        matcher.addURI(authority, "translations/*/*", TRANSLATIONS_DETAIL);
        matcher.addURI(authority, "translations/*/*/*", TRANSLATIONS_TRACK);

        matcher.addURI(authority, "drafts/*", DRAFTS);

        
        // Search
        matcher.addURI(authority, "external/audio/search/" + SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
        // The search framework may call with or without the typed text as a trailing segment, and
        // both forms map to SEARCH_SUGGEST.
        matcher.addURI(authority, "external/audio/search/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);
        
        // Shortcut refresh URIs get their own code, so query can answer them separately from
        // suggestions.
        matcher.addURI(authority, "external/audio/search/" + SearchManager.SUGGEST_URI_PATH_SHORTCUT, MEDIA_SEARCH_SUGGEST);
        matcher.addURI(authority, "external/audio/search/" + SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*", MEDIA_SEARCH_SUGGEST);


        return matcher;
    }
}
