/*
 * Holds one OAuth refresh-token reply from the server: its error, description, access and refresh
 * tokens, token type and expiry. It is filled either from a JSON object by readFromJson or from a
 * Parcel by readFromParcel, and toJson or writeToParcel write it back out. Every constructor
 * resets first, so keys that are absent leave null strings and an expiry of 0. MXMCoreToken builds
 * one from its "oauth_refreshtoken_reply" key, and MXMCoreOauthToken reads hasError and
 * getAccessToken to decide whether a token is usable.
 */
package com.landalor.android.model.user;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.ui.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents the results returned from the remote server related
 * to the oauth_refreshtoken_reply part of the api.
 */
public class MXMCoreOauthRefreshTokenReply
    implements
    Parcelable {

    private void reset() {
        this.error = null;
        this.description = null;
        this.accessToken = null;
        this.refreshToken = null;
        this.tokenType = null;
        this.expiresIn = 0;
    }

    public MXMCoreOauthRefreshTokenReply() {
        reset();
    }

    public MXMCoreOauthRefreshTokenReply(final Parcel source) {
        this();
        readFromParcel(source);
    }

    public MXMCoreOauthRefreshTokenReply(final JSONObject json) {
        reset();
        readFromJson(json);
    }

    /**
     * A null object leaves every field as reset set it, so the JSON constructor then yields null
     * strings and expiresIn 0. Each key passes null (or 0L) as its default, so a reply that
     * carries only "error" keeps null tokens.
     */
    public void readFromJson(final JSONObject json) {
        if (json == null) {
            return;
        }
        this.error = JsonUtils.optStringOrDefault(json, "error", null);
        this.description = JsonUtils.optStringOrDefault(json, "description", null);
        this.accessToken = JsonUtils.optStringOrDefault(json, "access_token", null);
        this.refreshToken = JsonUtils.optStringOrDefault(json, "refresh_token", null);
        this.tokenType = JsonUtils.optStringOrDefault(json, "token_type", null);
        this.expiresIn = JsonUtils.optLongOrDefault(json, "expires_in", 0L);
    }

    public JSONObject toJson() {
        final JSONObject json = new JSONObject();
        try {
            // Android's JSONObject removes a key when put is given null, so fields that were never
            // read are left out of the output rather than written as null.
            json.put("error", this.error);
            json.put("description", this.description);
            json.put("access_token", this.accessToken);
            json.put("refresh_token", this.refreshToken);
            json.put("token_type", this.tokenType);
            json.put("expires_in", this.expiresIn);
        } catch (final JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * An empty error string counts as no error, the same as null. MXMCoreOauthToken.isInvalid uses
     * this result to reject a reply.
     */
    public boolean hasError() {
        return !TextUtils.isEmpty(this.error);
    }

    public String getAccessToken() {
        return this.accessToken;
    }

    public long getExpiresIn() {
        return this.expiresIn;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // error
    String error;

    // description
    String description;

    // access_token
    String accessToken;

    // refresh_token
    String refreshToken;

    // token_type
    String tokenType;

    // expires_in
    long expiresIn;

    /**
     * Fields are read in exactly the order writeToParcel writes them. Adding or moving a field
     * means changing both methods together, or every later value is read from the wrong slot.
     */
    public void readFromParcel(final Parcel source) {
        this.error = source.readString();
        this.description = source.readString();
        this.accessToken = source.readString();
        this.refreshToken = source.readString();
        this.tokenType = source.readString();
        this.expiresIn = source.readLong();
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(this.error);
        dest.writeString(this.description);
        dest.writeString(this.accessToken);
        dest.writeString(this.refreshToken);
        dest.writeString(this.tokenType);
        dest.writeLong(this.expiresIn);
    }

    public static final Parcelable.Creator<MXMCoreOauthRefreshTokenReply> CREATOR = new Creator<MXMCoreOauthRefreshTokenReply>() {

        @Override
        public MXMCoreOauthRefreshTokenReply createFromParcel(final Parcel source) {
            return new MXMCoreOauthRefreshTokenReply(source);
        }

        @Override
        public MXMCoreOauthRefreshTokenReply[] newArray(final int size) {
            return new MXMCoreOauthRefreshTokenReply[size];
        }

    };
}
