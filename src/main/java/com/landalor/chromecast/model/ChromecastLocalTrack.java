/*
 * Holds one local track's metadata for casting and carries it between components as a Parcel.
 * Times arrive in milliseconds and are kept as float seconds. The ten-argument constructor stores
 * lyrics URL, album art and tags, and draws one random tag from them. The eight-argument one
 * stores a thumbnail instead and leaves tags and pickedTag null. writeToParcel and the Parcel
 * constructor must keep the same field order, with the two floats after jsonList and the tag list
 * last. The raw jsonList text is parsed anew on each parseJsonList call.
 */
package com.landalor.chromecast.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;

public class ChromecastLocalTrack implements Parcelable {
    private String trackId = null;
    private String title = null;
    private String artist = null;
    private String album = null;
    /**
     * Chosen once at construction by pickRandomTag and then carried through parceling unchanged,
     * not picked again; null when there are no tags.
     */
    private String pickedTag = null;
    private String jsonList = null;
    private float  startSeconds = 0.0f;
    private float  endSeconds = 0.0f;

    private String lyricsUrl = null;
    private String albumArt = null;
    private List<String> tags = null;

    private String thumbnail = null;

    public ChromecastLocalTrack(final Parcel p){
        this.trackId = p.readString();
        this.title = p.readString();
        this.artist = p.readString();
        this.album = p.readString();
        this.pickedTag = p.readString();
        this.jsonList = p.readString();
        this.startSeconds = p.readFloat();
        this.endSeconds = p.readFloat();
        this.lyricsUrl = p.readString();
        this.albumArt = p.readString();
        this.thumbnail = p.readString();

        // A fresh list is needed because readStringList fills an existing list instead of
        // returning one.
        this.tags = new ArrayList<>();
        p.readStringList(this.tags);
    }

    // Times are passed in milliseconds and stored in seconds
    public ChromecastLocalTrack(final String trackId,
                                final String title,
                                final String artist,
                                final String album,
                                final String jsonList,
                                final long startSeconds,
                                final long endSeconds,
                                final String thumb) {
        this.trackId = trackId;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.jsonList = jsonList;
        // Dividing the integer milliseconds by 1000.0f keeps the fraction, e.g. 90500 ms becomes
        // 90.5f seconds.
        this.startSeconds = startSeconds / 1000.0f;
        this.endSeconds = endSeconds / 1000.0f;
        this.thumbnail = thumb;
    }

    public ChromecastLocalTrack(final String trackId,
                                final String title,
                                final String artist,
                                final String album,
                                final String jsonList,
                                final long startSeconds,
                                final long endSeconds,
                                final String lyricsUrl,
                                final String albumArt,
                                final List<String> tags){
        this.trackId = trackId;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.jsonList = jsonList;
        this.startSeconds = startSeconds / 1000.0f;
        this.endSeconds = endSeconds / 1000.0f;
        this.lyricsUrl = lyricsUrl;
        this.albumArt = albumArt;
        this.tags = tags;
        // Must follow the tags assignment, because pickRandomTag reads the field.
        this.pickedTag = pickRandomTag();
    }

    public String getLyricsUrl() {
        return lyricsUrl;
    }

    public String getAlbumArt() {
        return  albumArt;
    }

    public JSONArray getTagsJson(){
        // Missing or empty tags give null, not an empty array, so callers must null-check.
        if (tags == null || tags.size() == 0) {
            return null;
        }

        final JSONArray list = new JSONArray();
        // Shuffles the stored list in place, so every call reorders tags for later readers too and
        // the JSON order varies from call to call; pickedTag is unaffected.
        Collections.shuffle(tags);
        for (final String s : tags) {
            list.put(s);
        }
        return list;
    }

    public JSONArray parseJsonList(){
        JSONArray list = null;
        try {
            // Any exception, including malformed text, is printed and leaves the result null.
            list = new JSONArray(jsonList);
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    public String getTrackId() {
        return this.trackId;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public float getStartSeconds() {
        return startSeconds;
    }

    public float getEndSeconds() {
        return endSeconds;
    }

    public String getThumbnail(){ return  thumbnail; }

    public boolean isLyricsUrlEmpty() {
        // True for both a null and a zero-length URL.
        return TextUtils.isEmpty(lyricsUrl);
    }

    private String pickRandomTag() {
        String pickedTag = null;
        // Null or empty tags leave the result null, and a single tag is returned directly; with
        // three tags, nextInt(3) yields index 0, 1 or 2.
        if (tags != null) {
            if (tags.size() == 1) {
                pickedTag = tags.get(0);
            }
            else if (tags.size() > 1) {
                final int pos = new Random().nextInt(tags.size());
                pickedTag = tags.get(pos);
            }
        }
        return pickedTag;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel p, final int arg1) {
        p.writeString(trackId);
        p.writeString(title);
        p.writeString(artist);
        p.writeString(album);
        p.writeString(pickedTag);
        p.writeString(jsonList);
        p.writeFloat(startSeconds);
        p.writeFloat(endSeconds);
        p.writeString(lyricsUrl);
        p.writeString(albumArt);
        p.writeString(thumbnail);
        p.writeStringList(tags);
    }

    /**
     * Android looks up this static CREATOR to rebuild instances; the overridden methods only
     * delegate to createTrack and newTrackArray.
     */
    public static final Creator<ChromecastLocalTrack> CREATOR = new Creator<ChromecastLocalTrack>() {
        public ChromecastLocalTrack createTrack(final Parcel p) {
            return new ChromecastLocalTrack(p);
        }

        public ChromecastLocalTrack[] newTrackArray(final int size) {
            return new ChromecastLocalTrack[size];
        }

        @Override
        public ChromecastLocalTrack createFromParcel(final Parcel arg0) {
            return createTrack(arg0);
        }

        @Override
        public ChromecastLocalTrack[] newArray(final int arg0) {
            return newTrackArray(arg0);
        }
    };
}
