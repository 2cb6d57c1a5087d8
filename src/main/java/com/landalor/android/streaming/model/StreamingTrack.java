/*
 * Holds one streaming track's metadata and moves it across a Parcel. It writes six strings, a
 * long, an int and a byte, and reads them back in the same order. getStableId derives a negative
 * long id from the title.
 */
package com.landalor.android.streaming.model;

import android.os.Parcel;
import android.os.Parcelable;

public class StreamingTrack implements Parcelable {

	public static final Parcelable.Creator<StreamingTrack> CREATOR = new Parcelable.Creator() {

		@Override
		public Object createFromParcel(Parcel parcel) {
			return readTrack(parcel);
		}

		@Override
		public Object[] newArray(int size) {
			return newTrackArray(size);
		}

		public StreamingTrack readTrack(Parcel parcel) {
			return new StreamingTrack(parcel);
		}

		public StreamingTrack[] newTrackArray(int size) {
			return new StreamingTrack[size];
		}

	};

	protected String title = null;
	protected String artist = null;
	protected String album = null;
	protected String spotifyId = null;
	protected String artworkUrl = null;
	protected String previewUrl = null;
	protected long duration = 0;
	protected int trackNumber = 0;
	protected boolean explicit = false;

	public StreamingTrack() {}

	/**
	 * The read order here must match writeToParcel field for field.
	 */
	public StreamingTrack(Parcel parcel) {
		title = parcel.readString();
		artist = parcel.readString();
		album = parcel.readString();
		spotifyId = parcel.readString();
		artworkUrl = parcel.readString();
		previewUrl = parcel.readString();
		duration = parcel.readLong();
		trackNumber = parcel.readInt();
		// Any non-zero byte reads as explicit.
		explicit = parcel.readByte() != 0;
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

	public String getArtworkUrl() {
		return artworkUrl;
	}

	public String getPreviewUrl() {
		return previewUrl;
	}

	// Always-negative id derived from the title's hash code
	public long getStableId() {
		// title must not be null. Negative hashes map to the range -2147483649 to -2, and
		// non-negative hashes map to -4294967295 to -2147483648, so the two branches never
		// collide. For example, a hash of 0 gives 2147483647, which is negated to -2147483647 and
		// then decremented to -2147483648.
		int result = title.hashCode();
		if (result >= 0) {
			// The cast makes the addition happen in long arithmetic, so a positive hash plus
			// Integer.MAX_VALUE does not overflow an int.
			long longResult = result + (long) Integer.MAX_VALUE;
			longResult *= -1;
			longResult--;
			return longResult;
		}
		// The long literal keeps Integer.MIN_VALUE minus 1 from wrapping: it becomes -2147483649,
		// and a hash of -5 becomes -6.
		return result - 1L;
	}

	public String getSpotifyId() {
		return spotifyId;
	}

	public long getDuration() {
		return duration;
	}

	public int getTrackNumber() { return trackNumber; }

	public boolean isExplicit() { return explicit; }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeString(title);
		parcel.writeString(artist);
		parcel.writeString(album);
		parcel.writeString(spotifyId);
		parcel.writeString(artworkUrl);
		parcel.writeString(previewUrl);
		parcel.writeLong(duration);
		parcel.writeInt(trackNumber);
		// The boolean is stored as a byte, 1 or 0.
		parcel.writeByte((byte) (explicit ? 1 : 0));
	}
}
