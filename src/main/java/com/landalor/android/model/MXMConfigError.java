/*
 * Holds a configuration error as a status code and a sub-code, where 0 in either one means no code
 * is set. It can be built from two ints, from a JSON object or from a Parcel. The isErrorCode
 * checks compare the status code against fixed negative values.
 */
package com.landalor.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class MXMConfigError implements Parcelable
{
    
    private int statusCode;
    
    private int subCode;
    
    public MXMConfigError (int statusCode, int subCode) {
        this.statusCode = statusCode;
        this.subCode = subCode;
    }

    private void resetFields()
    {
        statusCode = 0;
        subCode = 0;
    }

    public MXMConfigError()
    {
        resetFields();
    }

    public MXMConfigError(Parcel in)
    {
        // this() zeroes both fields before the parcel values overwrite them.
        this();
        readFromParcel(in);
    }

    /**
     * Reads only status_code, so subCode stays 0. A null object, a missing key, or a value getInt
     * cannot convert leaves statusCode at 0, which hasStatusCode reports as no code.
     */
    public MXMConfigError (JSONObject json)
    {
        resetFields();
        if (json != null)
        {
            if (json.has("status_code"))
            {
                try
                {
                    statusCode = json.getInt("status_code");
                }
                catch (JSONException e) {}
            }
        }
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    public boolean hasStatusCode()
    {
        return statusCode != 0;
    }
    
    public boolean isErrorCode1002() {
        return statusCode == -1002;
    }
    
    public boolean isErrorCode1001() {
        return statusCode == -1001;
    }
    
    public boolean isErrorCode1003() {
        return statusCode == -1003;
    }
    
    public boolean isErrorCode1004() {
        return statusCode == -1004;
    }

    public void setSubCode(int code) {
        this.subCode = code;
    }

    public int getSubCode () {
        return this.subCode;
    }

    public boolean hasSubCode () {
        return this.subCode != 0;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Order must match writeToParcel: status code first, then sub-code.
     */
    public void readFromParcel(Parcel in)
    {
        statusCode = in.readInt();
        subCode = in.readInt();
    }

    public static final Creator<MXMConfigError> CREATOR = new Creator<MXMConfigError>()
    {
        @Override
        public MXMConfigError createFromParcel(Parcel in)
        {
            return new MXMConfigError(in);
        }

        @Override
        public MXMConfigError[] newArray(int size)
        {
            return new MXMConfigError[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(statusCode);
        dest.writeInt(subCode);
    }

}
