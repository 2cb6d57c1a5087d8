/*
 * Describes a music genre by id, name and position, and can be sorted and sent through a Parcel.
 * Equality, hashing and ordering all use genreId alone, so two genres with the same id but
 * different names are treated as the same genre.
 */
package com.landalor.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Genre implements Parcelable, Comparable
{
    private long genreId;
    
    private String genreName;
    
    /**
     * Starts empty in the id constructor and is only filled by parcel reads.
     */
    private ArrayList<Long> relatedIds;
    
    private int position;
    
    @Override
    public int compareTo(Object another)
    {
        // Casts without a check, so comparing against anything that is not a Genre throws
        // ClassCastException.
        return compareById((Genre) another);
    }
    
    public Genre(long id, String name, int pos)
    {
        this.genreId = id;
        this.genreName = name;
        this.position = pos;
        this.relatedIds = new ArrayList<Long>();
    }
    
    public Genre(Parcel in)
    {
        readFromParcel(in);
    }
    
    public long getGenreId()
    {
        return genreId;
    }
    
    public String getGenreName()
    {
        return genreName;
    }
    
    public int getPosition()
    {
        return position;
    }
    
    @Override
    public int describeContents()
    {
        return 0;
    }
    
    /**
     * Field order must match writeToParcel: id, name, related ids, position.
     */
    public void readFromParcel(Parcel in)
    {
        genreId = in.readLong();
        genreName = in.readString();
        relatedIds = in.readArrayList(Long.class.getClassLoader());
        position = in.readInt();
    }
    
    public static final Creator<Genre> CREATOR = new Creator<Genre>()
    {
        @Override
        public Genre createFromParcel(Parcel in)
        {
            return new Genre(in);
        }
        
        @Override
        public Genre[] newArray(int size)
        {
            return new Genre[size];
        }
    };
    
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeLong(genreId);
        dest.writeString(genreName);
        dest.writeList(relatedIds);
        dest.writeInt(position);
    }
    
    @Override
    public boolean equals(Object obj)
    {
        if (obj != null
                && obj instanceof Genre)
        {
            Genre other = (Genre) obj;
            return genreId == other.genreId;
        }
        return false;
    }
    
    @Override
    public int hashCode()
    {
        // Folds the 64-bit id into 32 bits by xoring its high and low halves, the same mixing
        // Long.hashCode uses.
        return (int) (genreId ^ (genreId >>> 32));
    }
    
    public int compareById(Genre otherDesc)
    {
        if (equals(otherDesc))
        {
            return 0;
        }
        
        // Different ids give their difference cast to int. For example, 7 against 3 yields 4, and
        // 3 against 7 yields -4.
        return (int) (this.genreId - otherDesc.genreId);
    }
}
