/*
 * Holds a crowd bonus, made of a type id, a score and a description, read from JSON or a parcel
 * and written back to a parcel.
 */
package com.landalor.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import app.ui.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MXMCrowdBonus implements Parcelable, Serializable {

    protected String typeId;
    /**
     * Stays -1 until a score is parsed, read from a parcel or set; -1 marks a score that is
     * missing.
     */
    protected int score;
    protected String description;

    private void clearFields() {
        score = -1;
        typeId = null;
        description = null;
    }

    public MXMCrowdBonus() {
        clearFields();
    }

    public MXMCrowdBonus(JSONObject jsonData) {
        clearFields();
        parseFromJson(jsonData);
    }

    protected MXMCrowdBonus(Parcel parcel) {
        clearFields();
        readFromParcel(parcel);
    }

    /**
     * Expects the fields under a "bonus" object, and without one nothing changes. getString and
     * getInt throw on a missing key, so with type_id present but no score the type id is kept,
     * score stays -1 and description stays null.
     */
    public void parseFromJson(JSONObject jsonData) {
        try {

            JSONObject jBonus = JsonUtils.optJSONObject(jsonData, "bonus");
            if (jBonus == null) {
                return;
            }

            typeId = jBonus.getString("type_id");
            score = jBonus.getInt("score");
            description = jBonus.getString("description");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getTypeId() {
        return typeId;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must match the order writeToParcel uses: type id, score, description.
     */
    public void readFromParcel(Parcel parcel) {
        typeId = parcel.readString();
        score = parcel.readInt();
        description = parcel.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(typeId);
        parcel.writeInt(score);
        parcel.writeString(description);
    }

    public static final Creator<MXMCrowdBonus> CREATOR = new Creator<MXMCrowdBonus>() {

        @Override
        public MXMCrowdBonus createFromParcel(Parcel parcel) {
            return createBonus(parcel);
        }

        public MXMCrowdBonus createBonus(Parcel parcel) {
            return new MXMCrowdBonus(parcel);
        }

        @Override
        public MXMCrowdBonus[] newArray(int size) {
            return createBonusArray(size);
        }

        public MXMCrowdBonus[] createBonusArray(int size) {
            return new MXMCrowdBonus[size];
        }
    };
}
