/*
 * Bundles a status code, a user, a device and a list of OAuth tokens, and converts the bundle to
 * and from JSON and Parcel. It can also store the bundle as one JSON string in SharedPreferences.
 * Every constructor runs resetDefaults first, which sets an empty token list and a status built
 * from header code 703. JSON and parcel work is delegated to the nested user, device and token
 * types. The JSON form carries no status, so an account restored through loadFromPreferences or
 * fromJson always starts with the default status until setStatus replaces it.
 */
package com.landalor.android.model.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.landalor.android.core.api.config.StatusCode;

import java.util.ArrayList;

import app.ui.ConfigManager;
import app.ui.ServiceType;
import app.ui.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MXM account instance. Wraps account related information (user, device,
 * oauth tokens).
 */
public class MXMCoreAccount implements Parcelable {

	protected StatusCode status;

	MXMCoreAccountUser user;

	MXMCoreDevice device;

	ArrayList<MXMCoreOauthToken> oauthTokens;

	private void resetDefaults() {
		// The default status comes from header code 703, and accounts built from JSON keep it
		// because the JSON form stores no status.
		status = StatusCode.fromHeaderStatusCode(703);
		user = null;
		device = null;
		oauthTokens = new ArrayList<MXMCoreOauthToken>();
	}

	public MXMCoreAccount() {
		super();

		resetDefaults();
	}

	public MXMCoreAccount(int statusCode) {
		super();

		resetDefaults();

		status = StatusCode.fromHeaderStatusCode(statusCode);
	}

	public MXMCoreAccount(Parcel parcel) {
		super();

		resetDefaults();

		readFromParcel(parcel);
	}

	public MXMCoreAccount(JSONObject json) {
		super();

		resetDefaults();

		populateFromJson(json);
	}

	public void populateFromJson(JSONObject json) {
		if (json == null) {
			return;
		}

		// A user and a device are always constructed here; if a lookup yields null, their
		// constructors skip parsing and keep all-null fields.
		user = new MXMCoreAccountUser(JsonUtils.optJSONObject(json, "user"));
		device = new MXMCoreDevice(JsonUtils.optJSONObject(json, "device"));

		JSONArray tokens = JsonUtils.optJSONArray(json, "oauthtoken_list");

		if (tokens != null) {
			for (int i = 0; i < tokens.length(); i++) {
				// Each token is parsed in its own try block, so a bad entry is logged and skipped
				// while the rest load; three entries with the second not an object give two
				// tokens. Tokens are appended without clearing the list, so a second call on the
				// same instance adds to the earlier ones.
				try {
					oauthTokens.add(new MXMCoreOauthToken(tokens
							.getJSONObject(i)));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();

		try {
			// user and device are dereferenced directly, so both must be set, as they are after
			// populateFromJson with non-null JSON.
			json.put("user", user.toJson());
			json.put("device", device.toJson());
			JSONArray tokens = new JSONArray();

			for (MXMCoreOauthToken token : oauthTokens) {
				tokens.put((token.toJson()));
			}

			json.put("oauthtoken_list", tokens);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json;
	}

	public MXMCoreAccountUser getUser() {
		return user;
	}

	/**
	 * Returns the oauth token related to the specific service, or
	 * <code>null</code> if there is none.
	 */
	public MXMCoreOauthToken findOauthToken(ServiceType service) {

		for (MXMCoreOauthToken token : oauthTokens) {
			// Scans the tokens in list order and returns the first one whose service type equals
			// the argument, so with duplicate services the earlier token wins.
			if (token.getToken().getServiceType().equals(service)) {
				return token;
			}
		}

		return null;
	}

	public StatusCode getStatus() {
		return status;
	}

	public void setStatus(StatusCode status) {
		this.status = status;
	}

	/**
	 * Creates an MXMCoreAccount object from JSON.
	 */
	public static MXMCoreAccount fromJson(JSONObject json) {
		return new MXMCoreAccount(json);
	}

	/**
	 * Restores MXMCoreAccount from SharedPreferences.
	 */
	public static MXMCoreAccount loadFromPreferences(Context ctx) {
		MXMCoreAccount account = null;
		JSONObject json = null;

		try {
			// The preferences file name and key must match saveToPreferences. The method returns
			// null when nothing is stored or the stored text is not valid JSON.
			SharedPreferences sp = ctx.getSharedPreferences(
					"com.landalor.android.lyrify.MXMCoreAccount",
					ConfigManager.getPrefsMode());
			String savedJsonObject = sp.getString(
					"com.landalor.android.lyrify.MXMCoreAccount.SP_ACCOUNT_JSON", null);

			if (savedJsonObject != null) {
				json = new JSONObject(savedJsonObject);
				account = MXMCoreAccount.fromJson(json);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return account;
	}

	/**
	 * Saves the content of the object in the SharedPreferences.
	 */
	public void saveToPreferences(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences(
				"com.landalor.android.lyrify.MXMCoreAccount", ConfigManager.getPrefsMode());
		SharedPreferences.Editor ed = sp.edit();
		JSONObject json = this.toJson();
		ed.putString("com.landalor.android.lyrify.MXMCoreAccount.SP_ACCOUNT_JSON", json.toString());
		// commit writes synchronously before returning, so a loadFromPreferences call made
		// afterwards reads this JSON.
		ed.commit();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<MXMCoreAccount> CREATOR = new Parcelable.Creator() {
		@Override
		public MXMCoreAccount createFromParcel(Parcel parcel) {
			return new MXMCoreAccount(parcel);
		}

		@Override
		public MXMCoreAccount[] newArray(int size) {
			return new MXMCoreAccount[size];
		}
	};

	public void readFromParcel(Parcel in) {
		// Reads must mirror writeToParcel: status as a header-code int, then the user, the device
		// and the token list.
		status = StatusCode.fromHeaderStatusCode(in.readInt());
		user = in.readParcelable(MXMCoreAccountUser.class.getClassLoader());
		device = in.readParcelable(MXMCoreDevice.class.getClassLoader());
		// readTypedList fills the token list that resetDefaults created, using the token CREATOR
		// for each element.
		in.readTypedList(oauthTokens, MXMCoreOauthToken.CREATOR);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(status.getHeaderStatusCode());
		dest.writeParcelable(user, flags);
		dest.writeParcelable(device, flags);
		dest.writeTypedList(oauthTokens);
	}
}
