package com.landalor.android.model.sync;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.landalor.android.core.api.config.StatusCode;
import com.landalor.android.model.MXMCoreLyrics;
import com.landalor.android.model.MXMCoreTrack;

import java.util.ArrayList;

import app.ui.JsonUtils;
import app.ui.AppLogger;
import app.ui.ResourceIds;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *         Holds two entities:
 *         <li/>Track metadata
 *         <li/>Synced lyrics(for the current supported mode: subtitles)
 *         So, this is the container/wrapper for these two.
 */
public class MXMCoreSyncMetadata implements Parcelable {

    public static String copyright = "Lyrics powered by www.lyrics-provider.example";
    public static void loadCopyright( Context context ) {

        if( copyright == null ) {
            copyright = context.getResources().getString( ResourceIds.StringIds.mxm_default_copyright );
        }
    }

    private StatusCode status;
    private MXMCoreTrack track;
    private MXMCoreLyrics lyrics;
    private String subtitles;

    private String originalTitle;
    private String originalArtist;
    private String originalAlbumName;
    private String originalAlbumArtist;
    /**
     * These defaults are sent by toJson when setOriginalMetadata was never called.
     */
    private String uri = "";
    private long duration;
    private String source = "android-player";
    private String version = "1.0";
    private ArrayList<String> syncIds;

    public MXMCoreSyncMetadata() {
        initialize();
    }

    public MXMCoreSyncMetadata( Parcel in ) {
        initialize();
        readFromParcel( in );
    }

    public MXMCoreSyncMetadata( JSONObject json ) {
        initialize();
        fromJson( json );
    }

    /**
     * Status starts at code 0 until fromJson or a Parcel sets it. The list is created here because
     * addSyncId and readFromParcel both assume it exists.
     */
    private void initialize() {
        status = StatusCode.fromCode( 0 );

        syncIds = new ArrayList<String>();
    }

    public void setSubtitles( String subtitles ) {
        this.subtitles = subtitles;
    }

    public MXMCoreTrack getTrack() {
        return track;
    }

    public MXMCoreLyrics getLyrics() {
        return lyrics;
    }

    public String getOriginalTitle() {
        return originalTitle;
    }

    public String getOriginalArtist() {
        return originalArtist;
    }

    public String getUri() {
        return uri;
    }

    public long getDuration() {
        return duration;
    }

    public void setTrack( MXMCoreTrack track ) {
        this.track = track;
    }

    public void setLyrics( MXMCoreLyrics lyrics ) {
        this.lyrics = lyrics;
    }

    public StatusCode getStatus() {
        return status;
    }

    public ArrayList<String> getSyncIds() {
        return syncIds;
    }

    /**
     * Skips ids already present, using a linear contains check, so the list keeps first-insertion
     * order without duplicates.
     */
    public void addSyncId( String id ) {
        if( !syncIds.contains( id ) ) {
            syncIds.add( id );
        }
    }

    public void addSyncIds( ArrayList<String> idsToAdd ) {
        for( String id : idsToAdd ) {
            addSyncId( id );
        }
    }

    /**
     * Sets the original track metadata; the duration is truncated to whole seconds.
     */
    public void setOriginalMetadata( String originalTitle,
                                     String originalArtist,
                                     String originalAlbumName,
                                     String originalAlbumArtist,
                                     String uri,
                                     long duration ) {

        this.originalTitle = originalTitle;
        this.originalArtist = originalArtist;
        this.originalAlbumName = originalAlbumName;
        this.originalAlbumArtist = originalAlbumArtist;
        this.uri = uri;
        // duration / 1000L is integer division, so Math.floor acts on an already truncated value.
        // The result stays in milliseconds, cut down to a whole second: 125678 becomes 125, then
        // 125000. A negative input such as -1500 truncates toward zero to -1000.
        this.duration = (long) ( Math.floor( duration / 1000L ) * 1000.0 );
        // Resets source and version to their defaults even if a Parcel had supplied other values.
        this.source = "android-player";
        this.version = "1.0";
    }

