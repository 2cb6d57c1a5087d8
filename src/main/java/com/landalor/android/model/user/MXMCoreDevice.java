/*
 * Holds five device strings, all null by default: guid, build number, manufacturer, brand and
 * model. It converts them to and from JSON and Parcel. The JSON keys match the field names except
 * build_number, which fills buildNumber. Because JSONObject.put drops null values, unset fields
 * are absent from the output and parse back as null. readFromParcel must read the strings in the
 * order writeToParcel writes them.
 */
package com.landalor.android.model.user;

import android.os.Parcel;
import android.os.Parcelable;

import app.ui.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device metadata. Used by <code>MXMCoreAccount</code>.
 */
public class MXMCoreDevice implements Parcelable {
	String guid;

	String buildNumber;

	String manufacturer;

	String brand;

	String model;

	private void resetDefaults() {
		guid = null;
		buildNumber = null;
		manufacturer = null;
		brand = null;
		model = null;
	}

	public MXMCoreDevice() {
		super();

		resetDefaults();
	}

	public MXMCoreDevice(Parcel parcel) {
		super();

		resetDefaults();

		readFromParcel(parcel);
	}

	public MXMCoreDevice(JSONObject json) {
		super();

		resetDefaults();

		populateFromJson(json);
	}

	public void populateFromJson(JSONObject json) {
		if (json == null) {
			return;
		}

		// null JSON leaves every field at its default, and each missing key falls back to null, so
		// a partial object such as one with only guid sets just that field.
		guid = JsonUtils.optStringOrDefault(json, "guid", null);
		buildNumber = JsonUtils.optStringOrDefault(json, "build_number", null);
		manufacturer = JsonUtils.optStringOrDefault(json, "manufacturer", null);
		brand = JsonUtils.optStringOrDefault(json, "brand", null);
		model = JsonUtils.optStringOrDefault(json, "model", null);
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();

		try {
			json.put("guid", guid);
			json.put("build_number", buildNumber);
			json.put("manufacturer", manufacturer);
			json.put("brand", brand);
			json.put("model", model);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<MXMCoreDevice> CREATOR = new Parcelable.Creator() {
		@Override
		public MXMCoreDevice createFromParcel(Parcel parcel) {
			return new MXMCoreDevice(parcel);
		}

		@Override
		public MXMCoreDevice[] newArray(int size) {
			return new MXMCoreDevice[size];
		}
	};

	public void readFromParcel(Parcel in) {
		// Reads the five strings in the write order guid, build number, manufacturer, brand,
		// model; any reordering silently swaps values between fields.
		guid = in.readString();
		buildNumber = in.readString();
		manufacturer = in.readString();
		brand = in.readString();
		model = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(guid);
		dest.writeString(buildNumber);
		dest.writeString(manufacturer);
		dest.writeString(brand);
		dest.writeString(model);
	}
}
