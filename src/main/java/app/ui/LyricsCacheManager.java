/*
 * Keeps in-memory sets of track IDs whose lyrics are stored, keyed both by MediaStore ID and by
 * MXM ID, plus two sets for rows flagged as saved offline. init starts an asynchronous
 * content-provider query, and CacheQueryHandler.onQueryComplete fills the sets from every row with
 * non-null lyrics. cacheIfHasLyrics adds IDs later as lyrics arrive. The lookups report a track as
 * cached only when its ID is in a cache set and either InappHelper.canUseOfflineLyrics() is true
 * or the ID is also in the offline set that lookup checks. Before the query finishes, a lookup
 * finds only IDs added through cacheIfHasLyrics.
 */
package app.ui;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.landalor.android.model.MXMCoreTrack;
import com.landalor.android.model.ModelTrack;

import java.util.HashSet;

public class LyricsCacheManager
{
    private static HashSet<Long> cachedMediaStoreIds = new HashSet<Long>();
    private static HashSet<Long> cachedMxmIds        = new HashSet<Long>();
    private static HashSet<Long> offlineMxmIds       = new HashSet<Long>();
    private static HashSet<Long> offlineMediaStoreIds  = new HashSet<Long>();

    public static void init(Context context)
    {
        AppLogger.debug("LyricsCacheManager", "init");

        // Load the IDs of all tracks that already have lyrics stored
        new CacheQueryHandler(context.getContentResolver())
            .startQuery(42, null, MusixmatchContract.TracksTable.contentUri, new String[] { "track_id",
                                                                                          "track_mxm_id",
                                                                                          "tracks_rewarded_save_offline"},
                        "track_lyric IS NOT NULL", null, null);
        
    }

    /**
     * A null or 0 ID is skipped, so 0 acts as "no ID". A repeated ID leaves the HashSet unchanged.
     */
    private static synchronized void addCachedIds(Long mediaStoreId, Long mxmId)
    {
        if(null != cachedMediaStoreIds
        && null != mediaStoreId
        && 0 != mediaStoreId)
        {
            cachedMediaStoreIds.add(mediaStoreId);
            AppLogger.debug("LyricsCacheManager", "add MediaStore track ID " + mediaStoreId);
        }

        if(null != cachedMxmIds
        && null != mxmId
        && 0 != mxmId)
        {
            cachedMxmIds.add(mxmId);
            AppLogger.debug("LyricsCacheManager", "add MXM track ID " + mxmId);
        }
    }

    /**
     * The set names are crossed against their contents: offlineMxmIds receives the MediaStore ID
     * and is read by isMediaStoreIdCached, and offlineMediaStoreIds receives the MXM ID and is
     * read by isMxmIdCached.
     */
    private static synchronized void addOfflineIds(Long mediaStoreId, Long mxmId)
    {
        if(null != offlineMxmIds
        && null != mediaStoreId
        && 0 != mediaStoreId)
        {
            offlineMxmIds.add(mediaStoreId);
            AppLogger.debug("LyricsCacheManager", "add saved offline MXM track ID " + mediaStoreId);
        }

        if(null != offlineMediaStoreIds
        && null != mxmId
        && 0 != mxmId)
        {
            offlineMediaStoreIds.add(mxmId);
            AppLogger.debug("LyricsCacheManager", "add saved offline MediaStore track ID " + mxmId);
        }
    }

    /**
     * Null or empty lyrics add nothing. The two IDs are then filtered as in addCachedIds.
     */
    public static void cacheIfHasLyrics(Long mediaStoreId, Long mxmId, String lyrics)
    {
        if(!TextUtils.isEmpty(lyrics))
            addCachedIds(mediaStoreId, mxmId);
    }

    /**
     * Turns the model into the core track through initFields, then matches on either ID.
     */
    public static synchronized boolean isTrackCached(final ModelTrack track)
    {
        return null != track
            && isMxmTrackCached(track.initFields());
    }

    public static synchronized boolean isMxmTrackCached(final MXMCoreTrack track)
    {
        return null != track
            && (isMxmIdCached(track.getTrackId())
             || isMediaStoreIdCached(track.getLocalTrackId()));
    }

    /**
     * Example: with 7 in cachedMediaStoreIds and canUseOfflineLyrics() false, the result is true
     * only if offlineMxmIds also holds 7.
     */
    public static synchronized boolean isMediaStoreIdCached(Long mediaStoreTrackId)
    {
        return null != mediaStoreTrackId
            && null != cachedMediaStoreIds
            && cachedMediaStoreIds.contains(mediaStoreTrackId)
            && (InappHelper.canUseOfflineLyrics() || (null != offlineMxmIds && offlineMxmIds.contains(mediaStoreTrackId)));
    }

    private static synchronized boolean isMxmIdCached(Long mxmId)
    {
        return null != mxmId
            && null != cachedMxmIds
            && cachedMxmIds.contains(mxmId)
            && (InappHelper.canUseOfflineLyrics() || (null != offlineMediaStoreIds && offlineMediaStoreIds.contains(mxmId)));
    }

    static class CacheQueryHandler extends AsyncQueryHandler
    {
        private CacheQueryHandler(final ContentResolver resolver)
        {
            super(resolver);
        }

        @Override
        protected void onQueryComplete(final int token, Object cookie, final Cursor cursor)
        {
            AppLogger.debug("LyricsCacheManager", "onQueryComplete");
            // Each row adds both IDs. A tracks_rewarded_save_offline value of exactly 1 also adds
            // them to the offline sets.
            if(null != cursor && cursor.getCount() > 0)
                for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
                {
                    long mediaStoreId = cursor.getLong(cursor.getColumnIndex("track_id"));
                    long mxmId        = cursor.getLong(cursor.getColumnIndex("track_mxm_id"));
                    addCachedIds(mediaStoreId, mxmId);
                    if(cursor.getInt(cursor.getColumnIndex("tracks_rewarded_save_offline")) == 1)
                        addOfflineIds(mediaStoreId, mxmId);
                }
            // The cursor is closed whether or not it had rows.
            if(null != cursor)
                cursor.close();
        }
    }
}
