/*
 * Holds an account's active flag, private flag and a string named safe, and converts them to and
 * from JSON and Parcel. The defaults are false, false and null. populateFromJson leaves the
 * defaults untouched when given null JSON, and passes the same values as fallbacks for missing
 * keys. The parcel stores each flag as one byte followed by the string.
 */
package com.landalor.android.model.user;

import android.os.Parcel;
import android.os.Parcelable;

import app.ui.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account authorization data
 */
public class MXMCoreAccountAuthorizations implements Parcelable {
	boolean active;

	boolean isPrivate;

	String safe;

	private void resetDefaults() {
		active = false;
		isPrivate = false;
		safe = null;
	}

	public MXMCoreAccountAuthorizations() {
		super();

		resetDefaults();
	}

	public MXMCoreAccountAuthorizations(Parcel parcel) {
		super();

		resetDefaults();

		readFromParcel(parcel);
	}

	public MXMCoreAccountAuthorizations(JSONObject json) {
		super();

		resetDefaults();

		populateFromJson(json);
	}

	public void populateFromJson(JSONObject json) {
		if (json == null) {
			return;
		}

		// The fallbacks false, false and null match resetDefaults, so a missing key parses the
		// same as never having been set.
		active = JsonUtils.optBooleanOrDefault(json, "active", false);
		isPrivate = JsonUtils.optBooleanOrDefault(json, "private", false);
		safe = JsonUtils.optStringOrDefault(json, "safe", null);
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();

		try {
			json.put("active", active);
			// The JSON key is "private" while the field is isPrivate; toJson and populateFromJson
			// use the same key, so output from one re-parses in the other.
			json.put("private", isPrivate);
			// JSONObject.put with a null value removes the mapping, so a null safe is omitted and
			// parses back as null.
			json.put("safe", safe);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<MXMCoreAccountAuthorizations> CREATOR = new Parcelable.Creator() {
		@Override
		public MXMCoreAccountAuthorizations createFromParcel(Parcel parcel) {
			return new MXMCoreAccountAuthorizations(parcel);
		}

		@Override
		public MXMCoreAccountAuthorizations[] newArray(int size) {
			return new MXMCoreAccountAuthorizations[size];
		}
	};

	public boolean isPrivate() {
		return isPrivate;
	}

	public void readFromParcel(Parcel in) {
		// Each flag is one byte: 1 reads as true and any other value as false. The order active,
		// private, safe must match writeToParcel.
		active = in.readByte() == 1;
		isPrivate = in.readByte() == 1;
		safe = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByte((byte) (active ? 1 : 0));
		dest.writeByte((byte) (isPrivate ? 1 : 0));
		dest.writeString(safe);
	}
}
