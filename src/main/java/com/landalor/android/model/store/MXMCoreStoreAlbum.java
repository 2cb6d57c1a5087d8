/*
 * Holds a store album's url, name and artwork as strings and passes them through an Android
 * Parcel. writeToParcel writes the three strings, and the Parcel constructor and CREATOR rebuild
 * the object by reading them back in the same order.
 */
package com.landalor.android.model.store;

import android.os.Parcel;
import android.os.Parcelable;

import app.ui.AbstractStub;

public class MXMCoreStoreAlbum extends AbstractStub implements Parcelable {

    private String url;
    private String name;
    private String artwork;

    public void setUrl( String url ) {
        this.url = url;
    }

    public void setName( String name ) {
        this.name = name;
    }

    public MXMCoreStoreAlbum() {

    }

    public MXMCoreStoreAlbum( Parcel in ) {
        readFromParcel( in );
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The read order url, name, artwork must match writeToParcel exactly, because Parcel values
     * are positional: swapping two reads would silently put one string into another field.
     */
    public void readFromParcel( Parcel in ) {
        url = in.readString();
        name = in.readString();
        artwork = in.readString();
    }

    public void writeToParcel( Parcel out, int flags ) {
        out.writeString( url );
        out.writeString( name );
        out.writeString( artwork );
    }

    public static final Parcelable.Creator<MXMCoreStoreAlbum> CREATOR = new Parcelable.Creator<MXMCoreStoreAlbum>() {
        public MXMCoreStoreAlbum createFromParcel( Parcel in ) {
            return new MXMCoreStoreAlbum( in );
        }

        public MXMCoreStoreAlbum[] newArray( int size ) {
            return new MXMCoreStoreAlbum[size];
        }
    };

}
