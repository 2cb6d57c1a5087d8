/*
 * Holds one named API request as a status, a name and a free-form data string, and moves it
 * between JSON, Parcels and SharedPreferences. Saving calls buildData to fill data, then stores
 * the toJson text under the request name in the "ApiRequest" preferences file. Loading reads that
 * text back, copies its fields in and calls parseData. Subclasses override buildData and parseData
 * to pack their own fields into data and unpack them again, so this class never looks inside data.
 */
package com.landalor.android.api.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.ui.ConfigManager;
import app.ui.LyricsBaseView;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequest implements Parcelable
{
    /**
     * Each constant's toString returns its stored request name, which serves both as the request
     * name and as the preferences key.
     */
    public static enum ApiRequestType
    {
        GCM_REGISTER("gcm_register");

        String apiRequestName;

        private ApiRequestType(String apiRequestName)
        {
            this.apiRequestName = apiRequestName;
        }

        @Override
        public String toString()
        {
            return apiRequestName;
        }
    }

    int status;

    String name;

    String data;

    public ApiRequest(ApiRequestType rType)
    {
        this(rType.toString());
    }

    public ApiRequest(String name)
    {
        resetFields();

        this.name = name;
    }

    /**
     * Clears all three fields; restoreFromString reuses it to drop stale values when no saved
     * entry exists.
     */
    private void resetFields()
    {
        data = null;
        status = 0;
        name = null;
    }

    public ApiRequest(Parcel source)
    {
        resetFields();
        readFromParcel(source);
    }

    public ApiRequest(JSONObject jo)
    {
        resetFields();
        parseJson(jo);
    }

    /**
     * A null object leaves the fields unchanged; otherwise each field is replaced, passing null or
     * 0 as the fallback for an absent key.
     */
    public void parseJson(JSONObject rObj)
    {
        if (rObj == null)
        {
            return;
        }

        this.data = LyricsBaseView.optStringOrDefault(rObj, "request_data", null);
        this.name = LyricsBaseView.optStringOrDefault(rObj, "request_name", null);
        this.status = LyricsBaseView.optIntOrDefault(rObj, "request_status", 0);
    }

    /**
     * Writes the same three keys that parseJson reads.
     */
    public JSONObject toJson()
    {
        JSONObject jo = new JSONObject();

        try
        {
            jo.put("request_data", this.data);
            jo.put("request_name", name);
            jo.put("request_status", this.status);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return jo;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Reads status, data and name in the exact order writeToParcel writes them, so the two methods
     * must change together.
     */
    public void readFromParcel(Parcel parcel)
    {
        this.status = parcel.readInt();
        this.data = parcel.readString();
        this.name = parcel.readString();
    }

    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(this.status);
        dest.writeString(this.data);
        dest.writeString(this.name);
    }

    /**
     * buildData runs first so a subclass can refresh data before it is serialized. Entries are
     * keyed by name, so requests with the same name overwrite each other, and commit writes
     * synchronously.
     */
    public void saveToPreferences(Context context)
    {
        try
        {
            buildData();
        }
        catch (JSONException e)
        {
        }

        SharedPreferences mPreferences = context.getSharedPreferences("ApiRequest",
                ConfigManager.getPrefsMode());
        SharedPreferences.Editor mEditor = mPreferences.edit();
        mEditor.putString(name, toJson().toString());
        mEditor.commit();
    }

    /**
     * A missing entry yields null from getString, which restoreFromString treats like an empty
     * string; parseData runs afterwards so subclasses see the restored data.
     */
    protected void loadFromPreferences(Context context, String token)
    {
        SharedPreferences mPreferences = context.getSharedPreferences("ApiRequest",
                ConfigManager.getPrefsMode());
        String json = mPreferences.getString(token, null);
        restoreFromString(json, token);
        parseData();
    }

    protected void loadRequestType(Context context, ApiRequestType requestType)
    {
        loadFromPreferences(context, requestType.toString());
    }

    void parseData()
    {

    }

    void buildData() throws JSONException
    {

    }

    /**
     * Malformed JSON is printed and leaves every field as it was; valid JSON is parsed into a
     * temporary request whose three fields, including the stored name, are copied over.
     */
    private void restoreFromString(String data, String name)
    {
        if (TextUtils.isEmpty(data))
        {
            resetFields();

            this.name = name;
        }
        else
        {
            try
            {
                ApiRequest check = new ApiRequest(new JSONObject(data));
                copyFrom(check);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

    }

    public void copyFrom(ApiRequest check)
    {
        this.name = check.name;
        this.data = check.data;
        this.status = check.status;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    public boolean isFinished()
    {
        return status == 3;
    }

    public boolean isIdle()
    {
        return status == 0;
    }

    /**
     * Delegates to the helper methods, so unparcelling goes through the ApiRequest(Parcel)
     * constructor.
     */
    public static final Parcelable.Creator<ApiRequest> CREATOR = new Parcelable.Creator<ApiRequest>()
    {
        public ApiRequest[] newArrayOf(int size)
        {
            return new ApiRequest[size];
        }

        public ApiRequest fromParcel(Parcel parcel)
        {
            return new ApiRequest(parcel);
        }

        @Override
        public ApiRequest createFromParcel(Parcel source)
        {
            return fromParcel(source);
        }

        @Override
        public ApiRequest[] newArray(int size)
        {
            return newArrayOf(size);
        }
    };
}
