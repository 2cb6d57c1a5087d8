/*
 * Holds a tracking context and two long values, a delay and a track cache TTL, which default to
 * ALL, 0 and 0. It carries them across Parcel boundaries and can also build them from JSON.
 * writeToParcel writes the context as its enum ordinal and then the two longs, and readFromParcel
 * must read them back in that same order.
 */
package com.landalor.android.model.tracking;

import android.os.Parcel;
import android.os.Parcelable;

import app.ui.TrackingContext;

import org.json.JSONObject;

/**
 * MusiXmatch CORE tracking object.
 */
public class MXMTracking implements Parcelable {

	private TrackingContext context;

	private long delay;

	private long trackCacheTtl;

	private void resetDefaults() {
		context = TrackingContext.ALL;
		delay = 0;
		trackCacheTtl = 0;
	}

	public MXMTracking() {
		super();

		resetDefaults();
	}

	/**
	 * this() sets the defaults first, then readFromParcel overwrites all three fields from the
	 * parcel.
	 */
	public MXMTracking(Parcel parcel) {
		this();
		readFromParcel(parcel);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public TrackingContext getContext() {
		return context;
	}

	public long getTrackCacheTtl() {
		return trackCacheTtl;
	}

	public long getDelay() {
		return delay;
	}

	public static final Creator<MXMTracking> CREATOR = new Parcelable.Creator() {
		@Override
		public MXMTracking createFromParcel(Parcel parcel) {
			return new MXMTracking(parcel);
		}

		@Override
		public MXMTracking[] newArray(int size) {
			return new MXMTracking[size];
		}
	};

	public void readFromParcel(Parcel in) {
		// The context travels as an ordinal, so TrackingContext must keep the same constant order
		// on the writing and reading sides; an ordinal outside values() throws
		// ArrayIndexOutOfBoundsException.
		context = TrackingContext.values()[in.readInt()];
		delay = in.readLong();
		trackCacheTtl = in.readLong();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(context.ordinal());
		dest.writeLong(delay);
		dest.writeLong(trackCacheTtl);
	}

	/**
	 * Creates a <code>MXMTracking</code> object from a <code>JSONObject</code>.
	 * Returns <code>null</code> if the JSON is missing or cannot be parsed.
	 */
	public static final MXMTracking fromJson(JSONObject json) {

		if (json == null) {
			return null;
		}

		MXMTracking tracking = null;

		try {
			tracking = new MXMTracking();
			// The JSON string is uppercased before valueOf, so "all" maps to ALL; an unknown name
			// throws IllegalArgumentException, which the catch below handles.
			tracking.context = TrackingContext.valueOf(
					json.getString("context").toUpperCase());
			tracking.delay = json.getLong("delay");
			tracking.trackCacheTtl = json.getLong("track_cache_ttl");
		} catch (Exception e) {
			e.printStackTrace();
			// The partly filled instance is discarded, so callers never see parsed values mixed
			// with defaults; JSON with context and delay but no track_cache_ttl yields null.
			tracking = null;
		}

		return tracking;
	}
}
