/*
 * Holds the settings for posting events in batches: an on/off switch, a block size, an expiration
 * time in seconds and a retry limit. Values start from defaults (off, 30, 30, 3), loadFromJSON
 * overwrites only the keys that are present, and toJSON and the parcel methods write all four
 * back.
 */
package com.landalor.android.model.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.concurrent.TimeUnit;

import app.ui.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MXMServiceEvents implements Parcelable {

	private boolean eventsPostEnabled;
	private int blockSize;
	private int maxExpirationTime;
	private int maxRetryCount;

	/**
	 * Skips initDefaults because readFromParcel sets all four fields.
	 */
	private MXMServiceEvents(Parcel in) {
		readFromParcel(in);
	}

	public MXMServiceEvents() {
		initDefaults();
	}

	public MXMServiceEvents(JSONObject jsonObject) {
		this();
		loadFromJSON(jsonObject);
	}

	private void initDefaults() {
		this.eventsPostEnabled = false;
		this.blockSize = 30;
		this.maxExpirationTime = 30;
		this.maxRetryCount = 3;
	}

	public void loadFromJSON(JSONObject jsonObject) {
		if (jsonObject == null)
			return;
		// Each lookup passes the current value as its fallback, so a missing key keeps the
		// default. For example, {"block_size":50} gives block size 50 while the rest stay off, 30
		// and 3.
		this.eventsPostEnabled = JsonUtils.optBooleanOrDefault(jsonObject,
				"events_post_enabled", this.eventsPostEnabled);
		this.blockSize = jsonObject.optInt("block_size", this.blockSize);
		this.maxExpirationTime = jsonObject.optInt("max_expiration_time",
				this.maxExpirationTime);
		this.maxRetryCount = jsonObject.optInt("max_retry_count", this.maxRetryCount);
	}

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("events_post_enabled", this.eventsPostEnabled);
			json.put("block_size", this.blockSize);
			json.put("max_expiration_time", this.maxExpirationTime);
			json.put("max_retry_count", this.maxRetryCount);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	@Override
	public String toString() {
		StringBuilder strBuilder = new StringBuilder();

		strBuilder.append("\n########### APP ADS CONFIG ############ ");

		strBuilder.append("\n-- events_post_enabled " + this.eventsPostEnabled);
		strBuilder.append("\n-- block_size " + this.blockSize);
		strBuilder.append("\n-- max_expiration_time " + this.maxExpirationTime);
		strBuilder.append("\n-- max_retry_count " + this.maxRetryCount);
		strBuilder.append("\n#########################################\n");
		return strBuilder.toString();
	}

	public boolean isEventsPostEnabled() {
		return eventsPostEnabled;
	}

	public int getBlockSize() {
		return blockSize;
	}

	/**
	 * The stored value is in seconds; the default 30 becomes 30000 milliseconds.
	 */
	public long getMaxExpirationMillis() {
		return TimeUnit.SECONDS.toMillis(maxExpirationTime);
	}

	public int getMaxRetryCount() {
		return maxRetryCount;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The four fields go out in this order, and readFromParcel reads them back in the same
		// order.
		dest.writeByte((byte) (this.eventsPostEnabled ? 1 : 0));
		dest.writeInt(blockSize);
		dest.writeInt(maxExpirationTime);
		dest.writeInt(maxRetryCount);
	}

	public void readFromParcel(Parcel in) {
		// Any nonzero byte reads as true, while writeToParcel only ever writes 0 or 1.
		this.eventsPostEnabled = (in.readByte() != 0); 
		this.blockSize = in.readInt();
		this.maxExpirationTime = in.readInt();
		this.maxRetryCount = in.readInt();
	}

	public static final Parcelable.Creator<MXMServiceEvents> CREATOR = new Parcelable.Creator<MXMServiceEvents>() {
		public MXMServiceEvents create(Parcel in) {
			return new MXMServiceEvents(in);
		}

		@Override
		public MXMServiceEvents[] newArray(int size) {
			return new MXMServiceEvents[size];
		}

		@Override
		public MXMServiceEvents createFromParcel(Parcel source) {
			return create(source);
		}
	};

}
