/*
 * Wraps a favourited track together with the timestamp string of its last update, built either
 * from a JSON object or from a Parcel, and orders favourites by that timestamp. The status starts
 * at 703 and becomes 200 once either source has been read. The status itself is not written to the
 * Parcel.
 */
package com.landalor.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.landalor.android.core.api.config.StatusCode;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import app.ui.JsonUtils;
import app.ui.AppLogger;

import org.json.JSONObject;

public class MXMCoreFavouriteTrack implements Comparable, Parcelable {

	@Override
	public int compareTo(Object paramT) {
		return compareByUpdateTime((MXMCoreFavouriteTrack)paramT);
	}
	
	private String updatedAt;
	private MXMCoreTrack track;
	
	
	private StatusCode status = StatusCode.fromCode(703);
	public static final Parcelable.Creator<MXMCoreFavouriteTrack> CREATOR = new Parcelable.Creator<MXMCoreFavouriteTrack>() {
		@Override
		public MXMCoreFavouriteTrack createFromParcel(Parcel paramParcel) {
			return (new MXMCoreFavouriteTrack(paramParcel));
		}

		@Override
		public MXMCoreFavouriteTrack[] newArray(int paramInt) {
			return (new MXMCoreFavouriteTrack[paramInt]);
		}
	};

	public MXMCoreFavouriteTrack() {
		resetFields();
	}

	public MXMCoreFavouriteTrack(Parcel data) {
		resetFields();
		readFromParcel(data);
	}

	public MXMCoreFavouriteTrack(JSONObject json) {
		resetFields();
		parseFromJson(json);
	}
	
	
	private void resetFields() {
		status = StatusCode.fromCode(703);
		track = new MXMCoreTrack();
		updatedAt = null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The status is not part of the parcel data, so every parcel read sets it to 200.
	 */
	private void readFromParcel(Parcel in) {
		track = (MXMCoreTrack) in
				.readParcelable(MXMCoreFavouriteTrack.class.getClassLoader());
		updatedAt = in.readString();
		status = StatusCode.fromCode(200);
	}

	/**
	 * When both keys are present, last_updated wins because it is read second; the track is filled
	 * in place on the instance created by resetFields.
	 */
	private void parseFromJson(JSONObject data) {
		if (JsonUtils.hasKey(data, "track"))
			track.fromJson(JsonUtils.optJSONObject(data, "track"));
		if (JsonUtils.hasKey(data, "updated_time"))
			updatedAt = JsonUtils.optString(data, "updated_time");
		if(JsonUtils.hasKey(data, "last_updated"))
			updatedAt = JsonUtils.optString(data, "last_updated");
		
		status = StatusCode.fromCode(200);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(track, 0);
		dest.writeString(updatedAt);
	}

	
	/**
	 * Compares the timestamp strings as text, which matches time order only while every value uses
	 * the same fixed-width format. A null argument fails the instanceof check and throws
	 * ClassCastException, and a null updatedAt on this side throws NullPointerException.
	 */
	public int compareByUpdateTime(MXMCoreFavouriteTrack mxmFavouriteTrack)
	{
		if (!(mxmFavouriteTrack instanceof MXMCoreFavouriteTrack))
			throw new ClassCastException("Not a favourite!");

		return this.getUpdatedAt().compareTo(mxmFavouriteTrack.getUpdatedAt());
	}

	@Override
	public boolean equals(Object o) {
		if ((o == null) || !(o instanceof MXMCoreFavouriteTrack))
			return false;
		return ((MXMCoreFavouriteTrack) o).track.getTrackId() == this.track
				.getTrackId();
	}

	public MXMCoreTrack getTrack() {
		return track;
	}

	public void setTrack(MXMCoreTrack track) {
		this.track = track;
	}

	public String getUpdatedAt() {
		return updatedAt;
	}

	public void setStatus(StatusCode status) {
		this.status = status;
	}

	/**
	 * Parses the timestamp as UTC; if it is null or malformed, the failure is logged and the
	 * current time is returned, so such an entry looks just updated.
	 */
	public long getUpdatedTimeMillis() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		// the trailing 'Z' marks the timestamp as UTC
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
		return format.parse(getUpdatedAt()).getTime();
		}
		catch(Exception e) {
			AppLogger.warnWithThrowable("MXMFavouriteTrack", e.getMessage(), e);
			return System.currentTimeMillis();
		}
	}
}