    /**
     * track must be set first, since toJson(false) is called on it unchecked. Its fields are
     * merged into the same body object as the original_* keys.
     */
    public JSONObject toJson()
            throws JSONException {
        JSONObject syncMetadata = new JSONObject();
        JSONObject bodyObject = new JSONObject();

        bodyObject.put( "original_title", originalTitle );
        bodyObject.put( "original_artist", originalArtist );
        bodyObject.put( "original_album_name", originalAlbumName );
        bodyObject.put( "original_album_artist", originalAlbumArtist );
        bodyObject.put( "original_uri", uri );
        bodyObject.put( "original_duration", duration );
        bodyObject.put( "source", source );
        bodyObject.put( "version", version );

        JSONArray syncIdArray = new JSONArray();
        for( String id : syncIds ) {
            syncIdArray.put( id );
        }
        bodyObject.put( "sync_id_list", syncIdArray );

        JSONObject trackObject = track.toJson( false );
        JsonUtils.merge( bodyObject, trackObject );

        /**
         * Build the json for subtitles
         */
        if( subtitles != null ) {
            JSONArray parsedSubtitles = parseSubtitles();
            syncMetadata.put( "subtitles", parsedSubtitles );
        }

        syncMetadata.put( "metadata", bodyObject );

        return syncMetadata;
    }

    public void fromJson( JSONObject jsonObject ) {
        try {
            JSONObject metaData = JsonUtils.optJSONObject( jsonObject, "metadata" );
            // Set to 200 before parsing so that any failure later in the try block overwrites it
            // with 404. Fields already built by then remain in place.
            status = StatusCode.fromCode( 200 ); //Default to OK
            /**
             * Build track object
             */
            this.track = new MXMCoreTrack( metaData );
            this.track.setStatusCode( StatusCode.fromCode( 200 ) );
            /**
             * Build lyrics object
             */
            this.lyrics = new MXMCoreLyrics();
            this.lyrics.setStatusCode( StatusCode.fromCode( 200 ) );
            this.lyrics.setCopyright( MXMCoreSyncMetadata.copyright );

            // This local array shadows the field; each id is merged into the field through
            // addSyncId, which drops duplicates.
            JSONArray syncIds = JsonUtils.optJSONArray( metaData, "sync_id_list" );
            if( syncIds != null ) {
                for( int i = 0; i < syncIds.length(); i++ ) {
                    addSyncId( syncIds.getString( i ) );
                }
            }
            // A null result means the subtitles were missing or could not be converted; the branch
            // below then marks the track as having no subtitles.
            JSONArray lyricsBodyArray = getSubtitlesArray( jsonObject );
            /**
             * Let's validate the lyrics-array data
             */
            if( lyricsBodyArray == null ) {
                this.lyrics.setBody( (String) null );
                this.track.setHasSubtitles( 0 );
            } else {

                this.lyrics.setBody( lyricsBodyArray.toString() );
                this.track.setHasSubtitles( 1 );
                // The lyrics id is copied from the track, so only lyrics that have subtitles are
                // linked to the track's lyrics id.
                this.lyrics.setLyricsId( this.track.getLyricsId() );
            }

        } catch( Exception ex ) {
            ex.printStackTrace();
            status = StatusCode.fromCode( 404 );
        }
    }

    /**
     * Update the lyrics json
     */
    public void updateLyricsBody() {
        try {
            JSONArray subtitlesObject = parseSubtitles();
            JSONArray finalObject = buildTimedLines( subtitlesObject );
            this.lyrics.setBody( finalObject.toString() );
        } catch( Exception e ) {
            AppLogger.warnWithThrowable( "MXMSyncMetadata", "Main method updateLyricsBody fails! Trying fallback method..", e );
            try {
                this.lyrics.setBody( subtitles.toString() );
            } catch( Exception ex ) {
                AppLogger.warnWithThrowable( "MXMSyncMetadata", "Fallback method updateLyricsBody fails!", ex );
            }
        }
    }

    /**
     * Reads the "subtitles" array and converts it to timed lines; null on failure.
     */
    private JSONArray getSubtitlesArray( JSONObject jsonObject ) {

        try {
            JSONArray lyricsObject = JsonUtils.optJSONArray( jsonObject, "subtitles" );
            JSONArray finalObject = buildTimedLines( lyricsObject );

            return finalObject;
        } catch( JSONException e ) {
            e.printStackTrace();
        } catch( Exception e ) {
            e.printStackTrace();
        }
        return null;
    }

    public JSONArray parseSubtitles()
            throws JSONException {
        // Throws JSONException when the stored string is not a JSON array.
        JSONArray subsObject = new JSONArray( subtitles );
        return subsObject;
    }

