/*
 * Groups the store name with optional track, album and artist entries, built either from a JSON
 * reply object or from an Android Parcel. initialize resets every field before either source fills
 * it, so a missing sub-object stays null. Parcel writing and reading nest the three parts as
 * Parcelables and carry the status as its integer code.
 */
package com.landalor.android.model.store;

import android.os.Parcel;
import android.os.Parcelable;

import com.landalor.android.core.api.config.StatusCode;

import app.ui.AbstractStub;

import org.json.JSONException;
import org.json.JSONObject;

public class MXMCoreStoreElement implements Parcelable, Cloneable {

    private String storeName;
    private MXMCoreStoreTrack track;
    private MXMCoreStoreAlbum album;
    private MXMCoreStoreArtist artist;

    private StatusCode status;

    private AbstractStub meta = null;

    public MXMCoreStoreElement() {
        initialize();
    }

    public MXMCoreStoreElement( Parcel in ) {
        initialize();
        readFromParcel( in );
    }

    private void initialize() {
        meta = null;

        storeName = null;

        track = null;
        album = null;
        artist = null;

        // Defaults to the 200 code, so an element built from JSON or with the no-argument
        // constructor reports that status unless a Parcel supplies another code.
        status = StatusCode.fromCode( 200 );
    }

    /**
     * store_name is required because getString throws JSONException when it is absent. Each
     * sub-object is optional: if it is missing or JSON null, isNull skips it and the field stays
     * null. Inside a sub-object that is present, every listed key is required. For example,
     * {"store_name":"s","store_album":null} produces an element with only a store name.
     */
    public MXMCoreStoreElement( JSONObject bodyObject )
            throws JSONException {

        initialize();

        storeName = bodyObject.getString( "store_name" );
        if( !bodyObject.isNull( "store_track" ) ) {
            this.track = new MXMCoreStoreTrack();
            JSONObject storeTrack = bodyObject.getJSONObject( "store_track" );
            track.setName( storeTrack.getString( "store_track_name" ) );
            track.setAudioPreview( storeTrack.getString( "store_track_audio_preview" ) );
            track.setUrl( storeTrack.getString( "store_track_url" ) );
        }
        if( !bodyObject.isNull( "store_album" ) ) {
            this.album = new MXMCoreStoreAlbum();
            JSONObject storeAlbum = bodyObject.getJSONObject( "store_album" );
            album.setName( storeAlbum.getString( "store_album_name" ) );
            album.setUrl( storeAlbum.getString( "store_album_url" ) );
        }
        if( !bodyObject.isNull( "store_artist" ) ) {
            this.artist = new MXMCoreStoreArtist();
            JSONObject storeArtist = bodyObject.getJSONObject( "store_artist" );
            artist.setName( storeArtist.getString( "store_artist_name" ) );
            artist.setUrl( storeArtist.getString( "store_artist_url" ) );
        }

    }

    public String getStoreName() {
        return storeName;
    }

    public MXMCoreStoreTrack getTrack() {
        return track;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Reads in the same order writeToParcel writes: name, track, album, artist, then the status
     * code. meta is never parceled, so after a round trip it is always the null set by initialize.
     */
    public void readFromParcel( Parcel in ) {
        storeName = in.readString();
        track = in.readParcelable( MXMCoreStoreTrack.class.getClassLoader() );
        album = in.readParcelable( MXMCoreStoreTrack.class.getClassLoader() );
        artist = in.readParcelable( MXMCoreStoreTrack.class.getClassLoader() );
        status = StatusCode.fromCode( in.readInt() );
    }

    public void writeToParcel( Parcel out, int flags ) {
        out.writeString( storeName );
        out.writeParcelable( track, flags );
        out.writeParcelable( album, flags );
        out.writeParcelable( artist, flags );
        out.writeInt( status.getCode() );
    }

    public static final Parcelable.Creator<MXMCoreStoreElement> CREATOR = new Parcelable.Creator<MXMCoreStoreElement>() {
        public MXMCoreStoreElement createFromParcel( Parcel in ) {
            return new MXMCoreStoreElement( in );
        }

        public MXMCoreStoreElement[] newArray( int size ) {
            return new MXMCoreStoreElement[size];
        }
    };

    /**
     * Object.clone copies fields shallowly, so the clone shares the same track, album and artist
     * instances with the original.
     */
    @Override
    protected Object clone()
            throws CloneNotSupportedException {
        MXMCoreStoreElement result = null;
        result = (MXMCoreStoreElement) super.clone();
        return result;
    }
}
