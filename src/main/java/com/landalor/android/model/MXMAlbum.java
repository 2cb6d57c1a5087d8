/*
 * Models an album read from a JSON API response and passed between Android components as a
 * Parcelable. readFromJson unwraps the album object, fills ids, names, release data and up to four
 * cover-art URLs, and appends primary and secondary genres. setReleaseDate keeps releaseYear
 * derived from releaseDate on both the JSON path and the parcel path. The cover getters choose
 * among the 100, 350, 500 and 800 pixel URLs by availability, device type, screen density or a
 * requested size index. Every constructor calls reset first, so status, covers, ids and genre
 * lists start from known defaults.
 */
package com.landalor.android.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.landalor.android.core.api.config.StatusCode;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import app.ui.AndroidUtils;
import app.ui.JsonUtils;
import app.ui.VariousUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MXMAlbum implements Cloneable, Parcelable
{

    /**
     * Both lists are created by reset and only appended to by readGenres. getPrimaryGenre returns
     * the first entry of primaryGenres.
     */
    private ArrayList<MXMCoreGenre> primaryGenres;
    private ArrayList<MXMCoreGenre> secondaryGenres;
    
    private StatusCode status;

	private String albumUrl;
    
    private String artistName;
    
    private String musicbrainzId;
    
    private String albumMbid;
    
    private long artistId;
    
    private long lastUpdated;
    
    private long albumId;

    private String albumName;
    
    private String releaseDate;

    private String releaseYear;
    
    private String releaseType;
    
    private String cover100;
    
    private String cover350;
    
    private String cover500;

    private String cover800;
    
    private int restrictedFlag;
    
    /**
     * Gives albumId and lastUpdated the value -1, status the code 703, covers and release fields
     * null, and fresh empty genre lists.
     */
    private void reset()
    {
        status = StatusCode.fromCode(703);
        releaseDate = null;
        releaseYear = null;
        cover100 = null;
        cover350 = null;
        cover500 = null;
        cover800 = null;
        restrictedFlag = 0;
        albumId = -1;
        lastUpdated = -1;

        musicbrainzId = null;

        albumUrl = null;

        primaryGenres = new ArrayList<MXMCoreGenre>();
        secondaryGenres = new ArrayList<MXMCoreGenre>();
    }
    
    public MXMAlbum()
    {
        reset();
    }

    public MXMAlbum (int statusCode) {
        reset();
        // Overrides the default status set by reset with the caller's code.
        this.status = StatusCode.fromCode(statusCode);
    }

    public MXMAlbum(Parcel in)
    {
        // reset runs first, so the genre lists and defaults exist before the parcel overwrites
        // them.
        reset();
        readFromParcel(in);
    }

    /**
     * Returns the timestamp (Unix Time) at which the album information was
     * last updated.
     * 
     * @return Unix Time
     */
    public long getLastUpdated()
    {
        return lastUpdated;
    }

    public void setLastUpdated (long time) {
        this.lastUpdated = time;
    }

    /**
     * Returns this album's id. Negative if not initialized
     * 
     * @return the id of the album
     */
    public long getAlbumId()
    {
        return albumId;
    }

    public String getMusicbrainzId () {
        return musicbrainzId;
    }
    
    public void setMusicbrainzId (String mbId) {
        this.musicbrainzId = mbId;
    }
    
    public String getArtistName()
    {
        return artistName;
    }

    public String getAlbumUrl()
    {
        return albumUrl;
    }

    public void setAlbumUrl (String url) {
    	this.albumUrl = url;
    }
    
    public String getAlbumName()
    {
        return albumName;
    }

    public String getReleaseDate()
    {
        return releaseDate;
    }

    public String getReleaseYear()
    {
        return releaseYear;
    }

    /**
     * Returns the release date as epoch milliseconds, parsed in the default time zone, or -1 when
     * the date is empty or cannot be parsed.
     */
    public long getReleaseTimestamp()
    {
        if (TextUtils.isEmpty(releaseDate))
        {
            return -1;
        }

        // Dates longer than four characters are read as yyyy-MM-dd, and shorter ones as a bare
        // year. "2014" parses to midnight on 1 January 2014. "2014-05" takes the long pattern,
        // fails to parse and returns -1.
        SimpleDateFormat format = (releaseDate.length() > 4) ?
                new SimpleDateFormat ("yyyy-MM-dd") :
                new SimpleDateFormat ("yyyy");

        try
        {
            return format.parse(this.releaseDate)
                    .getTime();
        }
        catch (ParseException e)
        {
            e.printStackTrace();
            return -1;
        }
    }

    public void setReleaseDate(String releaseDate)
    {
        this.releaseDate = releaseDate;

        // Example: "2014-05-03" yields releaseYear "2014". A four-character value such as "2014"
        // is copied as is, and a null or empty date leaves releaseYear null or empty too.
        if (!TextUtils.isEmpty(this.releaseDate)
                && this.releaseDate.length() > 4)
        {
            releaseYear = this.releaseDate.split("-")[0];
        }
        else
        {
            releaseYear = this.releaseDate;
        }
    }

    public String getReleaseType()
    {
        return releaseType;
    }

    /**
     * Picks the largest cover whose raw URL is non-empty, from 800 down to 350. If none of those
     * exists, it returns the 100 URL even when that one is empty too.
     */
    public String getBestCoverUrl()
    {
        if (!TextUtils.isEmpty(cover800))
        {
            return getCover800Url();
        }
        else if (!TextUtils.isEmpty(cover500))
        {
            return getCover500Url();
        }
        else if (!TextUtils.isEmpty(cover350))
        {
            return getCover350Url();
        }
        else
        {
            return getCover100Url();
        }
    }

    /**
     * Only the 800 and 500 sizes count as cover art, so an album with just 350 or 100 covers
     * returns false.
     */
    public boolean hasCoverArt() {
        return (!TextUtils.isEmpty(cover800) || !TextUtils.isEmpty(cover500));
    }

    public String getCoverUrl(Context context)
    {
        // Tablets get the 800 cover whenever it is present. Phones get it only at HDPI or XHDPI,
        // and get the 500 cover at MDPI, HDPI or XHDPI. Example: a phone at any other density with
        // all four covers set falls through to the 350 cover.
        boolean isPhone = !AndroidUtils.isTablet(context);
        AndroidUtils.ScreenDensity density = AndroidUtils.getDensity(context);
        if (!TextUtils.isEmpty(cover800) && (!isPhone
                || (density.equals(AndroidUtils.ScreenDensity.XHDPI)
                        || density.equals(AndroidUtils.ScreenDensity.HDPI))))
        {
            return getCover800Url();
        }
        else if (!TextUtils.isEmpty(cover500)
                && (!isPhone
                        || (density.equals(AndroidUtils.ScreenDensity.MDPI) || density
                                .equals(AndroidUtils.ScreenDensity.XHDPI) || density
                                .equals(AndroidUtils.ScreenDensity.HDPI))))
        {
            return getCover500Url();
        }
        else if (!TextUtils.isEmpty(cover350))
        {
            return getCover350Url();
        }
        else
        {
            return getCover100Url();
        }
    }

    public String getCoverUrlAt(int sizeIndex)
    {
        // The cases have no break and fall through, so each index starts at its own size and steps
        // down to smaller ones: index 3 tries 800, 500, 350, then 100. An index outside 0 to 3, or
        // no non-empty cover at or below the index, gives null.
        switch (sizeIndex)
        {
            case 3:
                if (!TextUtils.isEmpty(cover800))
                {
                    return getCover800Url();
                }
            case 2:
                if (!TextUtils.isEmpty(cover500))
                {
                    return getCover500Url();
                }
            case 1:
                if (!TextUtils.isEmpty(cover350))
                {
                    return getCover350Url();
                }
            case 0:
                if (!TextUtils.isEmpty(cover100))
                {
                    return getCover100Url();
                }
        }
        return null;
    }

    public String getCover100Url()
    {
        return VariousUtils.toHttps(this.cover100);
    }

    public String getCover350Url()
    {
        return VariousUtils.toHttps(this.cover350);
    }

    public String getCover500Url()
    {
        return VariousUtils.toHttps(this.cover500);
    }

    public String getCover800Url()
    {
        return VariousUtils.toHttps(this.cover800);
    }

    public void setStatus(StatusCode status)
    {
        this.status = status;
    }
    
    public boolean isRestricted()
    {
        return (restrictedFlag == 1);
    }

    public StatusCode getStatus()
    {
        return status;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public void readFromJson(JSONObject json)
    {
        // Replaces the parameter with its nested album object, so callers pass the object that
        // holds the album key.
        json = JsonUtils.optJSONObject(json, "album");
        // Status changes only when status_code is present. Otherwise the value from reset or a
        // constructor stays.
        if (JsonUtils.hasKey(json, "status_code")) {
            status = StatusCode.fromCode (
                    JsonUtils.optIntOrDefault(json, "status_code", 200));
        }
        albumId = JsonUtils.optLong(json, "album_id");
        artistId = JsonUtils.optLong(json, "artist_id");
        albumMbid = JsonUtils.optString (json, "album_mbid");
        artistName = JsonUtils.optString (json, "artist_name");
        albumName = JsonUtils.optString (json, "album_name");
        String release = JsonUtils.optString (json, "album_release_date");
        // Going through setReleaseDate keeps releaseYear in step with the new date.
        setReleaseDate (release);
        releaseType = JsonUtils.optString (json, "album_release_type");
        cover100 = JsonUtils.optString (json, "album_coverart_100x100");
        cover350 = JsonUtils.optString (json, "album_coverart_350x350");
        cover500 = JsonUtils.optString (json, "album_coverart_500x500");
        cover800 = JsonUtils.optString (json, "album_coverart_800x800");
        restrictedFlag = JsonUtils.optInt (json, "restricted");
        // Genres are appended to the existing lists, primary first.
        readGenres (json, true);
        readGenres (json, false);
    }

    /**
     * Walks primary_genres or secondary_genres, then its music_genre_list array, then each
     * element's music_genre object, and hands that object to MXMCoreGenre.create. A missing object
     * or array ends the read quietly.
     */
    private void readGenres (JSONObject json, boolean primary) {
        json = JsonUtils.optJSONObjectOrDefault (json, 
                (primary) ? "primary_genres" : "secondary_genres",
                        null);
        if (json == null) {
            return;
        }
        JSONArray list = JsonUtils.optJSONArrayOrDefault(
        		json, "music_genre_list", null);
        if (list == null) {
        	return;
        }
        for (int i = 0, size = list.length(); i < size; i++) {
        	// A JSONException on one element skips only that element, and the rest of the list is
        	// still read.
        	try {
        		json = JsonUtils.optJSONObject(list.getJSONObject(i), "music_genre");
        		if (primary) {
        			this.primaryGenres.add(MXMCoreGenre.create(json));
        		}
        		else {
        			this.secondaryGenres.add(MXMCoreGenre.create(json));
        		}
        	}
        	catch (JSONException e) {
        		// skip malformed entries
        	}
        }
    }
    
    /**
     * Checks whether this album has one or more primary genres that describe it.
     * 
     * @return true if it has AND false if has not
     */
    public boolean hasPrimaryGenres()
    {
        return (primaryGenres != null && !primaryGenres.isEmpty());
    }

    /**
     * Retrieves the first primary genre set for this album.
     * Can return null if there was no information about genres in the album object.
     * @return an instance of {@link MXMCoreGenre}
     */
    public MXMCoreGenre getPrimaryGenre()
    {
        if (primaryGenres == null || primaryGenres.isEmpty())
        {
            return null;
        }
        return primaryGenres.get(0);
    }

    /**
     * Reads fields in the exact order writeToParcel writes them, so any change to one method must
     * be mirrored in the other.
     */
    public void readFromParcel(Parcel in)
    {
        lastUpdated = in.readLong();
        albumId = in.readLong();
        artistId = in.readLong();
        albumMbid = in.readString();
        musicbrainzId = in.readString();
        artistName = in.readString();
        albumUrl = in.readString();
        albumName = in.readString();
        // releaseYear is not written to the parcel; setReleaseDate rebuilds it from the date.
        setReleaseDate(in.readString());
        releaseType = in.readString();
        cover100 = in.readString();
        cover350 = in.readString();
        cover500 = in.readString();
        cover800 = in.readString();
        restrictedFlag = in.readInt();
        // Status crosses the parcel as its numeric code and is rebuilt through
        // StatusCode.fromCode.
        status = StatusCode.fromCode(in.readInt());
        
        primaryGenres = in.readArrayList(MXMCoreGenre.class.getClassLoader());
        secondaryGenres = in.readArrayList(MXMCoreGenre.class.getClassLoader());
    }

    public static final Creator<MXMAlbum> CREATOR = new Creator<MXMAlbum>()
    {
        @Override
        public MXMAlbum createFromParcel(Parcel in)
        {
            return new MXMAlbum(in);
        }
        
        @Override
        public MXMAlbum[] newArray(int size)
        {
            return new MXMAlbum[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeLong(lastUpdated);
        dest.writeLong(albumId);
        dest.writeLong(artistId);
        dest.writeString(albumMbid);
        dest.writeString(musicbrainzId);
        dest.writeString(artistName);
        dest.writeString(albumUrl);
        dest.writeString(albumName);
        dest.writeString(releaseDate);
        dest.writeString(releaseType);
        dest.writeString(cover100);
        dest.writeString(cover350);
        dest.writeString(cover500);
        dest.writeString(cover800);
        dest.writeInt(restrictedFlag);
        // status is dereferenced here, so it must be non-null when the album is parcelled.
        dest.writeInt(status.getCode());

        dest.writeList(primaryGenres);
        dest.writeList(secondaryGenres);
    }
    
    @Override
    protected Object clone() throws CloneNotSupportedException
    {
        // Object.clone makes a shallow copy, so the clone shares the primaryGenres and
        // secondaryGenres lists with the original.
        return super.clone();
    }
    
    public boolean hasOkStatus() {
        // Only a status with code 200 counts as OK, and a null status gives false.
        return (this.status != null && this.status.getCode() == 200);
    }
}
