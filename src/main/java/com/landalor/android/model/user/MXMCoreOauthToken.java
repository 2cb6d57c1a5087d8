/*
 * Wraps an MXMCoreToken together with a StatusCode, so a parsed token and the outcome of the
 * request that produced it travel as one Parcelable. Data usually comes in through fromJson, which
 * parses a string and reads the nested "oauthtoken" object, or through the Parcel constructor.
 * isInvalid and hasAccessToken then follow this object into the token's refresh-token reply. The
 * status code is never taken from JSON: it starts as StatusCode.fromCode(0) and changes only
 * through the int constructor or setStatusCode.
 */
package com.landalor.android.model.user;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.landalor.android.core.api.config.StatusCode;

import app.ui.JsonUtils;
import app.ui.AppLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents the MXMCoreOauthToken object, as it is modeled in the MXM API
 */
public class MXMCoreOauthToken
    implements
    Parcelable {

    MXMCoreToken token;
    StatusCode statusCode;

    @Override
    public int describeContents() {
        return 0;
    }

    private void reset() {
        this.token = null;
        this.statusCode = StatusCode.fromCode(0);
    }

    /**
     * Class constructor
     *
     * @param code
     * Status code
     */
    public MXMCoreOauthToken(final int code) {
        // this() runs reset first, so the token stays null and only the status code differs from
        // the default.
        this();
        this.statusCode = StatusCode.fromCode(code);
    }

    /**
     * Class constructor
     */
    public MXMCoreOauthToken() {
        reset();
    }

    /**
     * Class constructor
     *
     * @param source
     * Parcel
     */
    public MXMCoreOauthToken(final Parcel source) {
        this();
        readFromParcel(source);
    }

    /**
     * Class constructor
     *
     * @param json
     * JSONObject
     */
    public MXMCoreOauthToken(final JSONObject json) {
        reset();
        readFromJson(json);
    }

    /**
     * Reads MXMCoreOauthToken from JSON object
     *
     * @param json
     * JSONObject
     */
    public void readFromJson(final JSONObject json) {
        if (json == null) {
            return;
        }

        // A token object is built even when "oauthtoken" is absent. That token then holds no
        // reply, so isInvalid still reports true.
        this.token = new MXMCoreToken(JsonUtils.optJSONObjectOrDefault(json, "oauthtoken", null));
    }

    public JSONObject toJson() {
        final JSONObject json = new JSONObject();
        try {
            json.put("oauthtoken", this.token.toJson());
        } catch (final JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public MXMCoreToken getToken() {
        return this.token;
    }

    /**
     * Any one of three cases makes the token invalid: no token, a token without a reply, or a
     * reply whose error is non-empty. For example, a reply with a non-empty error is invalid even
     * if it also carries an access token.
     */
    public boolean isInvalid() {
        return this.token == null || !this.token.hasOauthRefreshTokenReply()
            || this.token.getOauthRefreshTokenReply().hasError();
    }

    /**
     * isInvalid is checked first, so the reply lookup after it never runs on a null token or a
     * null reply.
     */
    public boolean hasAccessToken() {
        return !isInvalid() && !TextUtils.isEmpty(this.token.getOauthRefreshTokenReply().getAccessToken());
    }

    /**
     * Returns the status code
     *
     * @return StatusCode
     */
    public StatusCode getStatusCode() {
        return this.statusCode;
    }

    /**
     * Sets the status code of this object
     *
     * @param code
     * StatusCode
     */
    public void setStatusCode(final StatusCode code) {
        this.statusCode = code;
    }

    public void readFromParcel(final Parcel source) {
        this.token = source.readParcelable(MXMCoreToken.class.getClassLoader());
        // The status code travels as its int code and is rebuilt with fromCode, matching the
        // getCode call in writeToParcel.
        this.statusCode = StatusCode.fromCode(source.readInt());
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeParcelable(this.token, flags);
        dest.writeInt(this.statusCode.getCode());
    }

    public static final Parcelable.Creator<MXMCoreOauthToken> CREATOR = new Creator<MXMCoreOauthToken>() {

        @Override
        public MXMCoreOauthToken createFromParcel(final Parcel source) {
            return new MXMCoreOauthToken(source);
        }

        @Override
        public MXMCoreOauthToken[] newArray(final int size) {
            return new MXMCoreOauthToken[size];
        }
    };

    public static final MXMCoreOauthToken fromJson(final String json) {
        // Null or empty input returns null, while text that fails to parse returns an empty
        // instance whose token is null. Callers can therefore tell "nothing given" apart from
        // "unreadable", and an unreadable result is always invalid.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        MXMCoreOauthToken oauthToken = null;
        try {
            oauthToken = new MXMCoreOauthToken(new JSONObject(json));
        } catch (final JSONException e) {
            AppLogger.errorWithThrowable("MXMCoreOauthToken", "MXMCoreOauthToken fromJSON JSONException", e);
            oauthToken = new MXMCoreOauthToken();
        }
        return oauthToken;
    }
}
