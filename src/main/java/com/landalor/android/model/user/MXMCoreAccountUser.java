/*
 * Ties an account's user id, account id and name to its profile and authorizations, and converts
 * the group to and from JSON and Parcel. With non-null JSON, populateFromJson always builds a
 * profile and an authorizations object, even when those sub-objects are absent, so both are
 * non-null with default fields. Instances built by the default constructor, or from a parcel that
 * held nulls, can have null sub-objects, and toJson handles that case.
 */
package com.landalor.android.model.user;

import android.os.Parcel;
import android.os.Parcelable;

import app.ui.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account metadata. To be used in conjunction with <code>MXMCoreAccount</code>.
 */
public class MXMCoreAccountUser implements Parcelable {
	String userId;

	String accountId;

	String name;

	MXMCoreAccountProfile profile;

	MXMCoreAccountAuthorizations authorizations;

	private void resetDefaults() {
		userId = null;
		accountId = null;
		name = null;
		profile = null;
		authorizations = null;
	}

	public MXMCoreAccountUser() {
		super();

		resetDefaults();
	}

	public MXMCoreAccountUser(Parcel parcel) {
		super();

		resetDefaults();

		readFromParcel(parcel);
	}

	public MXMCoreAccountUser(JSONObject json) {
		super();

		resetDefaults();

		populateFromJson(json);
	}

	public void populateFromJson(JSONObject json) {
		if (json == null) {
			return;
		}

		userId = JsonUtils.optStringOrDefault(json, "user_id", null);
		// The JSON "id" fills accountId, while the separate "user_id" fills userId.
		accountId = JsonUtils.optStringOrDefault(json, "id", null);
		name = JsonUtils.optStringOrDefault(json, "name", null);
		profile = new MXMCoreAccountProfile(JsonUtils.optJSONObjectOrDefault(
				json, "profile", null));
		authorizations = new MXMCoreAccountAuthorizations(
				JsonUtils.optJSONObjectOrDefault(json, "authorizations", null));
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();

		try {
			json.put("user_id", userId);
			json.put("id", accountId);
			json.put("name", name);
			// Null checks are needed here because default- or parcel-built instances may lack a
			// profile or authorizations; put with null then omits the key.
			json.put("profile", profile != null ? profile.toJson() : null);
			json.put("authorizations", authorizations != null ? authorizations.toJson() : null);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json;
	}

	public String getAccountId() {
		return accountId;
	}

	public String getName() {
		return name;
	}

	public MXMCoreAccountProfile getProfile() {
		return profile;
	}

	public MXMCoreAccountAuthorizations getAuthorizations() {
		return authorizations;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<MXMCoreAccountUser> CREATOR = new Parcelable.Creator() {
		@Override
		public MXMCoreAccountUser createFromParcel(Parcel parcel) {
			return new MXMCoreAccountUser(parcel);
		}

		@Override
		public MXMCoreAccountUser[] newArray(int size) {
			return new MXMCoreAccountUser[size];
		}
	};

	public void readFromParcel(Parcel in) {
		userId = in.readString();
		accountId = in.readString();
		name = in.readString();
		// readParcelable takes a class loader to find each stored object's creator. The profile,
		// then the authorizations, are read after the three strings, matching the write order.
		profile = in.readParcelable(MXMCoreAccountUser.class
				.getClassLoader());
		authorizations = in.readParcelable(MXMCoreAccountAuthorizations.class
				.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(userId);
		dest.writeString(accountId);
		dest.writeString(name);
		dest.writeParcelable(profile, flags);
		dest.writeParcelable(authorizations, flags);
	}
}
