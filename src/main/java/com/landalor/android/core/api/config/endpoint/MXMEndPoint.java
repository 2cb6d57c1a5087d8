/*
 * Describes one server entry as a RequestPriority role plus a base URL, and converts it to and
 * from JSON and parcels. The static saveEndPoints and loadEndPoints persist a whole role-to-entry
 * map in SharedPreferences as one JSON string. That string is keyed by role ID, and each value has
 * the toJson shape. Loading rebuilds entries through the JSON constructor and adds the shared
 * DEFAULT_END_POINT when nothing is stored for its role, so the returned map always holds an entry
 * for that role.
 */
package com.landalor.android.core.api.config.endpoint;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.ui.AppLogger;
import app.ui.JsonUtils;
import app.ui.PrefsMode;
import app.ui.RequestPriority;

import org.json.JSONException;
import org.json.JSONObject;

public class MXMEndPoint implements Parcelable {

    /**
     * The built-in host; loadEndPoints stores it under its role when no entry is saved for that role.
     */
    public static final MXMEndPoint DEFAULT_END_POINT = new MXMEndPoint(RequestPriority.DEFAULT, "https://apic.landalor.com");
    public static final Parcelable.Creator<MXMEndPoint> CREATOR = new Parcelable.Creator<MXMEndPoint>() {
        @Override
        public MXMEndPoint createFromParcel(Parcel parcel) {
            // Reads in the order writeToParcel wrote: role ID string, then URL.
            return new MXMEndPoint(parcel);
        }

        @Override
        public MXMEndPoint[] newArray(int i) {
            return new MXMEndPoint[i];
        }
    };
    RequestPriority serverType;
    String baseUrl;

    /**
     * Used by the no-argument and JSON constructors, so an entry built from null JSON keeps both
     * fields null.
     */
    private void clearFields() {
        this.serverType = null;
        this.baseUrl = null;
    }

    public MXMEndPoint(RequestPriority serverType, String url) {
        this.serverType = serverType;
        this.baseUrl = url;
    }

    public MXMEndPoint() {
        clearFields();
    }

    public MXMEndPoint(Parcel parcel) {
        this();
        readFromParcel(parcel);
    }

    public MXMEndPoint(JSONObject json) {
        clearFields();
        parseJson(json);
    }

    /**
     * Returns without change for null JSON. A missing name or url passes the null default on, so
     * baseUrl becomes null and the role is whatever RequestPriority.getFromID gives for null.
     */
    public void parseJson(JSONObject json) {
        if (json == null) {
            return;
        }

        this.serverType = RequestPriority.getFromID(JsonUtils.optStringOrDefault(json, "name", null));
        this.baseUrl = JsonUtils.optStringOrDefault(json, "url", null);
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            // serverType must be non-null here, because a NullPointerException from getID is not
            // caught by this JSONException handler.
            json.put("name", this.serverType.getID());
            json.put("url", this.baseUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    public String getWsUrl() {
        // Plain string concatenation, so a null baseUrl yields null/ws/ rather than throwing.
        return this.baseUrl + "/ws/";
    }

    public RequestPriority getServerType() {
        return this.serverType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void readFromParcel(Parcel source) {
        this.serverType = RequestPriority.getFromID(source.readString());
        this.baseUrl = source.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Requires a non-null serverType, as toJson does; a null baseUrl is written and read back
        // as null.
        dest.writeString(this.serverType.getID());
        dest.writeString(this.baseUrl);
    }

    @Override
    public boolean equals(Object object) {
        if (object != null) {
            if (object instanceof MXMEndPoint) {
                MXMEndPoint endPoint = (MXMEndPoint) object;

                // Compares only the role, so two entries with the same role and different URLs are
                // equal; this entry's serverType must be non-null.
                return this.serverType.equals(endPoint.serverType);
            }
        }

        return false;
    }

    public static MXMEndPoint fromJson(String json) {
        // Null or empty text and malformed JSON both give null. Any well-formed object gives an
        // entry, even if its keys are missing.
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        try {
            return new MXMEndPoint(new JSONObject(json));
        } catch (JSONException e) {
            AppLogger.errorWithThrowable("MXMEndPoint", "MXMEndPoint fromJSON JSONException", e);
            return null;
        }
    }

    public static void saveEndPoints(Context context, Map<RequestPriority, MXMEndPoint> endPoints) {

        JSONObject extendedData = new JSONObject();
        // The outer JSON key comes from the map key, not from the entry's own serverType. An entry
        // that throws, such as one with a null key or value, is skipped, and the rest are still
        // stored.
        for (Map.Entry<RequestPriority, MXMEndPoint> entry : endPoints.entrySet()) {
            try {
                extendedData.put(entry.getKey().getID(), entry.getValue().toJson());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // End point information is stored in SharedPreferences
        SharedPreferences prefs = context.getSharedPreferences("MXMEndPoint.SP_NAME", PrefsMode.getSharedPreferencesMode());

        SharedPreferences.Editor editor = prefs.edit();
        // The single string replaces whatever was stored, so roles left out of the map are gone on
        // the next load; apply writes in the background.
        editor.putString("MXMEndPoint.SP_NAME.SP_JSON", extendedData.toString());
        editor.apply();
    }

    public static Map<RequestPriority, MXMEndPoint> loadEndPoints(Context context) {
        // Retrieving endpoints from SharedPreferences
        final SharedPreferences prefs = context.getSharedPreferences("MXMEndPoint.SP_NAME", PrefsMode.getSharedPreferencesMode());
        final Map<RequestPriority, MXMEndPoint> mMxmEndPoints = new HashMap<RequestPriority, MXMEndPoint>();

        final String endPointsJson = prefs.getString("MXMEndPoint.SP_NAME.SP_JSON", null);
        // A missing or empty string skips parsing, leaving only the default added below.
        if (!TextUtils.isEmpty(endPointsJson)) {
            try {
                JSONObject jsonObject = new JSONObject(endPointsJson);
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Values that are not JSON objects are skipped. The entry's role comes from
                    // its own name field while the map key comes from the outer key, so the two
                    // can differ.
                    if (jsonObject.get(key) instanceof JSONObject) {
                        mMxmEndPoints.put(RequestPriority.getFromID(key), new MXMEndPoint((JSONObject) jsonObject.get(key) ));
                    }
                }
            } catch (JSONException e) {
                // A parse failure leaves the map empty, and the default is still added.
                e.printStackTrace();
            }
        }

        // The built-in default end point, unless one is stored
        if (mMxmEndPoints.get(MXMEndPoint.DEFAULT_END_POINT.getServerType()) == null)
            mMxmEndPoints.put(MXMEndPoint.DEFAULT_END_POINT.getServerType(), MXMEndPoint.DEFAULT_END_POINT);

        // Returns a new map on each call; the default entry is the shared static instance, not a
        // copy.
        return mMxmEndPoints;
    }
}
