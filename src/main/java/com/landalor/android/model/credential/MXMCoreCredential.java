/*
 * Holds the result of a credential call: identity strings, the account, an error object and text,
 * a status code and the login source. fromJson finds the payload under "credential", or else
 * "user", and fills it through parseJson. It then prefers the profile account and sets status 200.
 * hasError judges "mxm" credentials by the error object and all others by the error text.
 */
package com.landalor.android.model.credential;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.landalor.android.core.api.config.StatusCode;

import app.ui.AccountType;
import app.ui.AppLogger;
import app.ui.LyricsBaseView;

import org.json.JSONObject;

public class MXMCoreCredential implements Parcelable {

	MXMCoreCredentialAccount account;
	/**
	 * Set only by parseJson when a "profile" object is present. initFields does not reset it, and
	 * it is not written to a Parcel.
	 */
	MXMCoreCredentialAccount profileAccount;

	String type, action, email, id, application, authToken;
	MXMCoreCredentialError error;

	private AccountType loginSource;
	String errorText;
	StatusCode statusCode;

	private void initFields() {

		// Starts from the status that StatusCode.fromCode gives for 703. fromJson sets 200 once a
		// payload is found.
		statusCode = StatusCode.fromCode(703);
		type = null;
		action = null;
		email = null;
		id = null;
		application = null;
		authToken = null;
		account = new MXMCoreCredentialAccount();
		errorText = "";
		error = null;
	}

	public MXMCoreCredential() {
		initFields();
	}

	public MXMCoreCredential(int statusCode) {
		initFields();
		this.statusCode = StatusCode.fromCode(statusCode);
	}

	public MXMCoreCredential(Parcel in) {
		initFields();
		readFromParcel(in);
	}

	public void parseJson(JSONObject jsonObj) {
		if (null == jsonObj)
			return;

		type = LyricsBaseView.optStringOrDefault(jsonObj, "type", null);
		action = LyricsBaseView.optStringOrDefault(jsonObj, "action", null);
		email = LyricsBaseView.optStringOrDefault(jsonObj, "email", null);
		id = LyricsBaseView.optStringOrDefault(jsonObj, "id", null);
		application = LyricsBaseView.optStringOrDefault(jsonObj, "application", null);
		authToken = LyricsBaseView.optStringOrDefault(jsonObj, "auth_token", null);

		JSONObject profFB = LyricsBaseView.optJSONObjectOrDefault(jsonObj, "profile", null);
		if (profFB != null) {
			profileAccount = new MXMCoreCredentialAccount(profFB);
		}

		// The account is always replaced here. When the "account" lookup yields null, the account
		// gets only the initFields defaults.
		account = new MXMCoreCredentialAccount(LyricsBaseView.optJSONObjectOrDefault(jsonObj, "account", null));
		error = new MXMCoreCredentialError(LyricsBaseView.optJSONObjectOrDefault(jsonObj, "error", null));

	}

	public static MXMCoreCredential fromJson(JSONObject jsonObj) {
		MXMCoreCredential credential = new MXMCoreCredential();
		try {
			JSONObject credentialObj = LyricsBaseView.optJSONObjectOrDefault(jsonObj, "credential", null);
			// Falls back to the "user" key. When neither key holds an object, the credential keeps
			// its 703 status and default fields.
			if (null == credentialObj) {
				credentialObj = LyricsBaseView.optJSONObjectOrDefault(jsonObj, "user", null);
			}
			if (credentialObj != null) {
				credential.parseJson(credentialObj);
				if (credential.profileAccount != null) {
					// A parsed profile overrides the account, so getAccount returns the profile
					// data.
					credential.account = credential.profileAccount;
				}
				credential.setStatusCode(StatusCode.fromCode(200));
				if (LyricsBaseView.optJSONObjectOrDefault(credentialObj, "error", null) != null) {
					credential.errorText = LyricsBaseView.optJSONObjectOrDefault(credentialObj, "error", null).toString();
				}
				// An empty error object prints as "{}", which counts as no error. For example, an
				// error of {} leaves errorText as "", so hasError is false for a type other than
				// "mxm".
				if (credential.errorText != null && credential.errorText.equals("{}")) {
					credential.errorText = "";
				}
			}
		} catch (Exception e) {
			// Any exception is logged, and the credential built so far is returned instead of
			// null.
			AppLogger.errorWithThrowable("MXMCoreCredential", e.getMessage(), e);
		}
		return credential;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(type);
		dest.writeString(action);
		dest.writeString(email);
		dest.writeString(id);
		dest.writeString(application);
		dest.writeString(authToken);
		dest.writeString(errorText);
		dest.writeParcelable(account, flags);
		dest.writeParcelable(error, flags);
		dest.writeInt(statusCode.getCode());
		// A null source is written as -1. readFromParcel maps negatives back to null and uses
		// other values as an index into AccountType.values(), so the enum order must be the same
		// on both sides.
		dest.writeInt(loginSource == null ? -1 : loginSource.ordinal());
	}

	public void readFromParcel(Parcel in) {
		type = in.readString();
		action = in.readString();
		email = in.readString();
		id = in.readString();
		application = in.readString();
		authToken = in.readString();
		errorText = in.readString();
		account = in.readParcelable(MXMCoreCredentialAccount.class.getClassLoader());
		error = in.readParcelable(MXMCoreCredentialError.class.getClassLoader());
		statusCode = StatusCode.fromCode(in.readInt());
		int source = in.readInt();
		loginSource = source < 0 ? null : AccountType.values()[source];
	}

	public static final Creator<MXMCoreCredential> CREATOR = new Creator<MXMCoreCredential>() {
		@Override
		public MXMCoreCredential createFromParcel(Parcel in) {
			return new MXMCoreCredential(in);
		}

		@Override
		public MXMCoreCredential[] newArray(int size) {
			return new MXMCoreCredential[size];
		}
	};

	public void setStatusCode(StatusCode statusCode) {
		this.statusCode = statusCode;
	}

	public StatusCode getStatusCode() {
		return statusCode;
	}

	public void setLoginSource(AccountType loginSource) {
		this.loginSource = loginSource;
	}

	public AccountType getLoginSource() {
		return loginSource;
	}

	public MXMCoreCredentialError getError() {
		return error;
	}

	public boolean hasError() {
		// For example, type "mxm" with a null error gives false, while a null type with errorText
		// "bad" gives true.
		if (TextUtils.isEmpty(type) || !type.equals("mxm")) {
			return !TextUtils.isEmpty(errorText);
		}
		if (error != null) {
			return !error.isNone();
		}
		return false;
	}

	public MXMCoreCredentialAccount getAccount() {
		return account;
	}

}
