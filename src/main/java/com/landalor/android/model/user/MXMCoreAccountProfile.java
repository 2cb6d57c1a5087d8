/*
 * Holds eleven optional profile strings, all null by default: last, first and middle names, email,
 * account type id, user id, picture, nickname, name, birthday and gender. It moves them between
 * JSON, Parcel and a JSON string stored in SharedPreferences. The account type is kept as the raw
 * user_type string and is only mapped to an AccountType when getAccountType is called.
 * readFromParcel must follow the eleven writes in the same order. loadFromPreferences returns null
 * when nothing usable is stored, under its own preferences file, separate from the account's.
 */
package com.landalor.android.model.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.ui.ConfigManager;
import app.ui.AccountType;
import app.ui.AppLogger;
import app.ui.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account profile data
 */
public class MXMCoreAccountProfile implements Parcelable {

	String lastName;

	String firstName;

	String middleName;

	String email;

	String accountType;

	String userId;

	String picture;

	String nickname;

	String name;

	String birthday;

	String gender;

	private void resetDefaults() {
		lastName = null;
		firstName = null;
		middleName = null;
		email = null;
		accountType = null;
		userId = null;
		picture = null;
		nickname = null;
		name = null;
		birthday = null;
		gender = null;
	}

	public MXMCoreAccountProfile() {
		super();

		resetDefaults();
	}

	public MXMCoreAccountProfile(Parcel parcel) {
		super();

		resetDefaults();

		readFromParcel(parcel);
	}

	public MXMCoreAccountProfile(JSONObject json) {
		super();

		resetDefaults();

		populateFromJson(json);
	}

	public void populateFromJson(JSONObject json) {
		if (json == null) {
			return;
		}

		// Some JSON keys differ from the field names: user_type fills accountType, user_picture
		// fills picture and user_nickname fills nickname. toJson writes the same keys, so the two
		// round-trip.
		lastName = JsonUtils.optStringOrDefault(json, "last_name", null);
		firstName = JsonUtils.optStringOrDefault(json, "first_name", null);
		middleName = JsonUtils.optStringOrDefault(json, "middle_name", null);
		email = JsonUtils.optStringOrDefault(json, "email", null);
		accountType = JsonUtils.optStringOrDefault(json, "user_type", null);
		userId = JsonUtils.optStringOrDefault(json, "user_id", null);
		picture = JsonUtils.optStringOrDefault(json, "user_picture", null);
		nickname = JsonUtils.optStringOrDefault(json, "user_nickname", null);
		name = JsonUtils.optStringOrDefault(json, "name", null);
		birthday = JsonUtils.optStringOrDefault(json, "birthday", null);
		gender = JsonUtils.optStringOrDefault(json, "gender", null);
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();

		try {
			json.put("last_name", lastName);
			json.put("first_name", firstName);
			json.put("middle_name", middleName);
			json.put("email", email);
			// put drops any key whose value is null, so unset fields are absent from the JSON and
			// come back as null when it is parsed.
			json.put("user_type", accountType);
			json.put("user_id", userId);
			json.put("user_picture", picture);
			json.put("user_nickname", nickname);
			json.put("name", name);
			json.put("birthday", birthday);
			json.put("gender", gender);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json;
	}

	/**
	 * Compares the raw string with the id of each known type, in the order MXM, FACEBOOK, GOOGLE.
	 * String.equals makes the match exact and case-sensitive, and a null or unmatched value gives
	 * NONE.
	 */
	public AccountType getAccountType() {

		if (accountType == null) {
			return AccountType.NONE;
		}

		if (accountType.equals(AccountType.MXM.getTypeID())) {
			return AccountType.MXM;
		}

		if (accountType.equals(AccountType.FACEBOOK.getTypeID())) {
			return AccountType.FACEBOOK;
		}

		if (accountType.equals(AccountType.GOOGLE.getTypeID())) {
			return AccountType.GOOGLE;
		}

		return AccountType.NONE;
	}

	public String getLastName() {
		return lastName;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getEmail() {
		return email;
	}

	public String getUserId() {
		return userId;
	}

	public String getPicture() {
		return picture;
	}

	public String getName() {
		return name;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<MXMCoreAccountProfile> CREATOR = new Parcelable.Creator() {
		@Override
		public MXMCoreAccountProfile createFromParcel(Parcel parcel) {
			return new MXMCoreAccountProfile(parcel);
		}

		@Override
		public MXMCoreAccountProfile[] newArray(int size) {
			return new MXMCoreAccountProfile[size];
		}
	};

	public String getBirthday() {
		return birthday;
	}

	public String getGender() {
		return gender;
	}

	/**
	 * Reads all eleven strings in exactly the order writeToParcel writes them; swapping two lines
	 * here shifts every later field.
	 */
	public void readFromParcel(Parcel in) {
		lastName = in.readString();
		firstName = in.readString();
		middleName = in.readString();
		email = in.readString();
		accountType = in.readString();
		userId = in.readString();
		picture = in.readString();
		nickname = in.readString();
		name = in.readString();
		birthday = in.readString();
		gender = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(lastName);
		dest.writeString(firstName);
		dest.writeString(middleName);
		dest.writeString(email);
		dest.writeString(accountType);
		dest.writeString(userId);
		dest.writeString(picture);
		dest.writeString(nickname);
		dest.writeString(name);
		dest.writeString(birthday);
		dest.writeString(gender);
	}

	/**
	 * Reads the JSON string saved by saveToPreferences from the same file and key. A parse failure
	 * is logged and the method returns null.
	 */
	public static MXMCoreAccountProfile loadFromPreferences(Context ctx) {
		MXMCoreAccountProfile myProfile = null;
		SharedPreferences sp = ctx.getSharedPreferences(
				"com.landalor.android.lyrify.MXMCoreAccountProfile",
				ConfigManager.getPrefsMode());
		String profileJson = sp.getString(
				"com.landalor.android.lyrify.MXMCoreAccountProfile.SP_NAME_JSON", null);

		// A missing key and an empty string both skip parsing, so either case returns null rather
		// than an all-null profile.
		if ((profileJson != null) && !TextUtils.isEmpty(profileJson)) {
			try {
				myProfile = new MXMCoreAccountProfile(new JSONObject(
						profileJson));
			} catch (JSONException e) {
				AppLogger.errorWithThrowable("MXMCoreAccountProfile",
						"MXMCoreAccountProfile restore JSONException", e);
			}
		}

		return myProfile;
	}

	public void saveToPreferences(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences(
				"com.landalor.android.lyrify.MXMCoreAccountProfile",
				ConfigManager.getPrefsMode());
		SharedPreferences.Editor ed = sp.edit();
		// This key must stay identical to the one loadFromPreferences reads.
		ed.putString("com.landalor.android.lyrify.MXMCoreAccountProfile.SP_NAME_JSON", this.toJson()
				.toString());
		ed.commit();
	}

}
