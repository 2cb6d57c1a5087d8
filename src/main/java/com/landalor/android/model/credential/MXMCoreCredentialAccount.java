/*
 * Holds the user account fields of a credential, filled from JSON through parseJson or from a
 * Parcel. initFields resets every field first, so keys absent from the JSON keep its defaults:
 * null strings, verified true and timezone 0. writeToParcel and readFromParcel must list the
 * fields in the same order, which is not the declaration order.
 */
package com.landalor.android.model.credential;

import android.os.Parcel;
import android.os.Parcelable;

import app.ui.LyricsBaseView;

import org.json.JSONObject;

public class MXMCoreCredentialAccount implements Parcelable {


	String id;
	String email;
	String name;
	String gender;
	String birthday;
	String firstName;
	String lastName;
	String userType;
	String userId;
	String userPicture;
	String nickname;
	String lastUpdated;
	String namespace;
	String userdataId;
	/**
	 * Defaults to true, both in initFields and in parseJson when "verified" is missing.
	 */
	boolean verified;
	String updatedTime;
	String locale;
	/**
	 * Stored as a float. parseJson narrows the JSON double, so a value like 5.5 survives exactly
	 * but long decimals lose precision.
	 */
	float timezone;
	String link;


	private void initFields() {
		id = null;
		name = null;
		email = null;
		gender = null;
		birthday = null;
		firstName = null;
		lastName = null;
		userType = null;
		userId = null;
		userPicture = null;
		nickname = null;
		lastUpdated = null;
		namespace = null;
		userdataId = null;
		verified = true;
		updatedTime = null;
		locale = null;
		timezone = 0;
		link = null;
	}

	public MXMCoreCredentialAccount() {
		initFields();
	}

	public MXMCoreCredentialAccount(Parcel in) {
		initFields();
		readFromParcel(in);
	}

	public MXMCoreCredentialAccount(JSONObject jsonObj) {
		initFields();
		parseJson(jsonObj);

	}

	public void parseJson(JSONObject jsonObj) {
		// A null object leaves every field at the defaults set by initFields.
		if (null == jsonObj)
			return;
		id = LyricsBaseView.optStringOrDefault(jsonObj, "id", null);
		name = LyricsBaseView.optStringOrDefault(jsonObj, "name", null);
		email = LyricsBaseView.optStringOrDefault(jsonObj, "email", null);
		gender = LyricsBaseView.optStringOrDefault(jsonObj, "gender", null);
		birthday = LyricsBaseView.optStringOrDefault(jsonObj, "birthday", null);
		firstName = LyricsBaseView.optStringOrDefault(jsonObj, "first_name", null);
		lastName = LyricsBaseView.optStringOrDefault(jsonObj, "last_name", null);
		userType = LyricsBaseView.optStringOrDefault(jsonObj, "user_type", null);
		userId = LyricsBaseView.optStringOrDefault(jsonObj, "user_id", null);
		userPicture = LyricsBaseView.optStringOrDefault(jsonObj, "user_picture", null);
		// The nickname comes from the "user_nickname" key, unlike the other fields, whose keys
		// match their names.
		nickname = LyricsBaseView.optStringOrDefault(jsonObj, "user_nickname", null);
		lastUpdated = LyricsBaseView.optStringOrDefault(jsonObj, "last_updated", null);
		namespace = LyricsBaseView.optStringOrDefault(jsonObj, "namespace", null);
		userdataId = LyricsBaseView.optStringOrDefault(jsonObj, "userdata_id", null);
		verified = LyricsBaseView.optBooleanOrDefault(jsonObj, "verified", true);
		updatedTime = LyricsBaseView.optStringOrDefault(jsonObj, "updated_time", null);
		locale = LyricsBaseView.optStringOrDefault(jsonObj, "locale", null);
		timezone = (float) LyricsBaseView.optDoubleOrDefault(jsonObj, "timezone", 0);
		link = LyricsBaseView.optStringOrDefault(jsonObj, "link", null);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(email);
		dest.writeString(gender);
		dest.writeString(birthday);
		dest.writeString(firstName);
		dest.writeString(lastName);
		dest.writeString(userType);
		dest.writeString(userId);
		dest.writeString(userPicture);
		dest.writeString(nickname);
		dest.writeString(lastUpdated);
		dest.writeString(namespace);
		dest.writeString(userdataId);
		// verified is packed as one byte, 1 or 0, and read back as true only when the byte equals
		// 1.
		dest.writeByte((byte) (verified ? 1 : 0));
		dest.writeString(updatedTime);
		dest.writeString(locale);
		// link is written before timezone, the reverse of declaration order. readFromParcel reads
		// in this same order, and changing one without the other shifts every value after it.
		dest.writeString(link);
		dest.writeFloat(timezone);
	}

	public void readFromParcel(Parcel in) {

		id = in.readString();
		name = in.readString();
		email = in.readString();
		gender = in.readString();
		birthday = in.readString();
		firstName = in.readString();
		lastName = in.readString();
		userType = in.readString();
		userId = in.readString();
		userPicture = in.readString();
		nickname = in.readString();
		lastUpdated = in.readString();
		namespace = in.readString();
		userdataId = in.readString();
		verified = in.readByte() == 1;
		updatedTime = in.readString();
		locale = in.readString();
		link = in.readString();
		// The float is read last because writeToParcel writes it last.
		timezone = in.readFloat();
	}

	public static final Creator<MXMCoreCredentialAccount> CREATOR = new Creator<MXMCoreCredentialAccount>() {
		@Override
		public MXMCoreCredentialAccount createFromParcel(Parcel in) {
			return new MXMCoreCredentialAccount(in);
		}

		@Override
		public MXMCoreCredentialAccount[] newArray(int size) {
			return new MXMCoreCredentialAccount[size];
		}
	};

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getEmail() {
		return email;
	}

	public String getUserId() {
		return userId;
	}

	public String getGender() {
		return gender;
	}

	public String getBirthday() {
		return birthday;
	}

	public String getUserPicture() {
		return userPicture;
	}

}
