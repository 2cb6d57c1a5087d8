/*
 * Models the token record inside the "oauthtoken" object: the nested refresh-token reply, plus the
 * last-updated text, callback, service type and service user prefix. readFromJson and
 * readFromParcel fill it, and toJson and writeToParcel write the same fields back.
 * MXMCoreOauthToken reaches the reply through hasOauthRefreshTokenReply and
 * getOauthRefreshTokenReply. The service is held as a ServiceType, converted from its name for
 * JSON and from its ordinal for Parcels.
 */
package com.landalor.android.model.user;

import android.os.Parcel;
import android.os.Parcelable;

import app.ui.JsonUtils;
import app.ui.ServiceType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents the results returned from the remote server related
 * to the MXMCoreToken
 */
public class MXMCoreToken
    implements
    Parcelable {

    // oauth_refreshtoken_reply
    MXMCoreOauthRefreshTokenReply oauthRefreshTokenReply;

    // last_updated
    String lastUpdated;

    // callback
    String callback;

    // service
    ServiceType serviceType;

    // service_user_prefix
    String serviceUserPrefix;

    /**
     * Resets the object
     */
    private void reset() {
        this.oauthRefreshTokenReply = null;
        this.lastUpdated = null;
        this.callback = null;
        this.serviceType = null;
        this.serviceUserPrefix = null;
    }

    /**
     * Class constructor
     */
    public MXMCoreToken() {
        reset();
    }

    /**
     * Class constructor
     *
     * @param source
     * Parcel
     */
    public MXMCoreToken(final Parcel source) {
        this();
        readFromParcel(source);
    }

    /**
     * Class constructor
     *
     * @param json
     * JSONObject
     */
    public MXMCoreToken(final JSONObject json) {
        reset();
        readFromJson(json);
    }

    public void readFromJson(final JSONObject json) {
        if (json == null) {
            return;
        }
        // A reply object is always created here, even when the key is missing, so after any
        // non-null JSON read hasOauthRefreshTokenReply returns true. The reply is null only after
        // the default constructor, or after reading a Parcel that carried none.
        this.oauthRefreshTokenReply = new MXMCoreOauthRefreshTokenReply(
            JsonUtils.optJSONObject(json, "oauth_refreshtoken_reply"));
        this.lastUpdated = JsonUtils.optStringOrDefault(json, "last_updated", null);
        this.callback = JsonUtils.optStringOrDefault(json, "callback", null);
        this.serviceType = ServiceType.getServiceType(JsonUtils.optStringOrDefault(json, "service", null));
        this.serviceUserPrefix = JsonUtils.optStringOrDefault(json, "service_user_prefix", null);
    }

    public JSONObject toJson() {
        final JSONObject json = new JSONObject();
        try {
            json.put("oauth_refreshtoken_reply", this.oauthRefreshTokenReply.toJson());
            json.put("last_updated", this.lastUpdated);
            json.put("callback", this.callback);
            json.put("service", this.serviceType.getServiceName());
            json.put("service_user_prefix", this.serviceUserPrefix);
        } catch (final JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public boolean hasOauthRefreshTokenReply() {
        // This only tests whether a reply is present. Whether the reply holds an error is checked
        // separately, by MXMCoreOauthToken.isInvalid.
        return this.oauthRefreshTokenReply != null;
    }

    public MXMCoreOauthRefreshTokenReply getOauthRefreshTokenReply() {
        return this.oauthRefreshTokenReply;
    }

    public ServiceType getServiceType() {
        return this.serviceType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void readFromParcel(final Parcel source) {
        // The read order must mirror writeToParcel exactly. The nested reply is rebuilt through
        // its own CREATOR, using its class loader.
        this.oauthRefreshTokenReply = source.readParcelable(MXMCoreOauthRefreshTokenReply.class.getClassLoader());
        this.lastUpdated = source.readString();
        this.callback = source.readString();
        // The service travels as its enum ordinal, so both ends must share the same ServiceType
        // constant order. Reordering or inserting constants changes which service is read back.
        this.serviceType = ServiceType.values()[source.readInt()];
        this.serviceUserPrefix = source.readString();
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeParcelable(this.oauthRefreshTokenReply, flags);
        dest.writeString(this.lastUpdated);
        dest.writeString(this.callback);
        dest.writeInt(this.serviceType.ordinal());
        dest.writeString(this.serviceUserPrefix);
    }

    public static final Parcelable.Creator<MXMCoreToken> CREATOR = new Creator<MXMCoreToken>() {

        @Override
        public MXMCoreToken createFromParcel(final Parcel source) {
            return new MXMCoreToken(source);
        }

        @Override
        public MXMCoreToken[] newArray(final int size) {
            return new MXMCoreToken[size];
        }

    };
}
