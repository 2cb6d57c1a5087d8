/*
 * Stores artists in a content-provider table and reads them back by artist id. cacheArtist turns
 * an artist into column values, updates the row whose artist_mxm_id matches, and inserts a new row
 * only when the update changed none. getCachedArtist queries the provider and rebuilds an artist
 * through fillArtistFromCursor. The singleton is kept in the inherited instance field.
 */
package app.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.landalor.android.core.api.config.StatusCode;
import com.landalor.android.model.MXMCoreArtist;

import org.json.JSONObject;

/**
 * Artist caching.
 */
public class ArtistCache extends ArtistHelper {

    /**
     * Gets the instance.
     *
     * @return the instance
     */
    public static ArtistCache getInstance() {
        // Replaces an instance of any other ArtistHelper type, so the cast below holds.
        if (instance == null || !(instance instanceof ArtistCache))
            instance = new ArtistCache();

        return (ArtistCache) instance;
    }

    @Override
    public MXMCoreArtist getCachedArtist(final Context context, final long mxmArtistId) {
        Cursor cursor = null;

        try {
            // The artist id is passed to buildArtistUri together with -1. Rows are sorted by
            // artist_id descending, so the highest artist_id comes first when several rows match.
            cursor = context.getContentResolver().query(MusixmatchContract.ArtistsTable.buildArtistUri(String.valueOf(-1),
                    String.valueOf(mxmArtistId)), ArtistColumns.ARTIST_COLUMNS, null, null, "artists.artist_id DESC");

            if (cursor != null && cursor.getCount() != 0) {

                // move to first position
                cursor.moveToFirst();

                // create a new artist object
                MXMCoreArtist artist = new MXMCoreArtist();
                // An empty cursor and a failed query both give null, and the cursor is closed in
                // finally on every path.
                getInstance().fillArtistFromCursor(context, cursor, artist);
                return artist;
            }
            return null;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    @Override
    public void cacheArtist(final Context context, final MXMCoreArtist artist) {
        if (context == null || artist == null)
            return;

        AppLogger.info("ArtistHelper", "addArtistToCache");

        final ContentValues values = toContentValues(artist);
        // Null means the artist is unsuccessful or has a negative id, and nothing is written.
        // Otherwise the matching artist_mxm_id row is updated, and a new row is inserted only when
        // that update touched no rows.
        if (values == null)
            return;

        // UPDATE ARTIST ----------------------------------
        int rows = context.getContentResolver().update(MusixmatchContract.ArtistsTable.contentUri, values, "artist_mxm_id=" + artist.getId(), null);

        // INSERT ARTIST IF NECESSARY ----------------------------------
        if (rows <= 0)
            context.getContentResolver().insert(MusixmatchContract.ArtistsTable.contentUri, values);
    }

    /**
     * Fill artist from cursor.
     *
     * @param context the context
     * @param cursor  the cursor
     * @param artist  the artist
     */
    public void fillArtistFromCursor(Context context, Cursor cursor, MXMCoreArtist artist) {
        // Reads cursor positions 1, 4 and 5 as update time, expiry and JSON, so the projection
        // must keep that column order. The status is set to 200 first and stays 200 even if JSON
        // parsing fails, in which case the error is only printed.
        artist.setStatus(StatusCode.fromCode(200));
        artist.setUpdateTime(cursor.getLong(1));
        artist.setExpiresAt(cursor.getLong(4));
        try {
            artist.loadFromJson(context, new JSONObject(cursor.getString(5)), "info");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * To content values.
     *
     * @param artist the artist
     * @return the content values
     */
    private ContentValues toContentValues(final MXMCoreArtist artist) {
        // Unsuccessful artists and artists with negative ids produce no values, and cacheArtist
        // then skips the write.
        if (!artist.getStatus().isSuccess() || artist.getId() < 0)
            return null;

        final ContentValues values = new ContentValues();
        // The update time goes into the artist_id column only when it is positive; otherwise the
        // column is left out.
        if (artist.getUpdateTime() > 0) {
            values.put("artist_id", artist.getUpdateTime());
        }
        values.put("artist_mxm_id", artist.getId());
        values.put("artist_title", artist.getName());
        values.put("artist_ttl", artist.getExpiresAt());
        try {
            // The JSON's artist_ttl is set to now plus 86,400,000 ms (24 hours), while the
            // artist_ttl column holds getExpiresAt. A failure here is printed, and the JSON is
            // stored anyway.
            artist.getJson().put("artist_ttl", System.currentTimeMillis() + 86400000L);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // json column
        values.put("artist_json", artist.getJson().toString());
        return values;
    }

}
