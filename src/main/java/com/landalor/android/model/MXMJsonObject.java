/*
 * Abstract Parcelable base for models built from JSON or a Parcel. Each constructor first runs
 * initFields through the no-argument constructor, then fillFromJson or readFromParcel. These
 * subclass overrides run before the subclass's own field initializers.
 */
package com.landalor.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public abstract class MXMJsonObject implements Parcelable {

    public static final String TAG = MXMJsonObject.class.getSimpleName();

    public MXMJsonObject() {
        initFields();
    }

    protected MXMJsonObject(JSONObject json) {
        this();
        fillFromJson(json);
    }

    public MXMJsonObject(Parcel p_in) {
        this();
        readFromParcel(p_in);
    }

    protected abstract void fillFromJson(JSONObject json);

    protected abstract JSONObject toJson();

    protected abstract void initFields();

    @Override
    public int describeContents() {
        return 0;
    }

    protected abstract void readFromParcel(Parcel in);

}
