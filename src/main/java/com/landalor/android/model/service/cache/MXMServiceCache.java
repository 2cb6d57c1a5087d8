/*
 * Wraps a single MXMServiceCacheTimeout and carries it through JSON, under the key cache_timeout,
 * and through a Parcel as a nested Parcelable. No scenario is stored separately: getScenario
 * rebuilds one each time from the timeout's datatype and context.
 */
package com.landalor.android.model.service.cache;

import android.os.Parcel;
import android.os.Parcelable;

import app.ui.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MXMServiceCache implements Parcelable {

    private void reset() {
        timeout = null;
    }

    public MXMServiceCache() {
        reset();
    }

    /**
     * Copies the scenario's two strings into a new timeout, which starts from the timeout's
     * default durations.
     */
    public MXMServiceCache(MXMServiceCacheScenario scenario) {
        this.timeout = new MXMServiceCacheTimeout(scenario.getDatatype(), scenario.getContext());
    }

    public MXMServiceCache(String datatype, String context) {
        this.timeout = new MXMServiceCacheTimeout(datatype, context);
    }

    public MXMServiceCache(Parcel in) {
        this();
        readFromParcel(in);
    }

    public MXMServiceCache(JSONObject jsonObject) {
        this();
        loadFromJson(jsonObject);
    }

    /**
     * If the cache_timeout key is missing, null reaches the timeout constructor, which yields null
     * datatype and context with the default durations.
     */
    public void loadFromJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }

        this.timeout = new MXMServiceCacheTimeout(JsonUtils.optJSONObjectOrDefault(jsonObject,
                "cache_timeout", null));
    }

    /**
     * This method and getScenario both call into timeout, so they need an instance built from a
     * scenario, from strings, or from JSON or a parcel that carried a timeout.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cache_timeout",
                    this.timeout.toJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public MXMServiceCacheScenario getScenario() {
        return this.timeout.getScenario();
    }

    public MXMServiceCacheTimeout getTimeout() {
        return timeout;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.timeout, flags);
    }

    /**
     * Mirrors writeParcelable, which also records the class name so that this class loader can
     * find the timeout's CREATOR; a null written there reads back as null.
     */
    public void readFromParcel(Parcel in) {
        timeout = in.readParcelable(MXMServiceCacheTimeout.class.getClassLoader());
    }

    public static final Parcelable.Creator<MXMServiceCache> CREATOR
            = new Parcelable.Creator<MXMServiceCache>() {
        public MXMServiceCache createFromParcel(Parcel in) {
            return new MXMServiceCache(in);
        }

        public MXMServiceCache[] newArray(int size) {
            return new MXMServiceCache[size];
        }
    };

    private MXMServiceCacheTimeout timeout;

}
