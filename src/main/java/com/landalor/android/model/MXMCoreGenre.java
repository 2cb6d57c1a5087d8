/*
 * Holds a music genre's id, parent id, name and extended name, read from JSON or from a parcel.
 * Both constructors first reset the ids to -1 and the names to null. As a result, keys missing
 * from the JSON, or a null JSON object, leave those defaults in place. The parcel is written and
 * read in the order id, parentId, name, nameExtended.
 */
package com.landalor.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.ui.JsonUtils;

import org.json.JSONObject;

public class MXMCoreGenre implements Parcelable {
	long id;
	long parentId;

	String name;
	String nameExtended;

	private void initDefaults() {
		id = -1L;
		parentId = -1L;
		name = null;
		nameExtended = null;
	}
	
	public MXMCoreGenre(Parcel in) {
		initDefaults();
		readFromParcel(in);
	}
	
	public MXMCoreGenre(JSONObject rootJson) {
		initDefaults();
		fromJson(rootJson);
	}
	
	public static MXMCoreGenre create(JSONObject json) {
		return new MXMCoreGenre(json);
	}
	
	public void fromJson(final JSONObject rootJson) {
		// With a null object, the defaults from initDefaults stay as they are.
		if(null == rootJson) {
			return;
		}
		
		// The fallback of -1 matches initDefaults. A genre without an id therefore reads as -1
		// whether the key was missing or the object was never filled.
		id = JsonUtils.optLongOrDefault(rootJson, "music_genre_id", -1L);
		parentId = JsonUtils.optLongOrDefault(rootJson, "music_genre_parent_id", -1L);

		name = JsonUtils.optStringOrDefault(rootJson, "music_genre_name", null);
		nameExtended = JsonUtils.optStringOrDefault(rootJson, "music_genre_name_extended", null);
	}
	
	public String getName(){
		return this.name;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Must stay in the same order as writeToParcel. Otherwise a name would be read where an id was
	 * written.
	 */
	public void readFromParcel(Parcel parcel) {
		id = parcel.readLong();
		parentId = parcel.readLong();

		name = parcel.readString();
		nameExtended = parcel.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeLong(parentId);

		dest.writeString(name);
		dest.writeString(nameExtended);
	}

	/**
	 * Rebuilds through the parcel constructor, so the defaults run before the fields are read.
	 */
	public static final Parcelable.Creator<MXMCoreGenre> CREATOR = new Parcelable.Creator<MXMCoreGenre>() {
		public MXMCoreGenre fromParcel(Parcel in) {
			return new MXMCoreGenre(in);
		}

		@Override
		public MXMCoreGenre createFromParcel(Parcel source) {
			return fromParcel(source);
		}

		public MXMCoreGenre[] newArrayOf(int size) {
			return new MXMCoreGenre[size];
		}

		@Override
		public MXMCoreGenre[] newArray(int size) {
			return newArrayOf(size);
		}
	};
}
