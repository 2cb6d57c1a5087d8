/*
 * Carries a playlist's id, name, links, track count and owner id across a Parcel. The parcel
 * constructor reads the fields in exactly the order writeToParcel writes them, so any field added
 * to one must be added to the other in the same position.
 */
package com.landalor.android.streaming.model;

import android.os.Parcel;
import android.os.Parcelable;

public class StreamingPlaylist implements Parcelable {

	/**
	 * The raw Creator passes work to typed helpers that build a playlist from the parcel or
	 * allocate an empty array.
	 */
	public static final Parcelable.Creator<StreamingPlaylist> CREATOR = new Parcelable.Creator() {

		@Override
		public Object createFromParcel(Parcel parcel) {
			return readPlaylist(parcel);
		}

		@Override
		public Object[] newArray(int size) {
			return newPlaylistArray(size);
		}

		public StreamingPlaylist readPlaylist(Parcel parcel) {
			return new StreamingPlaylist(parcel);
		}

		public StreamingPlaylist[] newPlaylistArray(int size) {
			return new StreamingPlaylist[size];
		}

	};

	protected String id = null;
	protected String name = null;
	protected String url = null;
	protected String imageUrl = null;
	/**
	 * Counts default to 0 for a playlist built with the no-argument constructor.
	 */
	protected int trackCount = 0;
	protected int ownerId = 0;


	public StreamingPlaylist()
	{

	}

	/**
	 * Four strings, then two ints, matching writeToParcel.
	 */
	public StreamingPlaylist(Parcel parcel)
	{
		id = parcel.readString();
		name = parcel.readString();
		url = parcel.readString();
		imageUrl = parcel.readString();
		trackCount = parcel.readInt();
		ownerId = parcel.readInt();
	}

	public String getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public String getUrl()
	{
		return url;
	}

	public String getImageUrl()
	{
		return imageUrl;
	}

	public int getTrackCount()
	{
		return trackCount;
	}

	/**
	 * Returns the ownerId
	 * of the playlist.
	 */
	public int getOwnerId()
	{
		return ownerId;
	}


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeString(id);
		parcel.writeString(name);
		parcel.writeString(url);
		parcel.writeString(imageUrl);
		parcel.writeInt(trackCount);
		parcel.writeInt(ownerId);
	}
}
