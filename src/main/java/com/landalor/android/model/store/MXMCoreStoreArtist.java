/*
 * Holds a store artist's url and name and passes them through an Android Parcel; CREATOR rebuilds
 * an instance by reading the two strings in the order writeToParcel wrote them.
 */
package com.landalor.android.model.store;

import android.os.Parcel;
import android.os.Parcelable;

import app.ui.AbstractStub;

public class MXMCoreStoreArtist extends AbstractStub implements Parcelable {

    private String url;
    private String name;

    public void setUrl( String url ) {
        this.url = url;
    }

    public void setName( String name ) {
        this.name = name;
    }

    public MXMCoreStoreArtist() {

    }

    public MXMCoreStoreArtist( Parcel in ) {
        readFromParcel( in );
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Reads url, then name, matching writeToParcel; Parcel data carries no field names, so
     * changing either side alone mixes up the two values.
     */
    public void readFromParcel( Parcel in ) {
        url = in.readString();
        name = in.readString();
    }

    public void writeToParcel( Parcel out, int flags ) {
        out.writeString( url );
        out.writeString( name );
    }

    public static final Parcelable.Creator<MXMCoreStoreArtist> CREATOR = new Parcelable.Creator<MXMCoreStoreArtist>() {
        public MXMCoreStoreArtist createFromParcel( Parcel in ) {
            return new MXMCoreStoreArtist( in );
        }

        public MXMCoreStoreArtist[] newArray( int size ) {
            return new MXMCoreStoreArtist[size];
        }
    };

}
