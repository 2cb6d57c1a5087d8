/*
 * Wraps the single enabled flag from a service's config object and fills the default, JSON and
 * parcel hooks that MXMJsonObject declares. The flag starts false, is read from the "enabled" key,
 * and travels in parcels as one byte.
 */
package com.landalor.android.model.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.landalor.android.model.MXMJsonObject;

import app.ui.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MXMServiceConfig extends MXMJsonObject {

	private boolean enabled;
	
	public MXMServiceConfig(JSONObject jsonObject) {
		super(jsonObject);
	}
	
	public MXMServiceConfig(Parcel in) {
		super(in);
	}

	@Override
	protected void initFields() {

		this.enabled = false;

	}

	@Override
	protected void readFromParcel(Parcel in) {

		this.enabled = (in.readByte() == 1 ? true : false);

	}

	@Override
	protected void fillFromJson(JSONObject jsonObject) {
		if (jsonObject == null)
			return;

		this.enabled = JsonUtils.optBooleanOrDefault(jsonObject, "enabled",
				false);

	}

	/**
	 * Writes only the enabled flag; the config name that MXMApiService also reads from this object
	 * is not included.
	 */
	@Override
	protected JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("enabled", this.enabled);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;

	}

	/**
	 * Writes exactly one byte, 1 for true, matching the single byte readFromParcel reads back.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeByte((byte) (this.enabled ? 1 : 0));

	}

	public static final Parcelable.Creator<MXMServiceConfig> CREATOR = new Parcelable.Creator<MXMServiceConfig>() {
		public MXMServiceConfig create(Parcel in) {
			return new MXMServiceConfig(in);
		}

		@Override
		public MXMServiceConfig[] newArray(int size) {
			return new MXMServiceConfig[size];
		}

		@Override
		public MXMServiceConfig createFromParcel(Parcel source) {
			return create(source);
		}
	};

	public boolean isEnabled() {
		return this.enabled;
	}

}
