/*
 * Holds a geo-IP location: country codes and name, city, continent code, latitude, longitude and a
 * status. It is built from a JSON object with GEOIP_ keys, from a Parcel, or by parseData from raw
 * text, and it writes back out to JSON and to a Parcel. resetFields supplies the defaults that
 * each construction path starts from.
 */
package com.landalor.android.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.landalor.android.core.api.config.StatusCode;

import app.ui.JsonUtils;
import app.ui.AppLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class MXMLocation implements Parcelable {

	/**
	 * Defaults are null strings, -1 coordinates and status 703. status is the one field that
	 * parseFromJson and readFromParcel leave untouched.
	 */
	private void resetFields() {
		this.countryCode = null;
		this.countryCode3 = null;
		this.countryName = null;
		this.city = null;
		this.continentCode = null;
		this.latitude = -1;
		this.longitude = -1;
		this.status = StatusCode.fromCode(703);
	}

	public MXMLocation() {
		resetFields();
	}

	public MXMLocation(Parcel p_in) {
		this();
		readFromParcel(p_in);
	}

	public MXMLocation(JSONObject json) {
		resetFields();
		parseFromJson(json);
	}

	/**
	 * A null json leaves the fields as they are. Otherwise each key is read through JsonUtils with
	 * null or -1.0 as the fallback, so every location field is assigned, not only those whose keys
	 * are present.
	 */
	public void parseFromJson(JSONObject json) {
		if(json==null) return;
		this.countryCode = JsonUtils.getStringOrDefault(json, "GEOIP_CITY_COUNTRY_CODE", null);
		this.countryCode3 = JsonUtils.getStringOrDefault(json, "GEOIP_CITY_COUNTRY_CODE3", null);
		this.countryName = JsonUtils.getStringOrDefault(json, "GEOIP_CITY_COUNTRY_NAME", null);
		this.city = JsonUtils.getStringOrDefault(json, "GEOIP_CITY", null);
		this.continentCode = JsonUtils.getStringOrDefault(json, "GEOIP_CITY_CONTINENT_CODE", null);
		// The doubles are narrowed to float, so precision beyond about seven significant digits is
		// lost.
		this.latitude = (float) JsonUtils.getDoubleOrDefault(json, "GEOIP_LATITUDE", -1.0);
		this.longitude = (float) JsonUtils.getDoubleOrDefault(json, "GEOIP_LONGITUDE", -1.0);
	}

	/** The keys parseFromJson reads; null strings are left out. */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("GEOIP_CITY_COUNTRY_CODE", countryCode);
			json.put("GEOIP_CITY_COUNTRY_CODE3", countryCode3);
			json.put("GEOIP_CITY_COUNTRY_NAME", countryName);
			json.put("GEOIP_CITY", city);
			json.put("GEOIP_CITY_CONTINENT_CODE", continentCode);
			json.put("GEOIP_LATITUDE", latitude);
			json.put("GEOIP_LONGITUDE", longitude);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public String getCountryCode() {
		return countryCode;
	}

	/**
	 * Tests only for a non-empty code; isValid also rejects the code "XW".
	 */
	public boolean hasCountry() {
		return !android.text.TextUtils.isEmpty(getCountryCode());
	}

	/** Same as getCountryCode. */
	public String getCountry() {
		return getCountryCode();
	}

	public String getCity() {
		return city;
	}

	public float getLatitude() {
		return latitude;
	}

	public float getLongitude() {
		return longitude;
	}

	public void setStatus(StatusCode statusCode) {
		this.status = statusCode;
	}

	public boolean isValid() {
		return !(TextUtils.isEmpty(countryCode) || countryCode.equals("XW"));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Must read in writeToParcel order. The status is not carried, so a parcel-built copy keeps
	 * 703 from resetFields.
	 */
	public void readFromParcel(Parcel p_in) {
		countryCode = p_in.readString();
		countryCode3 = p_in.readString();
		countryName = p_in.readString();
		city = p_in.readString();
		continentCode = p_in.readString();
		latitude = p_in.readFloat();
		longitude = p_in.readFloat();
	}

	@Override
	public void writeToParcel(Parcel p_out, int p_flags) {
		p_out.writeString(countryCode);
		p_out.writeString(countryCode3);
		p_out.writeString(countryName);
		p_out.writeString(city);
		p_out.writeString(continentCode);
		p_out.writeFloat(latitude);
		p_out.writeFloat(longitude);
	}

	/**
	 * Any exception while parsing, including malformed text, is logged and replaced by a default
	 * instance. In that case statusCode is not applied and the status stays 703.
	 */
	public static MXMLocation parseData(String data, StatusCode statusCode) {
		MXMLocation ml = null;
		try {
			ml = new MXMLocation(new JSONObject(data));
			ml.setStatus(statusCode);
		} catch (Exception e) {
			AppLogger.errorWithThrowable("MXMLocation", "MXMLocation.parseData Exception", e);
			ml = new MXMLocation();
		}
		return ml;
	}

	public static final Creator<MXMLocation> CREATOR = new Creator<MXMLocation>() {

		@Override
		public MXMLocation createFromParcel(Parcel p_parcel) {
			return fromParcel(p_parcel);
		}

		public MXMLocation fromParcel(Parcel p_parcel) {
			return new MXMLocation(p_parcel);
		}

		@Override
		public MXMLocation[] newArray(int p_length) {
			return newLocationArray(p_length);
		}

		public MXMLocation[] newLocationArray(int p_length) {
			return new MXMLocation[p_length];
		}
	};

	String countryCode;
	String countryCode3;
	String countryName;
	String city;
	String continentCode;
	float latitude;
	float longitude;
	private StatusCode status;
}
