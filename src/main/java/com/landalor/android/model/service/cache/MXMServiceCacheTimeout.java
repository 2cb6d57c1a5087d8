/*
 * Holds four durations for one datatype and context pair, stored as they arrive and multiplied by
 * 1000 only in the getters. Every constructor first runs resetDefaults and then lays strings, JSON
 * or parcel data over it. toJson and readFromJson share the same keys, and writeToParcel and
 * readFromParcel share the same field order, so each form round-trips. getScenario turns the pair
 * into an MXMServiceCacheScenario for use as a key.
 */
package com.landalor.android.model.service.cache;

import android.os.Parcel;
import android.os.Parcelable;

import app.ui.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MXMServiceCacheTimeout implements Parcelable {

    /**
     * Sets the same numbers that readFromJson uses as fallbacks, but leaves datatype and context
     * null, where readFromJson falls back to the string "default".
     */
    private void resetDefaults() {
        this.datatype = null;
        this.context = null;
        this.matchTimeout = 604800;
        this.matchRefresh = 86400;
        this.nomatchTimeout = 86400;
        this.nomatchRefresh = 3600;
    }

    public MXMServiceCacheTimeout() {
        resetDefaults();
    }

    public MXMServiceCacheTimeout(String datatype, String context) {
        this();
        this.datatype = datatype;
        this.context = context;
    }

    public MXMServiceCacheTimeout(Parcel in) {
        this();
        readFromParcel(in);
    }

    public MXMServiceCacheTimeout(JSONObject jsonObject) {
        this();
        readFromJson(jsonObject);
    }

    public void readFromJson(JSONObject jsonObject) {
        // A null object keeps the resetDefaults values. Otherwise every field is overwritten and
        // an absent key takes its fallback, so {"match_timeout":10} yields datatype and context
        // "default", a match timeout of 10, and the other three durations at their defaults.
        if ( jsonObject == null ) return;

        this.datatype = JsonUtils.optStringOrDefault(jsonObject, "datatype", "default");
        this.context = JsonUtils.optStringOrDefault(jsonObject, "context", "default");
        this.matchTimeout = JsonUtils.optLongOrDefault(jsonObject, "match_timeout", 604800L);
        this.matchRefresh = JsonUtils.optLongOrDefault(jsonObject, "match_refresh", 86400L);
        this.nomatchTimeout = JsonUtils.optLongOrDefault(jsonObject, "nomatch_timeout", 86400L);
        this.nomatchRefresh = JsonUtils.optLongOrDefault(jsonObject, "nomatch_refresh", 3600L);
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("datatype", this.datatype);
            jsonObject.put("context", this.context);
            jsonObject.put("match_timeout", this.matchTimeout);
            jsonObject.put("match_refresh", this.matchRefresh);
            jsonObject.put("nomatch_timeout", this.nomatchTimeout);
            jsonObject.put("nomatch_refresh", this.nomatchRefresh);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Builds a new scenario from the current strings on each call, so later changes to this
     * timeout are not reflected in scenarios returned earlier.
     */
    public MXMServiceCacheScenario getScenario() {
        return new MXMServiceCacheScenario(this.datatype, this.context);
    }

    /**
     * Scales the stored value by 1000, so the default 604800 becomes 604800000; the multiplication
     * is done in long, so it does not wrap at int range.
     */
    public long getMatchTimeout() {
        return matchTimeout * 1000L;
    }

    public long getMatchRefresh() {
        return matchRefresh * 1000L;
    }

    public long getNomatchTimeout() {
        return nomatchTimeout * 1000L;
    }

    public long getNomatchRefresh() {
        return nomatchRefresh * 1000L;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must match readFromParcel exactly: two strings, then four longs in the order match
        // timeout, match refresh, nomatch timeout, nomatch refresh.
        dest.writeString(this.datatype);
        dest.writeString(this.context);
        dest.writeLong(this.matchTimeout);
        dest.writeLong(this.matchRefresh);
        dest.writeLong(this.nomatchTimeout);
        dest.writeLong(this.nomatchRefresh);
    }

    public void readFromParcel(Parcel in) {
        this.datatype = in.readString();
        this.context = in.readString();
        this.matchTimeout = in.readLong();
        this.matchRefresh = in.readLong();
        this.nomatchTimeout = in.readLong();
        this.nomatchRefresh = in.readLong();
    }

    public static final Parcelable.Creator<MXMServiceCacheTimeout> CREATOR
            = new Parcelable.Creator<MXMServiceCacheTimeout>() {
        public MXMServiceCacheTimeout createFromParcel(Parcel in) {
            return new MXMServiceCacheTimeout(in);
        }

        public MXMServiceCacheTimeout[] newArray(int size) {
            return new MXMServiceCacheTimeout[size];
        }
    };

    private String datatype;
    private String context;
    private long matchTimeout;
    private long matchRefresh;
    private long nomatchTimeout;
    private long nomatchRefresh;
}
