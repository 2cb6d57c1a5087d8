/*
 * Holds one selected fragment of text and its integer position, as stored in a feedback's
 * selectedTexts list. It fills itself from a JSON object with "snippet" and "position" keys or
 * from a parcel, and it can write itself back to either form. The parcel order is snippet, then
 * position, in both directions.
 */
package com.landalor.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.ui.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MXMCoreFeedbackSelectedText extends MXMJsonObject{

	String snippet;
	int position;
	
	public MXMCoreFeedbackSelectedText(Parcel in) {
		readFromParcel(in);
	}
	
	public MXMCoreFeedbackSelectedText(JSONObject json) {
		fillFromJson(json);
	}

	/**
	 * Left empty because both fields are assigned by whichever fill method the constructor calls.
	 */
	@Override
	protected void initFields() {
	}

	@Override
	protected void readFromParcel(Parcel in) {
		snippet = in.readString();
		position = in.readInt();
	}

	@Override
	protected void fillFromJson(JSONObject json) {
		snippet = JsonUtils.optString(json, "snippet");
		position = JsonUtils.optInt(json, "position");
	}

	/**
	 * Produces the same keys fillFromJson reads, so passing the output back to the JSON
	 * constructor restores the same snippet and position. A JSONException is only logged.
	 */
	@Override
	protected JSONObject toJson() {
		JSONObject json = new JSONObject();
		
		try {
			json.put("snippet", snippet);
			json.put("position", position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return json;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(snippet);
		dest.writeInt(position);
	}
	
    /**
     * MXMCoreFeedback passes this creator to readTypedList to rebuild each entry.
     */
    public static final Parcelable.Creator<MXMCoreFeedbackSelectedText> CREATOR = new Parcelable.Creator<MXMCoreFeedbackSelectedText>() {

		public MXMCoreFeedbackSelectedText fromParcel(final Parcel in) {
			return new MXMCoreFeedbackSelectedText(in);
		}
		
		@Override
		public MXMCoreFeedbackSelectedText createFromParcel(final Parcel source) {
			return fromParcel(source);
		}
		
		public MXMCoreFeedbackSelectedText[] newArrayOf(final int size) {
			return new MXMCoreFeedbackSelectedText[size];	
		}
		
		@Override
		public MXMCoreFeedbackSelectedText[] newArray(final int size) {
			return newArrayOf(size);
		}
	};

	public String getSnippet() {
		return snippet;
	}

	public int getPosition() {
		return position;
	}

}
