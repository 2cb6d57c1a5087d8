/*
 * The item string means different things by type: a path for a folder or track, a media store
 * album id for an album. Display name, label and presence each branch on the type, checking either
 * the file system or the media store. Equality and hash use only the type and item, so two entries
 * with the same pair match. JSON and Parcel both carry those same two fields.
 */
package com.landalor.android.util.blacklist;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * One entry of the music library's blacklist: a folder (type 1, its path), a track (type 2, its
 * file's path) or an album (type 3, its media store id). BlacklistManager keeps them as JSON.
 */
public class BlacklistItem implements Parcelable {

    /**
     * These values are the type numbers stored in JSON.
     */
    public static final int TYPE_FOLDER = 1;
    public static final int TYPE_TRACK = 2;
    public static final int TYPE_ALBUM = 3;

    private final int type;
    private final String item;

    public BlacklistItem(int type, String item) {
        this.type = type;
        this.item = item;
    }

    /**
     * org.json's getInt and getString throw JSONException when a key is missing.
     */
    public BlacklistItem(JSONObject json) throws JSONException {
        this(json.getInt("type"), json.getString("item"));
    }

    /**
     * Reads an int and then a string, the same order writeToParcel writes them.
     */
    protected BlacklistItem(Parcel in) {
        this(in.readInt(), in.readString());
    }

    public int getType() {
        return type;
    }

    public String getItem() {
        return item;
    }

    /** The folder's or file's name, or the album's title. */
    public String getDisplayName(Context context) {
        if (type == TYPE_ALBUM) {
            String album = queryAlbumName(context);
            // Falls back to the id string when the album is not found.
            return album != null ? album : item;
        }
        // Gives the last path component, for example "/sdcard/Music/a.mp3" gives "a.mp3". A null
        // item gives "".
        return item != null ? new File(item).getName() : "";
    }

    /** Where the entry is: the folder's or file's path, for an album its id. */
    public String getLabel(Context context) {
        if (type == TYPE_ALBUM) {
            return item;
        }
        String parent = item != null ? new File(item).getParent() : null;
        // A folder shows its own path, and a track shows its folder, for example "/sdcard/Music".
        // A path with no parent shows the item itself.
        return type == TYPE_FOLDER || parent == null ? item : parent;
    }

    /** The folder or file is still on the device, the album still in the media store. */
    public boolean isPresent(Context context) {
        // A null or empty item is never present.
        if (TextUtils.isEmpty(item)) {
            return false;
        }
        if (type == TYPE_ALBUM) {
            return queryAlbumName(context) != null;
        }
        return new File(item).exists();
    }

    private String queryAlbumName(Context context) {
        Cursor c = null;
        try {
            // Looks up the album whose _ID equals the item. Any exception, or no matching row,
            // yields null, which callers read as the album being gone.
            c = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Audio.Albums.ALBUM}, MediaStore.Audio.Albums._ID + "=?",
                    new String[]{item}, null);
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        } catch (Exception e) {
            return null;
        } finally {
            // The cursor is closed on every path, including after an exception.
            if (c != null) {
                c.close();
            }
        }
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("item", item);
        } catch (JSONException e) {
            // A failed put is only printed, and the object is returned with whatever was added.
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BlacklistItem)) {
            return false;
        }
        BlacklistItem other = (BlacklistItem) o;
        // TextUtils.equals treats two null items as equal.
        return type == other.type && TextUtils.equals(item, other.item);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal items hash alike.
        return type * 31 + (item != null ? item.hashCode() : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order must match the Parcel constructor's read order.
        dest.writeInt(type);
        dest.writeString(item);
    }

    public static final Parcelable.Creator<BlacklistItem> CREATOR = new Parcelable.Creator<BlacklistItem>() {
        @Override
        public BlacklistItem createFromParcel(Parcel in) {
            return new BlacklistItem(in);
        }

        @Override
        public BlacklistItem[] newArray(int size) {
            return new BlacklistItem[size];
        }
    };
}
