/*
 * Holds a store track's url, name, audio preview and store id and passes them through an Android
 * Parcel. The JSON constructor of the store element fills url, name and preview through the
 * setters. writeToParcel and readFromParcel move all four strings in one fixed order.
 */
package com.landalor.android.model.store;

import android.os.Parcel;
import android.os.Parcelable;

import app.ui.AbstractStub;

public class MXMCoreStoreTrack extends AbstractStub implements Parcelable {

    private String url;
    private String name;
    private String audioPreview;
    private String storeId;

    public void setUrl( String url ) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public String getAudioPreview() {
        return audioPreview;
    }

    public void setAudioPreview( String audioPreview ) {
        this.audioPreview = audioPreview;
    }

    public void setName( String name ) {
        this.name = name;
    }

    public MXMCoreStoreTrack() {

    }

    public MXMCoreStoreTrack( Parcel in ) {
        readFromParcel( in );
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The order url, audioPreview, name, storeId differs from the field declaration order but must
     * keep matching writeToParcel. Otherwise name and preview would swap after a Parcel round
     * trip.
     */
    public void readFromParcel( Parcel in ) {
        url = in.readString();
        audioPreview = in.readString();
        name = in.readString();
        storeId = in.readString();
    }

    public void writeToParcel( Parcel out, int flags ) {
        out.writeString( url );
        out.writeString( audioPreview );
        out.writeString( name );
        out.writeString( storeId );
    }

    public static final Parcelable.Creator<MXMCoreStoreTrack> CREATOR = new Parcelable.Creator<MXMCoreStoreTrack>() {
        public MXMCoreStoreTrack createFromParcel( Parcel in ) {
            return new MXMCoreStoreTrack( in );
        }

        public MXMCoreStoreTrack[] newArray( int size ) {
            return new MXMCoreStoreTrack[size];
        }
    };

}
