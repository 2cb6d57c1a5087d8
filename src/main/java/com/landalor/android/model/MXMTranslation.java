/*
 * Builds a track translation from another translation, from a Parcel, or from a database Cursor
 * row, and lists the columns that row must have. The Cursor path reads three fixed positions of
 * TranslationColumns.PROJECTION and then parses the raw translation text through loadFromJson.
 */
package com.landalor.android.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class for handling the MXM translations.
 */
public class MXMTranslation extends MXMCoreTranslation {

    public static final Parcelable.Creator<MXMTranslation> CREATOR = new Parcelable.Creator<MXMTranslation>() {

        @Override
        public MXMTranslation createFromParcel(Parcel p_parcel) {
            return fromParcel(p_parcel);
        }

        public MXMTranslation fromParcel(Parcel p_parcel) {
            return new MXMTranslation(p_parcel);
        }

        @Override
        public MXMTranslation[] newArray(int p_length) {
            return newTranslationArray(p_length);
        }

        public MXMTranslation[] newTranslationArray(int p_length) {
            return new MXMTranslation[p_length];
        }

    };

    /**
     * A null toCopy leaves everything as the superclass set it. language and trackId are set after
     * loadFromJson, so the copy's values win over anything the JSON load sets for them.
     */
    public MXMTranslation(MXMCoreTranslation toCopy) {
        if (toCopy!=null) {
            loadFromJson(toCopy.getJson());
            setLanguage(toCopy.getLanguage());
            setTrackId(toCopy.getTrackId());
        }
    }

    public MXMTranslation(Cursor p_cursor) {
        loadFromCursor(p_cursor);
    }

    public MXMTranslation(Parcel p_in) {
        super(p_in);
    }

    /**
     * Positions follow TranslationColumns.PROJECTION: index 2 is tracks.track_mxm_id, 51 is
     * translations.language and 52 is translations.translation_raw. trackId therefore receives the
     * track's mxm id. Inserting or removing a column before these positions shifts the indexes,
     * and this method then reads the wrong values.
     */
    private void loadFromCursor(Cursor p_cursor) {
        this.trackId = p_cursor.getLong(2);
        this.language = p_cursor.getString(51);
        this.json = p_cursor.getString(52);
        loadFromJson(this.json);
    }

    public interface TranslationColumns {
        /**
         * Fifty-three columns drawn from tracks, artists and translations; loadFromCursor depends
         * on this order.
         */
        String[] PROJECTION = new String[] { "tracks._id",
                "tracks.track_id", "tracks.track_mxm_id",
                "tracks.track_title", "tracks.track_album_title", "tracks.track_album_coverart",
                "tracks.track_album_coverart_350_350", "tracks.track_album_coverart_500_500", "tracks.track_album_coverart_800_800",
                "tracks.track_duration", "tracks.track_artist_title", "tracks.artist_id",
                "tracks.track_lyric", "tracks.track_lyric_mxm_id", "tracks.track_lyric_copyright",
                "tracks.track_lyric_tracking", "tracks.artist_mxm_id", "tracks.track_status",
                "tracks.track_ttl", "tracks.track_starred", "tracks.track_starred_timestamp",
                "tracks.track_local_title", "tracks.track_local_artist_title", "tracks.track_feedback_sent",
                "tracks.track_instrumental", "tracks.track_has_subtitle", "tracks.track_lyrics_is_restricted",
                "tracks.track_lyrics_tracking_html", "tracks.track_explicit", "tracks.track_edit_url",
                "tracks.track_share_url", "tracks.track_spotify_id", "tracks.track_lyrics_tracking_pixel_url",
                "tracks.track_played_counter", "tracks.track_last_played", "tracks.track_can_edit",
                "tracks.track_verified", "tracks.track_ttl2", "tracks.track_confidence",
                "tracks.track_local_album_title", "tracks.track_locked", "tracks.track_translations",
                "tracks.track_subtitle_length", "tracks.track_lyrics_user", "tracks.track_subtitle_user",
                "tracks.track_lyrics_language", "tracks.track_vanity_url", "tracks.track_abs_id",
                "artists.artist_json", "tracks.track_verifier_user", "translations.original_language",
                "translations.language", "translations.translation_raw" };
    }
}
