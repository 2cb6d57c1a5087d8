/*
 * Identifies a cache entry by a datatype string and a context string, in a form that works as a
 * hash key. Equality compares both strings, and the hash comes from the joined text
 * datatype-context. Parcels write and read the two strings in the same order.
 */
package com.landalor.android.model.service.cache;

import android.os.Parcel;
import android.os.Parcelable;

public class MXMServiceCacheScenario implements Parcelable {

    public MXMServiceCacheScenario(String datatype, String context) {
        this.datatype = datatype;
        this.context = context;
    }

    public MXMServiceCacheScenario(Parcel in) {
        readFromParcel(in);
    }

    public String getDatatype() {
        return datatype;
    }

    public String getContext() {
        return context;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.datatype);
        dest.writeString(this.context);
    }

    public void readFromParcel(Parcel in) {
        this.datatype = in.readString();
        this.context = in.readString();
    }

    public static final Parcelable.Creator<MXMServiceCacheScenario> CREATOR
            = new Parcelable.Creator<MXMServiceCacheScenario>() {
        public MXMServiceCacheScenario createFromParcel(Parcel in) {
            return new MXMServiceCacheScenario(in);
        }

        public MXMServiceCacheScenario[] newArray(int size) {
            return new MXMServiceCacheScenario[size];
        }
    };

    @Override public String toString() {
        return datatype+"-"+context;
    }

    /**
     * The hash comes from the joined text: for ("a-b","c") and ("a","b-c") toString gives "a-b-c"
     * both times, so the hashes match while equals still tells the two apart.
     */
    @Override public int hashCode() {
        return toString().hashCode();
    }

    /**
     * Returns false whenever the other scenario's datatype or context is null, even if this one's
     * is null too.
     */
    @Override public boolean equals(Object o) {
        if ( o == null ) return false;
        MXMServiceCacheScenario target = (MXMServiceCacheScenario)o;
        return target.datatype != null && target.datatype.equals(this.datatype)
            && target.context != null && target.context.equals(this.context);
    }

    String datatype;
    String context;

}
