/*
 * Builds an MXMCoreTrack from a row of the tracks content provider. loadTrack queries one track by
 * its local id, using the projection in ModelTrack.TrackColumns. It hands the first row to
 * fillTrackFromCursor, which copies each column into the track by its fixed position.
 */
package app.ui;

import android.content.Context;
import android.database.Cursor;

import com.landalor.android.core.api.config.StatusCode;
import com.landalor.android.model.MXMCoreTrack;
import com.landalor.android.model.MXMTranslationsList;
import com.landalor.android.model.ModelTrack;

public class TrackCursorMapper {

    /**
     * Columns are read by index, so the cursor must use ModelTrack.TrackColumns.projection in its
     * exact order; a reordered or shorter projection shifts or breaks fields. The indexes are not
     * read in order: the local track id is column 1 and the status code is column 17.
     */
    public static void fillTrackFromCursor(MXMCoreTrack track, Cursor cursor) {
        track.setStatusCode(StatusCode.fromCode(cursor.getInt(17)));
        track.setLocalTrackId(cursor.getLong(1));
        track.setLocalArtistId(cursor.getLong(11));
        track.setAlbumName(cursor.getString(4));
        track.setArtistName(cursor.getString(10));
        track.setCoverArt100(cursor.getString(5));
        track.setCoverArt350(cursor.getString(6));
        track.setCoverArt500(cursor.getString(7));
        track.setCoverArt800(cursor.getString(8));
        track.setTrackName(cursor.getString(3));
        track.setTrackId(cursor.getLong(2));
        track.setArtistId(cursor.getLong(16));
        track.setLyricsId(cursor.getLong(13));
        track.setTrackLength(cursor.getInt(9));
        track.setTrackTtl(cursor.getLong(18));
        track.setTrackTtl2(cursor.getLong(37));
        track.setTrackConfidence(cursor.getInt(38));
        // The starred flag from column 19 and the long from column 20 are set together in one
        // call.
        track.setStarred(cursor.getInt(19), cursor.getLong(20));
        track.setTrackLocalName(cursor.getString(21));
        track.setArtistLocalName(cursor.getString(22));
        track.setAlbumLocalName(cursor.getString(39));
        track.setInstrumental(cursor.getInt(24));
        track.setHasSubtitles(cursor.getInt(25));
        track.setFeedbackSent(cursor.getInt(23));
        track.setExplicit(cursor.getInt(28));
        track.setTrackEditUrl(cursor.getString(29));
        track.setTrackShareUrl(cursor.getString(30));
        track.setSpotifyId(cursor.getString(31));

        // Setup track translation list
        track.setTranslationsUpdated(true);
        // The track is marked as having updated translations, and the list is parsed from the raw
        // string in column 41.
        MXMTranslationsList translationsList = new MXMTranslationsList(cursor.getString(41));
        track.setTranslations(translationsList);
        track.setCommonTrackVanityId(cursor.getString(46));
        track.setCommontrackId(cursor.getLong(47));
    }

    public static MXMCoreTrack loadTrack(Context context, long mLocalTrackId) {
        MXMCoreTrack track = null;
        // An id of zero or below skips the query and returns null. A missing row, or an exception
        // that is printed, also returns null. The finally block closes the cursor on every path
        // that opened one.
        if (mLocalTrackId > 0) {

            Cursor cursor = null;
            try {
                cursor = context.getContentResolver()
                        .query(MusixmatchContract.TracksTable.buildTrackUri(
                                String.valueOf(-1), String.valueOf(mLocalTrackId)),
                                ModelTrack.TrackColumns.projection,
                                null, null, null
                        );

                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        track = new MXMCoreTrack();
                        fillTrackFromCursor(track, cursor);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return track;
    }
}
