/*
 * Holds one action type's text, image URL, color and instructions, read from JSON or a Parcel and
 * written back to both under the same four keys. The order in writeToParcel and readFromParcel
 * must match.
 */
package com.landalor.android.model.actions;

import android.os.Parcel;
import android.os.Parcelable;

import com.landalor.android.model.MXMJsonObject;

import app.ui.AppLogger;
import app.ui.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MXMTrackActionType extends MXMJsonObject {


	String text;
	String imageUrl;
	String color;
	String instructions;

	@Override
	protected void initFields() {
	}

	public MXMTrackActionType() {
		initFields();
	}

	public MXMTrackActionType(Parcel in) {
		this();
		readFromParcel(in);
	}

	public MXMTrackActionType(JSONObject obj) {
		this();
		fillFromJson(obj);
	}

	@Override
	protected void readFromParcel(Parcel in) {
		// Must follow the exact order of writeToParcel: text, imageUrl, color, instructions.
		text = in.readString();
		imageUrl = in.readString();
		color = in.readString();
		instructions = in.readString();
	}

	@Override
	protected void fillFromJson(JSONObject obj) {

		if (obj == null)
			return;

		// A missing key sets the field to null, overwriting any earlier value.
		text = JsonUtils.optStringOrDefault(obj, "text", null);
		imageUrl = JsonUtils.optStringOrDefault(obj, "image_url", null);
		color = JsonUtils.optStringOrDefault(obj, "color", null);
		instructions = JsonUtils.optStringOrDefault(obj, "instructions", null);

	}

	@Override
	protected JSONObject toJson() {

		JSONObject jsonObj = new JSONObject();

		try {
			// Null fields are dropped because org.json removes a key put with null, so the output
			// holds only the keys whose values were set.
			jsonObj.put("text", text);
			jsonObj.put("image_url", imageUrl);
			jsonObj.put("color", color);
			jsonObj.put("instructions", instructions);

		} catch (JSONException e) {
			AppLogger.errorWithThrowable(TAG, "JSON Exception", e);
		}
		return jsonObj;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(text);
		dest.writeString(imageUrl);
		dest.writeString(color);
		dest.writeString(instructions);
	}

	public static final Parcelable.Creator<MXMTrackActionType> CREATOR = new Parcelable.Creator<MXMTrackActionType>() {
		@Override
		public MXMTrackActionType createFromParcel(Parcel in) {
			return new MXMTrackActionType(in);
		}

		@Override
		public MXMTrackActionType[] newArray(int size) {
			return new MXMTrackActionType[size];
		}
	};

	public String getText() {
		return text;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getColor() {
		return color;
	}

}