    /**
     * Each input line gives seconds in "t" or, for resynced lyrics, in time.total, and text in "x"
     * or "text". Each output line is {text, time:{hundredths, minutes, seconds, total}}. Lines
     * keep their input order, and one bad line aborts the whole conversion.
     */
    private JSONArray buildTimedLines( JSONArray subsObject )
            throws JSONException, Exception {
        JSONArray newSubtitlesArray = new JSONArray();
        JSONObject newLineObject;
        JSONObject newTimeObject;
        JSONObject lineObject;
        for( int i = 0, len = subsObject.length(); i < len; i++ ) {
            lineObject = subsObject.getJSONObject( i );
            double totalInSeconds = JsonUtils.optDouble( lineObject, "t" );
            // A negative "t" sends the lookup to the nested time.total value. If that also yields
            // -1, the next check throws.
            if( totalInSeconds < 0 ) {
            //RESYNCED LYRICS
                JSONObject time = JsonUtils.optJSONObject( lineObject, "time" );
                totalInSeconds = JsonUtils.optDouble( time, "total" );
            }
            if( totalInSeconds == -1 ) throw new Exception( "Wrong resync format" );
            // Rounds to two decimals: 83.456 becomes 8345.6, which rounds to 8346 and then divides
            // to 83.46.
            totalInSeconds = (double) ( Math.round( totalInSeconds * Math.pow( 10, 2 ) ) ) / Math.pow( 10, 2 );
            int idx = String.valueOf( totalInSeconds ).indexOf( "." );
            String tmpHunderths = "00";
            try {
                // Takes the digits after the decimal point of the printed value and pads a single
                // digit: 83.46 gives "46", 83.5 gives "5" and then "50", and 83.0 gives "00". If
                // substring throws, the "00" default is kept.
                tmpHunderths = String.valueOf( totalInSeconds ).substring( idx + 1 );
                if( tmpHunderths.length() == 1 ) {
                    tmpHunderths = tmpHunderths + "0";
                }
            } catch( Exception ex ) {
                //SILENT CATCH
            }

            int hundreths = Integer.valueOf( tmpHunderths );
            // Minutes and seconds come from the whole seconds only: 83.46 truncates to 83, which
            // gives 1 minute and 23 seconds.
            int minutes = (int) ( totalInSeconds ) / 60;
            int seconds = (int) ( totalInSeconds ) % 60;

            newLineObject = new JSONObject();
            newTimeObject = new JSONObject();

            String text = JsonUtils.optString( lineObject, "x" );
            // "text" is tried only when the "x" lookup returns null.
            if( text == null ) {
                text = JsonUtils.optString( lineObject, "text" );
            }
            newLineObject.put( "text", text );

            newTimeObject.put( "hundredths", hundreths );
            newTimeObject.put( "minutes", minutes );
            newTimeObject.put( "seconds", seconds );
            newTimeObject.put( "total", totalInSeconds );
            newLineObject.put( "time", newTimeObject );
            newSubtitlesArray.put( newLineObject );
        }
        return newSubtitlesArray;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Must mirror writeToParcel field for field: subtitles, four original strings, uri, duration,
     * source, version, status code, track, lyrics, then sync ids.
     */
    public void readFromParcel( Parcel in ) {
        subtitles = in.readString();

        originalTitle = in.readString();
        originalArtist = in.readString();

        originalAlbumName = in.readString();
        originalAlbumArtist = in.readString();

        uri = in.readString();
        duration = in.readLong();

        source = in.readString();
        version = in.readString();

        status = StatusCode.fromCode( in.readInt() );

        track = in.readParcelable( MXMCoreTrack.class.getClassLoader() );
        lyrics = in.readParcelable( MXMCoreLyrics.class.getClassLoader() );

        // Clears the list created by initialize, then readStringList fills that same instance, so
        // it is not replaced.
        syncIds.clear();
        in.readStringList( syncIds );
    }

    public void writeToParcel( Parcel out, int flags ) {
        out.writeString( subtitles );

        out.writeString( originalTitle );
        out.writeString( originalArtist );

        out.writeString( originalAlbumName );
        out.writeString( originalAlbumArtist );

        out.writeString( uri );
        out.writeLong( duration );

        out.writeString( source );
        out.writeString( version );

        out.writeInt( status.getCode() );

        out.writeParcelable( track, flags );
        out.writeParcelable( lyrics, flags );

        out.writeStringList( syncIds );
    }

    public static final Parcelable.Creator<MXMCoreSyncMetadata> CREATOR = new Parcelable.Creator<MXMCoreSyncMetadata>() {
        public MXMCoreSyncMetadata createFromParcel( Parcel in ) {
            return new MXMCoreSyncMetadata( in );
        }

        public MXMCoreSyncMetadata[] newArray( int size ) {
            return new MXMCoreSyncMetadata[size];
        }
    };
}
